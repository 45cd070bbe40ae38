/*
 * Handles one folio part per operation. doWork first checks the network, then calls download
 * repeatedly until the temporary file holds the part's full size, then validates, extracts, and
 * records the part as installed at the server version. Each step reports failure as a
 * PartDownloadException carrying an exception code; a bad HTTP status is reported as a
 * DistributionException instead. The temporary file survives a pause, so the next request asks
 * only for the missing bytes. Every progress update passes a new object from cloneForUpdate.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.operation.exceptions.DistributionException;
import com.ixvevo.android.discover.library.operation.exceptions.PartDownloadException;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.factories.StreamFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads the archive of one folio part, resuming a partial download with an HTTP range, checks
 * its size and MD5 against the part, unpacks it into the part's root and marks the part installed.
 * Progress counts the archive's bytes: downloaded, then validated, then extracted.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

    /**
     * Used for the HTTP copy, the MD5 read, the zip copy and the buffered file streams.
     */
    private static final int BUFFER_SIZE = 8192;

    @Inject FileUtils _fileUtils;
    @Inject HttpUtils _httpUtils;
    @Inject LoggingService _loggingService;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject StreamFactory _streamFactory;

    private final FolioPart<?> _part;
    /**
     * Set in doWork from the part's temp file for this operation's key, and its length is the
     * resume offset. cleanUp checks it for null because doWork can fail before it is set.
     */
    private File _archive = null;

    public PartDownload(FolioPart<?> part) {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _part = part;
    }

    /**
     * The part becomes the owner only here, once the operation has its id.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // The total is the part's download size, so a 5000-byte archive reports 5000 as its total
        // from the start.
        setProgress(new Progress(_part.getDownloadSize()));
        setOwner(_part);
    }

    @Override
    protected void doWork() throws Throwable {
        // This check fails before the temp file is asked for.
        if (!_networkUtils.isOnline()) {
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network to download " + _part);
        }

        try {
            _archive = _part.getTempFile(_key);
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to create the download file of " + _part, e);
        }

        // A pause closes the connection; the download then goes on from where the file ends.
        while (_archive.length() < _part.getDownloadSize()) {
            // download returns normally only after reading the stream to its end, and that ends
            // the loop. A file already at full size skips downloading and goes straight to
            // validation.
            try {
                download();
                break;
            } catch (PausedException e) {
                checkForInterruption();
            }
        }

        // Validation runs before extraction, so a bad archive is never unpacked. The interruption
        // check between the two lets an interruption stop the work before unpacking begins.
        validate();
        checkForInterruption();
        extract();

        // The version is recorded before the installed flag, and both are persisted before the
        // archive is deleted.
        _part.setInstalledVersion(_key, _part.getCurrentServerVersion());
        _part.setInstalled(_key, true);
        _part.persist();
        _archive.delete();
    }

    /**
     * Appends the rest of the archive to the download file. A server that ignores the range sends
     * the whole archive, which then replaces the file.
     */
    private void download() throws Throwable {
        String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
                "folios/" + _part.getFolio().getId() + "/parts/" + _part.getId() + "/" + _part.getCurrentServerVersion() + ".zip");
        // The current file length is both the range start and the progress base. For example, with
        // 4000 bytes already on disk, the request starts at 4000, and a first 8192-byte read
        // reports 12192 downloaded.
        long offset = _archive.length();
        HttpURLConnection connection = _httpUtils.createConnection(url, null, offset);
        if (connection == null) {
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to connect to " + url);
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            int responseCode = connection.getResponseCode();
            if (!HttpUtils.isHttpSuccessful(responseCode)) {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Unable to download " + _part + ". ",
                        null, connection.getURL(), responseCode);
            }
            // If the response does not honour the range, offset drops to 0. The file then opens
            // without append and progress counts from zero.
            if (!HttpUtils.canSupportRange(responseCode)) {
                offset = 0;
            }

            in = connection.getInputStream();
            try {
                // Appends only when resuming a non-empty file; an offset of 0 truncates it.
                out = _streamFactory.createFileOutputStream(_archive, offset > 0, BUFFER_SIZE);
            } catch (FileNotFoundException e) {
                throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to write the download file of " + _part, e);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                offset += count;
                // Progress is reported and interruption checked after every buffer written, so the
                // reported offset always matches what is on disk.
                updateProgress(getProgress().cloneForUpdate(offset, null, null));
                checkForInterruption(true);
            }
        } catch (IOException e) {
            // Any read or write error, including a dropped connection, is reported as a network
            // failure. The stream, file and connection are closed in every case.
            throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to download " + _part, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            connection.disconnect();
        }
    }

    private void logArticleError(LoggingService.ClientEventUnderlyingReason reason) {
        _loggingService.createLogBuilder().setIssueId(_part.getFolio().getId())
                .setClientEvent(LoggingService.ClientEvent.VIEWER_ARTICLE_ERROR)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.VALIDATE).setArticleId(_part.getId())
                .setClientEventUnderlyingReason(reason).send();
    }

    private void validate() throws Throwable {
        // The size is checked exactly. A file shorter or longer than the part's size fails before
        // hashing, with the same code as an MD5 mismatch.
        if (_archive.length() != _part.getDownloadSize()) {
            logArticleError(LoggingService.ClientEventUnderlyingReason.ARTICLE_SIZE_MISMATCH);
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "The archive of " + _part + " has " + _archive.length() +
                    " bytes instead of " + _part.getDownloadSize());
        }

        MessageDigest digest = _streamFactory.getMD5Digest();
        InputStream in = _streamFactory.createFileInputStream(_archive, BUFFER_SIZE);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to read the archive of " + _part, e);
        } finally {
            closeQuietly(in);
        }

        // Signum 1 keeps the digest non-negative, and %032x pads with leading zeros, so a digest
        // whose first byte is 0 still gives 32 hex digits. Case is ignored when comparing with the
        // part's MD5.
        String md5 = String.format("%032x", new BigInteger(1, digest.digest()));
        if (!md5.equalsIgnoreCase(_part.getMd5())) {
            logArticleError(LoggingService.ClientEventUnderlyingReason.MD5_MISMATCH);
            throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "The archive of " + _part + " has MD5 " + md5 +
                    " instead of " + _part.getMd5());
        }
        // The third argument is the validated count, set to the full archive length once the hash
        // matches.
        updateProgress(getProgress().cloneForUpdate(null, null, _archive.length()));
    }

    private void extract() throws Throwable {
        File root = _part.getRoot();
        // A null root, or one that cannot be created, fails the part before the archive is opened.
        if (root == null || _fileUtils.ensureDirExists(root) == null) {
            throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "No storage to unpack " + _part + " into");
        }

        ZipInputStream zip = _streamFactory.createZipInputStream(_streamFactory.createFileInputStream(_archive, BUFFER_SIZE));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved under root by createFile. Directory entries only create
                // the directory.
                File file = _fileUtils.createFile(root, entry.getName());
                if (entry.isDirectory()) {
                    _fileUtils.ensureDirExists(file);
                    continue;
                }

                // Parent directories are made first because a zip may list a file before its
                // directory entry, or without one.
                _fileUtils.ensureDirExists(file.getParentFile());
                OutputStream out = _streamFactory.createFileOutputStream(file, false, BUFFER_SIZE);
                try {
                    int count;
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                // Interruption is checked between files, not within one, so a file being written
                // is always finished and closed first.
                checkForInterruption();
            }
        } catch (IOException e) {
            throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to unpack " + _part + " into " + root, e);
        } finally {
            closeQuietly(zip);
        }
        // Extracted bytes jump from zero to the full archive length only after the last entry;
        // there is no progress per entry.
        updateProgress(getProgress().cloneForUpdate(null, _archive.length(), null));
    }

    /**
     * A cancelled or failed download starts again from nothing.
     */
    @Override
    protected void cleanUp() {
        // This is null when doWork failed before getting the temp file, for example when offline.
        if (_archive != null) {
            _archive.delete();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static class Progress extends DownloadProgress {

        public Progress(long totalBytes) {
            super(totalBytes);
        }

        /**
         * Null arguments keep this object's values; a new object is returned.
         */
        Progress cloneForUpdate(Long bytesDownloaded, Long bytesExtracted, Long bytesValidated) {
            Progress progress = new Progress(getTotalBytes());
            override(progress, null, bytesDownloaded, bytesExtracted, bytesValidated);
            return progress;
        }
    }
}
