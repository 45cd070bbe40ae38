/*
 * Renders pages of one PDF file into pooled bitmaps through the MuPDF core, on the caller's
 * thread. The constructor opens the file and counts its pages. getPageBitmapSync first makes this
 * document the library's current one, then takes a bitmap sized to the source rectangle from the
 * pool and draws that region into it. close marks the document closed at once, but the native core
 * is freed later on the library's worker thread.
 */
package com.ixvevo.android.discover.pdf;

import android.graphics.Bitmap;

import com.adobe.mupdf.MuPDFCore;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.image.BitmapPool;
import com.ixvevo.android.discover.image.RefCountedBitmap;

public class MuPdfDocument extends PdfDocument {

    private final BitmapPool _bitmapPool;
    private MuPDFCore _muPdfCore = null;
    /**
     * Page count read when the file is opened; it stays 0 if opening fails.
     */
    private int _numPages = 0;

    public MuPdfDocument(MuPdfLibrary muPdfLibrary, BitmapPool bitmapPool, String filePath) {
        super(muPdfLibrary, filePath);

        _bitmapPool = bitmapPool;

        // Any exception while opening or counting pages leaves _opened false. The constructor
        // never throws, so callers must check isOpened().
        try {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _opened = true;
        } catch (Exception e) {
            _opened = false;
        }

        // A file that opens but has zero pages is logged as invalid, yet it still counts as
        // opened.
        if (!_opened || 0 == _numPages) {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    /**
     * The superclass clears the flags right away, so later synchronous renders return null.
     * Freeing the native core is queued behind earlier work on the worker thread.
     */
    public synchronized void close() {
        super.close();

        _pdfLibrary.postToWorkerThread(new Runnable() {
            public void run() {
                closeInternal();
            }
        });
    }

    public void getPageBitmapAsync(PdfPageBitmapRequest pdfPageBitmapRequest) {
        // Not currently implemented...
    }

    // Return a RefCountedBitmap synchronously.
    // Return null if the operation does not complete successfully
    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest pdfPageBitmapRequest) {
        RefCountedBitmap refBitmap = null;

        if (!_opened) {
            return null;
        }

        // Will check whether _currentPdf is changed, and release it if it is not this, using
        // releasePdfDocument(oldObject);
        if (!_renderPending.compareAndSet(false, true) ) {
            throw (new UnsupportedOperationException("Prior getPageBitmap has not returned."));
        }

        // The library releases its previous current document and adds a reference to this one,
        // which keeps this document alive while it renders.
        _pdfLibrary.onGetPageBitmap(this);

        final Dimension dim = new Dimension(pdfPageBitmapRequest.srcRect.width(), pdfPageBitmapRequest.srcRect.height());

        try {
            refBitmap = _bitmapPool.getBitmap(dim, Bitmap.Config.ARGB_8888, false);
            if (null != refBitmap) {
                // Full page size in pixels at this zoom: a 612x792 declared page at zoom 1.5 gives
                // 918x1188. srcRect then picks the part of that scaled page to draw into the
                // bitmap.
                int width = (int) Math.round(pdfPageBitmapRequest.declaredSize.width * pdfPageBitmapRequest.zoomLevel);
                int height = (int) Math.round(pdfPageBitmapRequest.declaredSize.height * pdfPageBitmapRequest.zoomLevel);
                _muPdfCore.drawPage(refBitmap.getBitmap(), pdfPageBitmapRequest.pageNum, width, height,
                        pdfPageBitmapRequest.srcRect.left, pdfPageBitmapRequest.srcRect.top,
                        pdfPageBitmapRequest.srcRect.width(), pdfPageBitmapRequest.srcRect.height(),
                        pdfPageBitmapRequest.isOverlay);

                // An interrupt during drawing discards the result: the bitmap goes back through
                // release() and null is returned. Thread.interrupted() also clears the interrupt
                // flag.
                if (Thread.interrupted()) {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        } catch (OutOfMemoryError e) {
            throw e;
        } finally {
            // Runs on every outcome, including a rethrown OutOfMemoryError, so the next render is
            // not blocked.
            _renderPending.set(false);
        }

        return refBitmap;
    }

    /**
     * Only resets the pending flag; it does not stop a draw that is already running.
     */
    public void cancelGetPageBitmap() {
        _renderPending.set(false);
    }

    /**
     * Runs on the worker thread. The null check makes a repeated close harmless.
     */
    private void closeInternal() {
        if (null != _muPdfCore) {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
