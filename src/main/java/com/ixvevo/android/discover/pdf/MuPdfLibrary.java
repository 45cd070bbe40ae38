/*
 * Starts the worker thread used to free MuPDF resources, and hands out reference-counted
 * MuPdfDocument objects, one per file path. The worker thread is held in a static field, so each
 * new library replaces it.
 */
package com.ixvevo.android.discover.pdf;

import android.content.Context;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary {

    static @Inject BitmapPool _bitmapPool;

    private static MuPdfWorkerThread _workerThread = null;

    /**
     * Blocks until the worker thread has built its handler, so postToWorkerThread works right
     * after construction. The loop re-checks readiness after each wakeup; an interrupt ends the
     * wait early.
     */
    public MuPdfLibrary(Context appContext) {
        super(appContext);

        _initialized = true;

        Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();

        synchronized(readySignal) {
            try {
                while(!_workerThread.isReady()) {
                    readySignal.wait();
                }
            } catch (InterruptedException e) { }
        }
    }

    @Override
    public synchronized MuPdfDocument newPdfDocument(String filePath) {
        if (null == filePath || filePath.isEmpty()) {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        MuPdfDocument pdfDoc = (MuPdfDocument)_pdfDocMap.get(filePath);
        if(pdfDoc == null) {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);

            pdfDoc = new MuPdfDocument(this, _bitmapPool, filePath);
            _pdfDocMap.put(filePath, pdfDoc);
        }

        // Add a reference for the new or existing MuPdfDocument.
        pdfDoc.AddRef();
        return pdfDoc;
    }

    public void postToWorkerThread(Runnable runnable) {
        _workerThread.post(runnable);
    }


}
