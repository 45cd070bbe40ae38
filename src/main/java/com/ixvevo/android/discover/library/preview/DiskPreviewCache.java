/*
 * Keeps folio preview images as JPEG files in one directory, with a database record per folio,
 * orientation and size that names the file and the preview version it was written for. An entry
 * counts as cached only while its record's version equals the folio's current version for that
 * orientation and its file exists, so raising a folio's version hides the old file until it is
 * rewritten. The public methods are synchronized on the cache, and RecordManager turns database
 * failures into null, empty or false results. trimCache removes records first and then deletes
 * their files on the background executor.
 */
package com.ixvevo.android.discover.library.preview;

import android.graphics.Bitmap;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.persistence.ApplicationOpenHelper;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for caching previews for folios on disk: one image file per folio, orientation
 * and size, and one FolioPreviewRecord naming the file and the preview version it holds.
 */
class DiskPreviewCache implements PreviewCache {

    /**
     * Directory that receives every preview file this cache writes.
     */
    private final File _cacheDir;
    /**
     * Record lookups, saves and deletes; a database failure reaches this class only as null, an
     * empty list or false.
     */
    private final RecordManager _records;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    /**
     * Runs the file deletions from trimCache, so the caller does not wait on disk work.
     */
    private final BackgroundExecutor _executor;

    DiskPreviewCache(File cacheDir, RecordManager records, FileUtils fileUtils, StreamFactory streamFactory,
                     BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _cacheDir = cacheDir;
        _records = records;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * Returns a new reference owned by the caller, or null when no file holds the folio's current
     * preview version for that orientation and size.
     */
    @Override
    synchronized public RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        // getCurrentRecord already rejects stale versions and missing files, so a stale file is
        // never decoded here.
        final FolioPreviewRecord record = getCurrentRecord(descriptor);

        return record != null ? _bitmapFactory.decodeFile(record.cachedImageFile.getAbsolutePath()) : null;
    }

    /**
     * Writes the bitmap to the descriptor's file and records its version. A preview already cached
     * at the same version is left as is. No reference is kept once the file is written.
     */
    @Override
    synchronized public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        // When an entry at the current version already has its file, the passed bitmap is not
        // written at all.
        if (isCached(descriptor)) {
            return true;
        }

        // An existing record for this folio, orientation and size is reused, so saving updates its
        // row instead of adding a second one. Its key fields already match because the lookup
        // filtered on them.
        FolioPreviewRecord record = _records.getRecord(descriptor);

        if (record == null) {
            record = new FolioPreviewRecord();
            record.folioId = descriptor.folio.getId();
            record.orientation = descriptor.orientation;
            record.width = descriptor.dimensions.width;
            record.height = descriptor.dimensions.height;
        }

        // The name is built from the record's key fields, so the same descriptor always maps to
        // the same file and a rewrite replaces it. For example, folio id f1 with width 1024 and
        // height 768 gives f1_<orientation>_1024x768.jpg.
        record.cachedImageFile = _fileUtils.createFile(_cacheDir, record.folioId + "_" + record.orientation + "_" +
                record.width + "x" + record.height + ".jpg");
        // Taken from the folio at write time; getCurrentRecord later compares against the same
        // value.
        record.version = getExpectedVersion(descriptor);

        try {
            // false opens the file for overwriting rather than appending, so an older preview in
            // that file is replaced.
            final OutputStream stream = _streamFactory.createFileOutputStream(record.cachedImageFile, false);
            try {
                // JPEG at quality 90. A false result ends the call before the record is saved, so
                // the stored row keeps its earlier version.
                if (!bitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                    return false;
                }
            } finally {
                // Closing in finally releases the stream on both the success and the failure path;
                // an IOException from close is handled by the catch below.
                stream.close();
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Unable to write the preview of [%s]", descriptor);
            return false;
        }

        // The record is saved only after the file has been written and closed, and the save's
        // result is returned.
        return _records.saveRecord(record);
    }

    @Override
    synchronized public boolean isCached(PreviewDescriptor descriptor) {
        return getCurrentRecord(descriptor) != null;
    }

