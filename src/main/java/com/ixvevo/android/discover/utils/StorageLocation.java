/*
 * Describes one storage directory or volume, identified by a volume id that equals and hashCode
 * combine with the file. The file constructor injects its helpers and creates the directory. For a
 * non-internal location it then reads or writes a .volumeid UUID and adds a .nomedia file, while
 * the internal location simply gets the id "internal". The second constructor describes a volume
 * with no directory, so free space reads as 0 and total space is the given value.
 */
package com.ixvevo.android.discover.utils;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Helper for describing a folio path (internal & external) and volume
 *
 */
public class StorageLocation {

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    private final File _file;
    private String _volumeId = null;
    /**
     * Null means not yet known; getTotalBytes fills it on first use and keeps it.
     */
    private Long _totalBytes = null;
    private final boolean _isInternal;

    StorageLocation(final File file) throws IOException {

        // Injection has to come first because _fileUtils is used below; it runs even before the
        // null check.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (file == null) {
            throw new NullPointerException("file must not be null");
        }

        _file = file;
        // The location counts as internal only when it is the directory returned by
        // getExternalFilesDir(null).
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file);

        if(!_isInternal) {
            boolean writeVolumeIdFile = false;

            //Add a `.volumeid` file which we can use to identify its volume
            File volumeidFile = _fileUtils.createFile(_file, ".volumeid");

            // A missing file, a null first line or a read failure each lead to a fresh id. An
            // existing id is reused, so the directory keeps the same id across constructions.
            if (volumeidFile.exists()) {
                try {
                    String volumeIdStr = _fileUtils.readFirstLine(volumeidFile, Charsets.UTF_8);
                    if (volumeIdStr == null) {
                        writeVolumeIdFile = true;
                    } else {
                        _volumeId = volumeIdStr;
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    writeVolumeIdFile = true;
                }
            } else {
                writeVolumeIdFile = true;
            }

            if (writeVolumeIdFile) {
                //Create a .volumeid file and write a uuid into it.
                String uuid = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(uuid.getBytes(Charsets.UTF_8), volumeidFile);
                    _volumeId = uuid;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // A write failure is rethrown, so no location is built without a volume id.
                    throw e;
                }
            }

            //Add a `.nomedia` file
            File nomediaFile = _fileUtils.createFile(_file, ".nomedia");
            // .nomedia is created only when absent, and failing to create it also aborts
            // construction.
            if (!nomediaFile.exists()) {
                try {
                    _fileUtils.touch(nomediaFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    //Location without a backing directory
    StorageLocation(final String volumeId, final long totalBytes) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = totalBytes;
        _isInternal = false;
        _file = null;
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    public long getTotalBytes() {
        if (_totalBytes == null) {
            // The first call caches the file's total space; the file-less constructor has already
            // set the value.
            _totalBytes = (_file == null ? (long)0 : _file.getTotalSpace());
        }
        return _totalBytes;
    }

    public long getFreeBytes() {
        // Free space is read fresh on each call and never cached.
        return (_file == null ? (long)0 : _file.getUsableSpace());
    }

    public File getFile() {
        return _file;
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal locations hash alike; either field may be
        // null.
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(final Object object) {
        boolean isEqual = false;

        if (object instanceof StorageLocation) {
            StorageLocation that = (StorageLocation) object;
            isEqual = Objects.equal(_file, that._file) && Objects.equal(_volumeId, that._volumeId);
        }

        return isEqual;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("file", _file)
            .add("volumedId", _volumeId)
            .toString();
    }
}
