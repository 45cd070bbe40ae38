/*
 * Shows one folio asset as a bitmap, and loads or frees that bitmap as the lifecycle delegate
 * moves the view through IN_VIEW, NEAR, FAR, OUTSIDE and EXIT_FAR. A render either runs
 * synchronously on the main thread or starts as a future on the renderer. Either way the result
 * reaches postBitmap on the main thread, is held in _postedBitmap, and onDraw moves it into
 * _canvasBitmap. For renderers with a scalable viewport, zoom and viewport changes reset the view
 * and queue _loadAndUnloadRunnable on the UI thread, which then loads or resets. Ready state and
 * the visibility blocker change together, so the view stays blocked until a bitmap is posted.
 */
package com.ixvevo.android.discover.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.LoadPriority.ContentType;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.UiUtils;
import com.ixvevo.android.discover.utils.concurrent.CalledFromWrongThreadException;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import static com.ixvevo.android.discover.debug.log.DpsLogCategory.FOLIO_VIEW;
import static com.ixvevo.android.discover.debug.log.DpsLogCategory.MEMORY;

/**
 * A view for displaying an asset
 */
public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * Chooses how loadContent renders: MAIN calls the renderer synchronously on the calling
     * thread, and BACKGROUND starts an asynchronous render whose callback posts the result.
     */
    public enum ThreadPreference {
        MAIN,
        BACKGROUND;
    }

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final ContentType _contentType;
    /**
     * Last viewport received through setScalingFactor or setViewportWhenScaled. postBitmap
     * compares it with a finished bitmap's viewport to spot a render made for an outdated region.
     */
    protected final Rect _currentViewport = new Rect();

    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject BitmapUtils _bitmapUtils;
    @Inject FolioViewModel _folioViewModel;

    /**
     * The asynchronous render in flight, or null when none is running. postBitmap and
     * cancelAndReset set it back to null.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;

    /**
     * Estimated bytes for one full-size bitmap of this asset, computed once in the constructor and
     * reported by getMemoryEstimate.
     */
    private final int _memoryEstimate;

    /**
     * Ownership passes along a chain: a delivered bitmap waits here until onDraw moves it to
     * _canvasBitmap, and each slot releases its old bitmap before taking a new one or on reset.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    /**
     * Current scale, already multiplied by _scalingFactorAdjuster. For a scalable renderer,
     * loadContent renders only while this differs from _anchorScalingFactor.
     */
    protected float _scalingFactor = 1f;
    /**
     * Multiplies both incoming factors in setScalingFactor. No code in this class assigns it, so
     * it stays 1 here.
     */
    protected float _scalingFactorAdjuster = 1;
    protected float _anchorScalingFactor = _scalingFactor;
    /**
     * True while a scale gesture is still running. During that time setViewportWhenScaled resets
     * the view instead of loading.
     */
    private boolean _scaleActive = false;
    /**
     * Makes loadContent return at once after a bitmap is posted. cancelAndReset and
     * postLoadContent clear it so the next load can run.
     */
    protected boolean _isBitmapRendered = false;

    protected final Rect _canvasBitmapRect = new Rect();

    /**
     * Tells the queued runnable whether to load or to reset. The lifecycle callbacks set it.
     */
    private boolean _shouldRenderAsset = false;
    /**
     * False while the runnable is queued. postLoadContent(false) posts only when this is true, so
     * debounced reloads never pile up.
     */
    private boolean _loadRunnableCompleted = true;

    /**
     * Runs on the UI thread. The finally block clears the pending flag even if loading throws, so
     * later delayed loads can still be posted.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                _loadRunnableCompleted = true;
            }

        }
    };

    public AssetView(final Context context, final Asset asset,
                     final AbstractRenderer renderer, final ContentType contentType,
                     final SignalFactory signalFactory) {
        super(context);

        final MainApplication application = (MainApplication) context.getApplicationContext();
        // Injection must come before the constructor uses _folioViewModel and _bitmapUtils below.
        application.getApplicationGraph().inject(this);

        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }

        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }

        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _renderer = renderer;

        _contentType = contentType;

        float renderScaleFactor = 1.0f;
        // PDF assets are estimated at the folio's current anchor scale. For example, a 1000×800
        // asset at scale 1.5 is estimated as a 1500×1200 bitmap.
        if (_asset instanceof PdfAsset) {
            renderScaleFactor = _folioViewModel.getCurrentFolioAnchorScale();
        }

        Bitmap.Config config;
        // Only PDF assets used as TILE_FOREGROUND get RGB_565, which takes 2 bytes per pixel
        // against 4 for ARGB_8888, so their estimate is smaller.
        if (shouldUsePdfOptimizedConfig(contentType, asset)) {
            config = Bitmap.Config.RGB_565;
        } else {
            config = Bitmap.Config.ARGB_8888;
        }

        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(
                Math.round(_asset.size.width * renderScaleFactor),
                Math.round(_asset.size.height * renderScaleFactor), config);

        // Every callback first removes any queued runnable and marks it completed, so a delayed
        // load or reset queued earlier cannot undo the new state.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {

            @Override
            public void onNear(final int pagesAwayFromCurrent, final WindowLocation location) {
                super.onNear(pagesAwayFromCurrent, location);
                // The renderer gets the state and the distance in pages, presumably so it can
                // order competing loads.
                _renderer.setLoadPriority(new LoadPriority(contentType,
                        IContentLifecycle.LifecycleState.NEAR,
                        pagesAwayFromCurrent));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType,
                        IContentLifecycle.LifecycleState.IN_VIEW,
                        0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(final int pagesAwayFromCurrent, final WindowLocation location) {
                super.onFar(pagesAwayFromCurrent, location);
                // Background content stays loaded while FAR and every other type is unloaded. This
                // matches the FAR case in getMemoryEstimate.
                switch (contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        _renderer.setLoadPriority(new LoadPriority(contentType,
                                IContentLifecycle.LifecycleState.FAR,
                                pagesAwayFromCurrent));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    default:
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _loadRunnableCompleted = true;
                        _shouldRenderAsset = false;
                        unloadInternal();
                        break;
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _loadRunnableCompleted = true;
                _shouldRenderAsset = false;
                unloadInternal();
            }

        };

        // A new view starts blocked and stays so until setReadyState(FULL) removes the blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Only background content renders synchronously when the screen arrives; other types wait
        // for the lifecycle callbacks to load them asynchronously.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            default:
                break;
        }
    }

    @Override
    public void onImmediateScreenExit() {
        // No-op.
    }

    /**
     * With loadAsync true it cancels any in-flight render and queues the runnable with no delay.
     * With false it queues the runnable after 500 ms, and only if none is already queued. Both
     * clear _isBitmapRendered so loadContent will run again.
     */
    private void postLoadContent(boolean loadAsync) {

        if (!_threadUtils.isMainThread()) {
            // These fields have no locking, so every read and write is kept on the main thread.
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }

        if (loadAsync) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null) {
                _future.cancel(true);
            }
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted) {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }

    }

    private void loadContent(final ThreadPreference thread) {

        if (!_isBitmapRendered) {

            // A non-scalable renderer always renders, but a scalable one renders only when zoomed
            // away from the anchor. For example, anchor 1.0 with current 2.0 renders, while
            // current 1.0 skips.
            if (!_renderer.isViewportScalable() || _scalingFactor != _anchorScalingFactor) {
                if (thread == ThreadPreference.MAIN) {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), this.hashCode());

                    // The pending async render is cancelled so it cannot post over the synchronous
                    // result; postBitmap then clears _future.
                    if (_future != null) {
                        _future.cancel(true);
                    }

                    try {
                        DpsLog.d(FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", getClass().getSimpleName(), this.hashCode(), _contentType, _asset.uri);
                        final RefCountedBitmap bitmap = _renderer.render();
                        postBitmap(bitmap);
                    } catch (InterruptedException e) {
                        DpsLog.e(FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
                        cancelAndReset();
                    } catch (ExecutionException e) {
                        DpsLog.e(FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
                        cancelAndReset();
                    } catch (OutOfMemoryError e) {
                        DpsLog.w(MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                        cancelAndReset();
                        _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                    }
                } else {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), this.hashCode(), _asset.uri);

                    // A render already running is left to finish instead of being restarted, and
                    // no render starts while the view is OUTSIDE.
                    if (_future == null || _future.isDone()) {
                        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.OUTSIDE) {
                            // No-op.
                        }
                        else {
                            _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                                @Override
                                public void onFailure(final Throwable t) {
                                    // Cancellations stay silent, because cancelAndReset and
                                    // postLoadContent cancel futures routinely. A failure here
                                    // does not reset state, so _isBitmapRendered stays false.
                                    if (t instanceof OutOfMemoryError) {
                                        DpsLog.w(MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                        _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                                    } else if (!(t instanceof CancellationException)) {
                                        DpsLog.w(FOLIO_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                    }
                                }

                                @Override
                                public void onSuccess(final RefCountedBitmap bitmap) {
                                    // This callback may run off the main thread, so postBitmap
                                    // switches threads itself.
                                    postBitmap(bitmap);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState) {
        // IN_VIEW always counts the full estimate. NEAR counts it except for viewport types, FAR
        // counts it only for background types, and OUTSIDE and EXIT_FAR count 0.
        int memoryEstimate = 0;

        switch (lifecycleState) {
            case IN_VIEW:
                memoryEstimate = _memoryEstimate;
                break;

            case NEAR:
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                        break;

                    default:
                        memoryEstimate = _memoryEstimate;
                        break;
                }
                break;

            case FAR:
                switch (_contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        memoryEstimate = _memoryEstimate;
                        break;

                    default:
                        break;
                }
                break;

            case OUTSIDE:
                break;

            case EXIT_FAR:
                break;

            default:
                throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
        }

        return memoryEstimate;
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float currentScalingFactor, final Rect viewport, final boolean finishedScaling) {

        // With an adjuster of 1, anchor 1.0 and current 2.5, the stored scale becomes 2.5 and the
        // anchor 1.0.
        float newCurrentScalingFactor = currentScalingFactor * _scalingFactorAdjuster;
        float newAnchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        _anchorScalingFactor = newAnchorScalingFactor;
        _scaleActive = !finishedScaling;

        if (_renderer.isViewportScalable()) {

            // Only scalable renderers reject a non-positive scale; otherwise it is stored
            // unchecked.
            if (newCurrentScalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            if (newCurrentScalingFactor != _scalingFactor) {
                _scalingFactor = newCurrentScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // Rect.equals(null) is false, so a null viewport always gets here, empties
            // _currentViewport and passes null to the renderer.
            if (!_currentViewport.equals(viewport)) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // on finish scaling set loading based on viewport bounds
            if (finishedScaling) {
                // The bitmap at the old scale is always dropped. A new load starts at once only if
                // the scale has left the anchor, the view is IN_VIEW, and the viewport overlaps
                // the view.
                cancelAndReset();
                if (_scalingFactor == _anchorScalingFactor) {
                    // no scale change: keep the asset blocked from visibility
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else {
                    if (isRelativeRectInViewBounds(viewport) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        postLoadContent(true);
                    }
                }
            }

        } else {
            // A non-scalable renderer is told to render at the anchor scale for both arguments, so
            // zooming never changes its output.
            _scalingFactor = newCurrentScalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean isAnimating) {

        if (_renderer.isViewportScalable()) {

            // Only skip when the viewport is unchanged while animating
            if (!_currentViewport.equals(viewport) || !isAnimating) {

                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }

                // While a render is in flight, the renderer keeps its old viewport. postBitmap
                // later sees the mismatch with _currentViewport and reloads.
                if (_future == null || _future.isDone()) {
                    _renderer.setViewport(viewport);

                    if (!_scaleActive) {

                        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW && isRelativeRectInViewBounds(viewport)) {
                            // While animating it queues a debounced 500 ms load; once the
                            // animation settles it loads immediately.
                            postLoadContent(!isAnimating);
                        } else {
                            cancelAndReset();
                        }
                    } else {
                        cancelAndReset();
                    }
                }
            }
        }
    }

    private void postBitmap(final RefCountedBitmap bitmap) {

        // Callers include future callbacks on other threads. The bitmap is re-posted to the UI
        // thread, and the method runs again there.
        if(!_threadUtils.isMainThread()) {

            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            }, 0, false);

        } else {

            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), this.hashCode());

            // Marking the view as rendered stops further loadContent calls until a reset. Clearing
            // _future lets the next async render start.
            _isBitmapRendered = true;
            _future = null;

            // Re-posting the same bitmap only updates the ready state; a null bitmap is ignored.
            if (_postedBitmap == bitmap){
                setReadyState(IContentLifecycle.ReadyState.FULL);
            } else if (bitmap != null) {

                // A bitmap posted but not yet drawn is released before it is replaced.
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);
                UiUtils.postInvalidateWithCompatibility(this);

                // Both flags are true when a viewport is null or empty, so the check below reruns
                // only when both viewports hold real regions.
                final boolean isRenderViewportChanged = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
                final boolean isCurrentViewportChanged = _currentViewport == null || _currentViewport.isEmpty();

                // For example, a bitmap rendered for (0,0,500,500) while the current viewport is
                // (10,0,510,500) differs by 10 in left, so it triggers a new viewport and a
                // delayed reload.
                if (_renderer.isViewportScalable() && !isRenderViewportChanged && !isCurrentViewportChanged && !equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                    _renderer.setViewport(_currentViewport);
                    postLoadContent(false);
                }
            }
        }
    }

    /**
     * Overlap test in view coordinates with strict edges. For a view 800 wide, a viewport whose
     * left is 800 or whose right is 0 does not count.
     */
    protected boolean isRelativeRectInViewBounds(final Rect viewport) {
        if (viewport == null || viewport.isEmpty()) {
            return false;
        } else {
            return viewport.right > 0 && viewport.bottom > 0 && viewport.left < getWidth() && viewport.top < getHeight();
        }
    }

    private void cancelAndReset() {
        // Setting NONE puts the visibility blocker back before the futures, the renderer and both
        // bitmaps are cancelled or released.
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);

        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }

        _renderer.cancel();

        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;

            // Once the drawn bitmap is gone, the background is set to transparent and, if the view
            // is visible, its visibility is toggled.
            setBackgroundColor(Color.TRANSPARENT);

            if (getVisibility() == View.VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    private void unloadInternal() {
        // Beyond a reset it also calls the renderer's unload, which the lifecycle uses when
        // content leaves range.
        cancelAndReset();
        _renderer.unload();
    }

    private void setReadyState(final IContentLifecycle.ReadyState readyState) {
        // Ready state and the visibility blocker always move together: FULL unblocks, and any
        // other state blocks.
        _lifecycleDelegate.setReadyState(readyState);

        if (readyState == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + _asset.uri;
    }

    private static boolean equalRectWithinThreshold(final Rect viewport, final Rect newViewport) {
        // Bitmaps count as matching when left, top, width and height each differ by less than 3
        // pixels. A difference of 2 matches, and 3 does not.
        final int threshold = 3;
        return (Math.abs(viewport.left - newViewport.left) < threshold) &&
                (Math.abs(viewport.top - newViewport.top) < threshold) &&
                (Math.abs(viewport.width() - newViewport.width()) < threshold) &&
                (Math.abs(viewport.height() - newViewport.height()) < threshold);
    }

    @Override
    public void onDraw(final Canvas canvas) {

        // Each posted bitmap replaces the drawn one, and the old drawn bitmap is released first.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            // If scalable - need to draw bitmap to appropriate region of canvas (meaning, same as viewport bounds).
            // Otherwise, draw to full extents of this asset view canvas.
            if (_renderer.isViewportScalable() && _canvasBitmap.getViewport() != null) {
                // If our scaling factor does not match the bitmap's scaling factor, clear canvas.
                if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                    // The source is the whole bitmap and the destination is the viewport it was
                    // rendered for, so only that region of the view is painted.
                    canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
                    DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getViewport(), _asset.uri);
                } else {
                    canvas.drawColor(Color.TRANSPARENT);
                    DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                }
            } else {
                // A non-scalable renderer, or a bitmap without a viewport, is stretched to fill
                // the whole view.
                final int width = getWidth();
                final int height = getHeight();
                _canvasBitmapRect.set(0, 0, width, height);

                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            }
        } else {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
    }

    private boolean shouldUsePdfOptimizedConfig(final ContentType contentType, final Asset asset) {
        // Picks the 16-bit config used in the constructor's memory estimate, and only for PDF
        // assets shown as TILE_FOREGROUND.
        return asset instanceof PdfAsset &&
                (contentType == ContentType.TILE_FOREGROUND);
    }
}