    /**
     * Drops the records of every folio not in foliosToKeep and deletes their files in the
     * background.
     */
    @Override
    synchronized public void trimCache(Collection<Folio> foliosToKeep) {
        // A hash set gives a constant-time membership test for each record below.
        final Set<String> idsToKeep = new HashSet<String>(foliosToKeep.size());

        for (Folio folio : foliosToKeep) {
            idsToKeep.add(folio.getId());
        }

        final List<FolioPreviewRecord> recordsToRemove = new ArrayList<FolioPreviewRecord>();

        for (FolioPreviewRecord record : _records.getAllRecords()) {
            // Records are matched by folio id alone, so every orientation and size of a dropped
            // folio goes, and an empty foliosToKeep drops every record.
            if (!idsToKeep.contains(record.folioId)) {
                recordsToRemove.add(record);
            }
        }

        // Files are deleted only when their records were deleted, so no record is left naming a
        // deleted file. The runnable uses the final list built above.
        if (!recordsToRemove.isEmpty() && _records.deleteRecords(recordsToRemove)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (FolioPreviewRecord record : recordsToRemove) {
                        record.cachedImageFile.delete();
                    }
                }
            });
        }
    }

    /**
     * The record for the descriptor, provided it holds the folio's current preview version and its
     * file still exists.
     */
    private FolioPreviewRecord getCurrentRecord(PreviewDescriptor descriptor) {
        final FolioPreviewRecord record = _records.getRecord(descriptor);

        // The version is checked before the file, so a stale record is rejected without touching
        // the disk.
        if (record != null &&
                record.version == getExpectedVersion(descriptor) &&
                record.cachedImageFile.exists()) {
            return record;
        }

        return null;
    }

    private static int getExpectedVersion(PreviewDescriptor descriptor) {
        // Any orientation other than PORTRAIT uses the landscape version.
        return descriptor.orientation == Orientation.PORTRAIT
                ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * ORMLite access to the FolioPreviewRecord table. Failures are logged and read as no record.
     */
    static class RecordManager {

        private final ApplicationOpenHelper _helper;
        /**
         * Null until getDao first succeeds; a failure leaves it null, so the next call tries
         * again.
         */
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * The table is created on first use, off the thread that builds the cache.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            // Because the method is synchronized, concurrent first calls create the table and the
            // DAO only once.
            if (_dao == null) {
                TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
                _dao = DaoManager.createDao(_helper.getConnectionSource(), FolioPreviewRecord.class);
            }
            return _dao;
        }

        FolioPreviewRecord getRecord(PreviewDescriptor descriptor) {
            final Map<String, Object> values = new HashMap<String, Object>();
            // The keys are FolioPreviewRecord field names. Only rows equal on all four fields
            // match, and the first one is used.
            values.put("folioId", descriptor.folio.getId());
            values.put("orientation", descriptor.orientation);
            values.put("width", descriptor.dimensions.width);
            values.put("height", descriptor.dimensions.height);

            try {
                // The values go into the query as arguments.
                final List<FolioPreviewRecord> records = getDao().queryForFieldValuesArgs(values);
                // An empty result means no preview was ever recorded for this folio, orientation
                // and size.
                return records.isEmpty() ? null : records.get(0);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read the preview record of [%s]", descriptor);
                return null;
            }
        }

        List<FolioPreviewRecord> getAllRecords() {
            try {
                return getDao().queryForAll();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read the preview records");
                // Returning an empty list on failure makes trimCache remove nothing.
                return new ArrayList<FolioPreviewRecord>();
            }
        }

        boolean saveRecord(FolioPreviewRecord record) {
            try {
                // createOrUpdate inserts a new record or updates one read from the table, so
                // cachePreview can pass either kind.
                getDao().createOrUpdate(record);
                return true;
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to save the preview record of [%s]", record.folioId);
                return false;
            }
        }

        boolean deleteRecords(Collection<FolioPreviewRecord> records) {
            try {
                // On failure the method returns false, and trimCache then keeps the files.
                getDao().delete(records);
                return true;
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete preview records");
                return false;
            }
        }
    }
}
