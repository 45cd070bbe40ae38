/*
 * Base for a PDF document shared by several callers. It keeps a reference count that the library
 * manages, a list of listeners told when a page bitmap is ready, and flags for the open state and
 * for a render in progress. Subclasses supply the rendering.
 */
package com.ixvevo.android.discover.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.ixvevo.android.discover.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument {

    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    protected volatile boolean _opened = false;

    // constructor
    public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    // Both AddRef() and Release() are only called by PdfLibrary only
    public synchronized void AddRef() {
        _refCount++;
    }

    /**
     * Returns the count after decrementing; the library closes the document when it reaches 0. A
     * call at 0 throws instead of letting the count go negative.
     */
    public synchronized int Release() {
        if(_refCount <= 0) {
            throw ( new UnsupportedOperationException("Invalid refCount in PdfDocument.Release()."));
        }

        _refCount--;
        return _refCount;
    }

    /**
     * Null and duplicate listeners are ignored, so each listener is notified at most once per
     * event.
     */
    public synchronized void attachSink(IPdfDocumentAdviseSink newSink) {
        if (null != newSink && !_sinkList.contains(newSink)) {
            _sinkList.add(newSink);
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink newSink) {
        if (null != newSink && _sinkList.contains(newSink)) {
            _sinkList.remove(newSink);
        }
    }

    public boolean open() { return true; }

    public boolean isOpened() {
        return _opened; 
    }

    /**
     * Clears both flags, so a pending render no longer blocks and the MuPDF subclass's synchronous
     * render returns null.
     */
    public synchronized void close() {
        _renderPending.set(false);
        _opened = false;
    }

    public String getFilePath() {
        return _filePath;
    }

    /**
     * The pending flag is cleared first. Listeners are then notified from a copy of the list taken
     * under the lock, so they may attach or detach during the callback and no lock is held while
     * they run.
     */
    public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
        _renderPending.set(false);

        List<IPdfDocumentAdviseSink> sinkCopyList;
        synchronized(this) {
            sinkCopyList = new ArrayList<IPdfDocumentAdviseSink>(this._sinkList);
        }

        // Notify sinks
        Iterator<IPdfDocumentAdviseSink> iter = sinkCopyList.iterator();
        while (iter.hasNext()) {
            IPdfDocumentAdviseSink sink = iter.next();
            sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }

    // Async method
    public abstract void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest);

    // Sync method
    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest);

    // Cancel current page bitmap
    public abstract void cancelGetPageBitmap();

}
