/*
 * Tracks open PDF documents by file path in a static map and manages their reference counts. The
 * current document, the one rendered last, holds an extra reference so it stays open between
 * renders. When a document's count reaches zero it is closed and removed from the map. All of this
 * state is static, so constructing a new library replaces the map for every instance.
 */
package com.ixvevo.android.discover.pdf;

import android.content.Context;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary {
    protected static Context _appContext = null;
    protected static boolean _initialized = false;

    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;
    protected static PdfDocument _currentPdf = null;

    public PdfLibrary(Context appContext) {
        if (null == appContext) {
            throw new NullPointerException("context was null");
        }

        PdfLibrary._appContext = appContext;
        PdfLibrary._pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }

    public PdfDocument getCurrentPdf() {
        return PdfLibrary._currentPdf;
    }

    public abstract PdfDocument newPdfDocument(String filePath);

    /**
     * Ignores null, and does nothing until a subclass sets _initialized. When the count reaches 0,
     * the document is closed and dropped from the map, so the next newPdfDocument for that path
     * builds a new one.
     */
    public synchronized void releasePdfDocument(PdfDocument pdfDoc) {
        if (_initialized && null != pdfDoc) {
            if (0 == pdfDoc.Release()) {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
                pdfDoc.close();
                _pdfDocMap.remove(pdfDoc.getFilePath());
            }
        }
    }

    public abstract void postToWorkerThread(Runnable runnable);

    /**
     * The old document is released before the new one is assigned. If pdfDoc is already current
     * with a count of 2, the release drops it to 1 and AddRef brings it back to 2, so it is never
     * closed.
     */
    public synchronized void onGetPageBitmap(PdfDocument pdfDoc) {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());

        releasePdfDocument(_currentPdf);
        _currentPdf = pdfDoc;
        _currentPdf.AddRef();
    }

    /**
     * Drops the current document's reference first. Any documents left in the map are then closed
     * regardless of their counts, and the map is cleared.
     */
    public synchronized void releaseResources() {
        if (_initialized) {
            releasePdfDocument(_currentPdf);
            _currentPdf = null;

            if( ! _pdfDocMap.isEmpty()) {
                DpsLog.w(DpsLogCategory.PDF, "PdfLibrary.releaseResources: PdfDocument leak(%d) is detected", _pdfDocMap.size());

                Set<Map.Entry<String,PdfDocument>> _pdfDocMapSet = _pdfDocMap.entrySet();
                for (final Iterator<Map.Entry<String,PdfDocument>> iter = _pdfDocMapSet.iterator() ; iter.hasNext();) {
                    final Map.Entry<String,PdfDocument> entry = (Map.Entry<String,PdfDocument>)(iter.next());
                    PdfDocument pdfDocument = (PdfDocument)entry.getValue();
                    pdfDocument.close();
                }
                _pdfDocMap.clear();
            }
        }
    }
}
