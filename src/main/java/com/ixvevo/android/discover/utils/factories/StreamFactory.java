/*
 * Builds buffered file streams, zip readers and MD5 digests on request, and can wrap a buffered
 * file input stream in MonitoredInputStream, which counts the bytes passing through. The factory
 * keeps no state, and each stream it returns is new and must be closed by the caller.
 */
package com.ixvevo.android.discover.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class to generate streams
 */
@Singleton
public class StreamFactory {
    @Inject
    public StreamFactory() {
    }

    /**
     * Uses BufferedInputStream's default buffer size and throws FileNotFoundException if the file
     * cannot be opened.
     */
    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }
    
    public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file), bufferSize);
    }
    
    /**
     * Bytes are counted after buffering, so the total reflects what the caller has received, not
     * what was read from disk.
     */
    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        return new MonitoredInputStream(createFileInputStream(file, bufferSize));
    }

    /**
     * With append true, writes go after the existing content; with false, the file is truncated.
     * Buffered output reaches the file only on flush or close.
     */
    public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append));
    }
    
    public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }

    public ZipInputStream createZipInputStream(InputStream inputStream) {
        return new ZipInputStream(inputStream);
    }

    /**
     * Throws NoSuchAlgorithmException when no MD5 provider is available.
     */
    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5");
    }
    
    public static class MonitoredInputStream extends InputStream{
        private final InputStream _fos;
        /**
         * Running total of bytes returned by the three read methods.
         */
        private int _bytesRead = 0;

        public MonitoredInputStream(InputStream fos) throws FileNotFoundException {
            this._fos = fos;
        }
        
        @Override
        public int read() throws IOException {
            int l = _fos.read();
            if (l != -1){ //-1 no bytes left
                _bytesRead++;
            }
            return l;
        }
        
        @Override
        public int read(byte[] buffer) throws IOException {
            int bytes = _fos.read(buffer);
            // A result of -1 marks the end of the stream and must not be added to the total.
            if (bytes != -1) {
                _bytesRead += bytes;
            }
            return bytes;
        }
        
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int bytes = _fos.read(buffer, offset, length);
            if (bytes != -1) {
                _bytesRead += bytes;
            }
            return bytes;
        }
        
        @Override
        public void close() throws IOException {
            _fos.close();
            // Closes the wrapped stream, which also releases the buffered file stream beneath it.
            super.close();
        }
    }

}
