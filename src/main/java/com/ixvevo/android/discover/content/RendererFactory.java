/*
 * Creates renderers for folio assets by type: PDF assets share one prioritized scheduler and
 * raster assets share another, both built on the injected executor. The injected collaborators are
 * assigned after the constructor runs, and each PDF renderer receives them. releaseResources
 * cancels scheduled work on both schedulers, then queues the PDF library's own release onto the
 * PDF scheduler.
 */
package com.ixvevo.android.discover.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.pdf.PdfLibrary;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.PrioritizedTaskScheduler;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory
{
    private final BackgroundExecutor _executor;

    /**
     * Field injection fills these after construction, so they are still null inside the
     * constructor, which uses only the executor.
     */
    @Inject PdfManager _pdfManager;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    /**
     * Every PDF renderer built here gets this same scheduler instance, and releaseResources also
     * uses it for the library release task.
     */
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;

    @Inject
    public RendererFactory(BackgroundExecutor loadingExecutor)
    {
        _executor = loadingExecutor;
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    }

    /**
     * Return a renderer to handle the given asset.
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset)
    {
        if (asset instanceof PdfAsset)
        {
            // Renderers built here are never viewport-scalable, so calling setViewport on them
            // throws IllegalStateException.
            AbstractRenderer renderer = new PdfAssetRenderer(article, (PdfAsset) asset,
                    _pdfScheduler, _pdfManager, false, _folioViewUtils, _threadUtils,
                    _bitmapFactory, _fileUtils);
            // Both PDF paths preset the declared size from the asset; raster renderers take no
            // declared size.
            renderer.setContentDeclaredSize(asset.size);
            return renderer;
        } else if (asset instanceof RasterAsset)
        {
            return new RasterAssetRenderer(
                    (RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else
        {
            // A null asset fails both instanceof tests and reaches this branch, where getClass()
            // throws NullPointerException.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }
    }

    /**
     * Return a renderer to handle the given asset.
     */
    public AbstractRenderer rendererForPdfAsset(
            Article article, PdfAsset asset, boolean forcePixelPerfect,
            boolean isViewportScalable)
    {
        // Unlike rendererForAsset, the caller chooses here whether the renderer accepts viewports.
        AbstractRenderer renderer = new PdfAssetRenderer(
                article, asset, _pdfScheduler, _pdfManager, isViewportScalable, _folioViewUtils,
                _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);
        return renderer;
    }

    public void releaseResources()
    {
        // Cancelling comes first, so scheduled render tasks are cancelled before the release task
        // is queued.
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // Release the PDF library's resources on the PDF scheduler
        ListenableFutureTask<Boolean> futureTask = ListenableFutureTask.create(
                newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
        // The release runs as a scheduled task on the PDF scheduler rather than on the calling
        // thread.
        _pdfScheduler.schedule(futureTask, null);
    }

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(
            final PdfLibrary pdfLib)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                // Any exception from releaseResources propagates through the future task; true is
                // returned only when the release completes.
                pdfLib.releaseResources();
                return true;
            }
        };
    }
}
