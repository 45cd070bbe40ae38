/*
 * Renders one page of a PDF asset into a ref-counted bitmap on a background thread. The setters
 * store scaling, viewport, window size, justification and overlay settings. render() copies them
 * into a PdfPageBitmapRequest, including a source rectangle derived from the asset size, scaling
 * factor and viewport. PdfUtils.enableMuPDF picks the backend: either a blocking getPageBitmapSync
 * call, or an asynchronous call whose callback sink wakes the waiting thread. Both paths return a
 * status code that render() turns into a bitmap or an exception. The PdfDocument is created and
 * opened on first use, reused across renders, and released by unload().
 */
package com.ixvevo.android.discover.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.HorizontalJustification;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.ScalingBehavior;
import com.ixvevo.android.discover.foliomodel.VerticalJustification;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.image.RefCountedPdfBitmap;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.pdf.PdfDocument;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.pdf.PdfPageBitmapRequest;
import com.ixvevo.android.discover.pdf.PdfPageBitmapResponse;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.PdfUtils;
import com.ixvevo.android.discover.utils.concurrent.PrioritizedTaskScheduler;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class PdfAssetRenderer extends AbstractRenderer
{
    // Instance Variables
    private final PdfAsset _asset;
    /**
     * Only setScalingBehavior sets this, and nothing clears it; when true, calculateSrcRect
     * delegates the source rectangle to PdfUtils.
     */
    private boolean _isOverlay = false;
    /**
     * Fixed at construction; it decides whether setViewport is allowed and whether
     * setScalingFactor caps the anchor factor.
     */
    private boolean _isViewportScalable = false;
    /**
     * For renderers that are not viewport-scalable this always equals _anchorScalingFactor after
     * setScalingFactor.
     */
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    // upper bound for the anchor scaling factor of non-scalable renderers
    private final float _maxAnchorScalingFactor;
    /**
     * Holds the viewport of the previous render; it stays empty until the first render, so the
     * first call never trips the viewport-change check.
     */
    private Rect _prevViewportRect = new Rect();
    /**
     * setViewport copies into this instance rather than replacing it, so references handed out by
     * getViewport and placed in requests see later changes.
     */
    private Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    private PdfManager _pdfManager;
    /**
     * Stays null unless setScalingBehavior is called.
     */
    private ScalingBehavior _scalingBehavior = null;

    /**
     * Sink for the asynchronous request in flight; it is null between Tetra calls, and unload
     * detaches whatever it holds.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created lazily by either backend path, then kept open across renders until unload sets it
     * back to null.
     */
    private PdfDocument _pdfDoc = null;

    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;

    public PdfAssetRenderer(
            Article article, PdfAsset asset, PrioritizedTaskScheduler<LoadPriority> scheduler,
            PdfManager pdfManager, boolean isViewportScalable, FolioViewUtils folioViewUtils,
            ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils)
    {
        super(scheduler);
        // The article is only validated here and is not kept by the renderer.
        if (null == article || null == article.getFolio()) {
            throw new IllegalArgumentException("Article/Folio is NULL.");
        }

        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;

        // Computed once from the asset; setScalingFactor uses it as a ceiling for renderers that
        // are not viewport-scalable.
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException
    {
        // Both backends block: the Tetra path waits up to 15000 ms for its callback, and the MuPDF
        // path renders synchronously.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        // Make sure non-Scalable renderers don't render at multiple viewports
        if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) &&
                !_isViewportScalable) {
            throw new IllegalStateException("Should not render with a diff viewport on a " +
                    "non-Scalable render.");
        }

        // The viewport is recorded only after the check, so a rejected render leaves the previous
        // viewport in place.
        _prevViewportRect.set(_viewportRect);

        PdfPageBitmapResponse pageBitmapResponse = null;
        RefCountedPdfBitmap refCountedPdfBitmap = null;

        String filePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // Page index is 1-based, the request wants it 0-based
        int pageNum = Math.max(_asset.pageIndex - 1, 0);

        // The request snapshots the current settings; for example, pageIndex 3 gives pageNum 2,
        // and a pageIndex of 0 or below is clamped to 0.
        PdfPageBitmapRequest pageBitmapRequest = new PdfPageBitmapRequest();
        pageBitmapRequest.filePath = filePath;
        pageBitmapRequest.pageNum = pageNum;
        pageBitmapRequest.zoomLevel = _scalingFactor;
        pageBitmapRequest.anchorZoomLevel = _anchorScalingFactor;
        pageBitmapRequest.scalingBehavior = _scalingBehavior;
        // The source rectangle is recomputed on each render, so it reflects the latest scaling
        // factor and viewport.
        pageBitmapRequest.srcRect = calculateSrcRect();
        pageBitmapRequest.declaredSize = _contentDeclaredSize;
        pageBitmapRequest.viewportRect = _viewportRect;
        pageBitmapRequest.windowSize = _windowSize;
        pageBitmapRequest.horizontalJustification = _horizontalJustification;
        pageBitmapRequest.verticalJustification = _verticalJustification;
        pageBitmapRequest.isOverlay = _isOverlay;

        // Both backends return a response carrying a status code; the branches below map that code
        // to a result or an exception.
        if (PdfUtils.enableMuPDF)
        {
            pageBitmapResponse = getPageBitmapViaMuPDF(pageBitmapRequest);
        } else
        {
            pageBitmapResponse = getPageBitmapViaTetra(pageBitmapRequest);
        }

        if (pageBitmapResponse != null)
        {
            // Status 7 means out of memory, 5 means timeout and 6 means cancellation or a MuPDF
            // null result; 0 is success, and any other code, such as 1 for a page mismatch, falls
            // through to IllegalStateException.
            if (pageBitmapResponse.status == 7)
            {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (pageBitmapResponse.status == 6
                    || pageBitmapResponse.status == 5)
            {
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (pageBitmapResponse.status == 0 && pageBitmapResponse.refPdfBitmap != null)
            {
                refCountedPdfBitmap = pageBitmapResponse.refPdfBitmap;
                if (refCountedPdfBitmap != null)
                {
                    // The bitmap records the source rectangle and scaling factor it was rendered
                    // for, plus the crop box, which the MuPDF path leaves null.
                    refCountedPdfBitmap.setViewport(pageBitmapRequest.srcRect);
                    refCountedPdfBitmap.setScalingFactor(_scalingFactor);
                    refCountedPdfBitmap.setCropBox(pageBitmapResponse.cropBox);
                }
            } else
            {
                throw new IllegalStateException("getPageBitmap failed");
            }
        }

        return refCountedPdfBitmap;
    }

    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest pageBitmapRequest)
    {
        PdfPageBitmapResponse pageBitmapResponse = null;
        // The document is created once and reused; a null from the library aborts the render
        // before any sink is attached.
        if (_pdfDoc == null)
        {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pageBitmapRequest.filePath);
            if (_pdfDoc == null)
            {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // Each call gets its own lock object and sink, so a callback from an earlier request
        // cannot wake this wait.
        Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);

        if (!_pdfDoc.isOpened())
        {
            if (!_pdfDoc.open())
            {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
                        pageBitmapRequest.filePath, pageBitmapRequest.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        // The start time is taken before the request, so the timeout covers the total wait across
        // every pass of the loop below.
        long startTime = System.currentTimeMillis();
        _pdfDoc.getPageBitmapAsync(pageBitmapRequest);

        // Block and wait for callback sink to signal us.
        synchronized (responseReadySignal)
        {
            // -1: no response yet
            while (_sink._status == -1)
            {
                try
                {
                    // Each wait lasts at most 15000 ms, and the loop re-checks the status after
                    // every wakeup, whether it came from notify, the time limit or a spurious
                    // wakeup.
                    responseReadySignal.wait(15000L);
                } catch (InterruptedException ex)
                {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d",
                            pageBitmapRequest.filePath, pageBitmapRequest.pageNum,
                            System.currentTimeMillis() - startTime);
                    // On interrupt the pending request is cancelled and marked 6, which render
                    // reports as CancellationException; the document stays open for later renders.
                    _pdfDoc.cancelGetPageBitmap();
                    _sink._status = 6;
                    break; // leave loop
                }

                long endTime = System.currentTimeMillis();
                long elapsedTime = endTime - startTime;
                // For example, two waits that return after 9000 ms each give an elapsed time of
                // 18000, so status 5 is set and the document is closed below.
                if (elapsedTime >= 15000L)
                {
                    DpsLog.w(DpsLogCategory.PDF,
                            "getPageBitmap is timed out: %s, page %d, time %d",
                            pageBitmapRequest.filePath, pageBitmapRequest.pageNum, elapsedTime);
                    _sink._status = 5;
                }

                // A timeout, or an out-of-memory status reported by the callback, closes the
                // document and unloads it, so the next render opens a fresh one.
                if (_sink._status == 5 ||
                        _sink._status == 7)
                {
                    // Closing the pdf document without fully render the current request
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        // _pdfDoc is null here when the loop above called unload, which has already detached the
        // sink.
        if (_pdfDoc != null)
        {
            _pdfDoc.detachSink(_sink);
        }

        pageBitmapResponse = new PdfPageBitmapResponse();
        pageBitmapResponse.status = _sink._status;
        if (pageBitmapResponse.status == 0)
        {
            // A bitmap for a different page than requested is discarded and marked status 1, which
            // render turns into IllegalStateException.
            if (pageBitmapRequest.pageNum == _sink._pageNum)
            {
                pageBitmapResponse.pageNum = _sink._pageNum;
                if (_sink._bitmap != null)
                {
                    try
                    {
                        // The callback's bitmap is copied into a ref-counted bitmap; if the copy
                        // runs out of memory, status 7 is returned instead.
                        pageBitmapResponse.refPdfBitmap =
                                _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        pageBitmapResponse.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError e)
                    {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        pageBitmapResponse.refPdfBitmap = null;
                        pageBitmapResponse.status = 7;
                    }
                }
            } else
            {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid " +
                                "pageNum: %s, page %d, time %d",
                        pageBitmapRequest.filePath, pageBitmapRequest.pageNum,
                        System.currentTimeMillis() - startTime);
                pageBitmapResponse.status = 1;
            }
        }

        // Clearing the sink leaves unload nothing to detach between calls.
        _sink = null;
        return pageBitmapResponse;
    }

    /**
     * Opens the document the same way as the Tetra path, then renders synchronously on the calling
     * thread, with no timeout and no sink.
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest pageBitmapRequest)
    {
        PdfPageBitmapResponse pageBitmapResponse = null;
        RefCountedBitmap refCountedBitmap = null;

        if (_pdfDoc == null)
        {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pageBitmapRequest.filePath);
            if (_pdfDoc == null)
            {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }
        if (!_pdfDoc.isOpened())
        {
            if (!_pdfDoc.open())
            {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
                        pageBitmapRequest.filePath, pageBitmapRequest.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        try
        {
            refCountedBitmap = _pdfDoc.getPageBitmapSync(pageBitmapRequest);
            pageBitmapResponse = new PdfPageBitmapResponse();
            if (refCountedBitmap != null)
            {
                pageBitmapResponse.status = 0;
                // The response carries the toPdf() result, while the finally block releases this
                // method's reference to the bitmap returned by getPageBitmapSync.
                pageBitmapResponse.refPdfBitmap = refCountedBitmap.toPdf();
                pageBitmapResponse.cropBox = null;
            } else
            {
                pageBitmapResponse.refPdfBitmap = null;
                // A null result is reported as status 6, so render throws CancellationException.
                pageBitmapResponse.status = 6;
            }
        } catch (OutOfMemoryError e)
        {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            if (pageBitmapResponse == null)
            {
                pageBitmapResponse = new PdfPageBitmapResponse();
            }
            pageBitmapResponse.refPdfBitmap = null;
            pageBitmapResponse.status = 7;
        } finally
        {
            // The release also runs when toPdf or the request throws OutOfMemoryError.
            if (refCountedBitmap != null)
            {
                refCountedBitmap.release();
            }
        }

        return pageBitmapResponse;
    }

    @Override
    public boolean isViewportScalable()
    {
        return _isViewportScalable;
    }

    /**
     * Set the scaling factor of the pdf. Non viewport-scalable renderers cap the anchor
     * scaling factor and use it as the scaling factor.
     * @param anchorScalingFactor Anchor Scaling Factor for PDF
     * @param scalingFactor Only needed for Viewport-Scalable PDFs. It is not the anchorScalingFactor
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor)
    {
        // For example, with a ceiling of 2.0 a call with (3.0, 5.0) sets both factors to 2.0, and
        // the second argument is ignored.
        if (!_isViewportScalable)
        {
            _anchorScalingFactor = Math.min(_maxAnchorScalingFactor,anchorScalingFactor);
            _scalingFactor = _anchorScalingFactor;
        } else
        {
            _anchorScalingFactor = anchorScalingFactor;
            _scalingFactor = scalingFactor;
        }
    }

    /**
     * When this function is called, the content renderer will try to render the pixels
     * only in the given rectangle, which is related to the whole pdf's height/width
     * equal to the scaling factor
     */
    @Override
    public void setViewport(Rect r)
    {
        if (!_isViewportScalable)
        {
            throw new IllegalStateException("Only viewport scalable renderers take viewports. " +
                    "Non-viewport scalable renderers will render the entire pdf");
        }
        // A null or empty rectangle is ignored, and the previous viewport stays in effect.
        if (r != null && !r.isEmpty())
        {
            _viewportRect.set(r);
        }
    }

    @Override
    public Rect getViewport()
    {
        // This returns the live field, so changes a caller makes to it affect the next render's
        // source rectangle and viewport check.
        return _viewportRect;

    }

    @Override
    public void setContentDeclaredSize(Dimension declaredSize)
    {
        _contentDeclaredSize = declaredSize;
    }

    /**
     * Marks this renderer as an overlay and sets its scaling behavior.
     */
    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior)
    {
        // Any call, even with a null behavior, switches source-rectangle calculation to the
        // overlay path.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    // Set window size
    @Override
    public void setWindowSize(Dimension windowSize) {
        _windowSize = windowSize;
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification)
    {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification)
    {
        _verticalJustification = verticalJustification;
    }

    @Override
    public void unload()
    {
        // The sink is detached before the document goes back to the library; clearing the field
        // makes the next render create a new document.
        if (_pdfDoc != null)
        {
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    /**
     * Rect which should be bitmap clipped with render.
     *
     * @return @Rect which is to be used to in bitmap clipping
     */
    private Rect calculateSrcRect()
    {
        // For example, an asset of 100 by 200 at factor 1.5 gives the full-page rectangle (0, 0,
        // 150, 300).
        int rightPixel = Math.round(_asset.size.width * _scalingFactor);
        int bottomPixel = Math.round(_asset.size.height * _scalingFactor);
        Rect srcRect = new Rect(0, 0, rightPixel, bottomPixel);
        if (_isOverlay)
        {
            srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(_windowSize, _asset.size, _viewportRect,
                    _scalingBehavior, _scalingFactor, _verticalJustification, _horizontalJustification);
        } else if (_viewportRect != null && !_viewportRect.isEmpty()) {
            // Rect.intersect changes srcRect only when the two rectangles overlap; with no overlap
            // its false result is ignored, and the full page is requested.
            srcRect.intersect(_viewportRect);
        }
        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) "
                        + "_windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
                srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
                _windowSize != null ? _windowSize.width : 0,
                        _windowSize != null ? _windowSize.height : 0,
                _viewportRect != null ? _viewportRect.left : 0,
                        _viewportRect != null ? _viewportRect.top : 0,
                _viewportRect != null ? _viewportRect.right : 0,
                        _viewportRect != null ? _viewportRect.bottom : 0);

        return srcRect;
    }


    @Override
    public String toString()
    {
        return this.getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the result of an asynchronous page bitmap request and wakes the waiting thread.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink
    {
        /** Returns result of asynchronous PDF rendering. */
        public int _status = -1;
        /** Zero based page number */
        public int _pageNum = -1;
        /** Page bitmap */
        public Bitmap _bitmap = null;
        /**
         * Crop box reported by the callback; render attaches it to the returned bitmap.
         */
        public Rect _cropBox = null;

        /**
         * The lock object the rendering thread waits on; it is shared with getPageBitmapViaTetra
         * for a single request.
         */
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object signal)
        {
            _responseReadySignal = signal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
        {
            // The fields are written before the lock is taken, and the waiting thread reads them
            // after it wakes and sees a status other than -1.
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;
            synchronized (_responseReadySignal)
            {
                // notify wakes the single thread that waits on this request's lock.
                _responseReadySignal.notify();
            }
        }
    };
}
