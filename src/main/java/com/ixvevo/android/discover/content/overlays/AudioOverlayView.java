/*
 * Draws an audio overlay as a progress image and toggles its audio playback on single taps. An
 * AudioPlayable reports progress to _progressListener, which picks the matching image asset and
 * queues _decodeRunnable on the background executor. The runnable decodes the asset into
 * BitmapFactory.Options and posts an invalidate, and onDraw then swaps the decoded bitmap in and
 * draws it scaled to fit and centered. The current, next and swap slots cycle through the
 * listener, the decoder and onDraw under _swapLock, which also guards the pending update. The
 * lifecycle delegate turns progress updates on near or in view and off when farther away; turning
 * them off recycles every held bitmap and blocks page visibility.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.IPlayableContent;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.content.overlays.binding.IOverlayActionTarget;
import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.AudioOverlay;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.folioview.gesture.HasOnDoubleTapListener;
import com.ixvevo.android.discover.folioview.gesture.HasOnGestureListener;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.MediaUtils;
import com.ixvevo.android.discover.utils.UiUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    private final Article _article;
    private final AudioOverlay _overlay;
    private final OverlayLifecycleDelegate _lifecycle;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /**
     * Set once in the constructor from the portrait or landscape lists; either may be null or
     * empty.
     */
    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;
    private final com.ixvevo.android.discover.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;
    /**
     * Bytes of bitmap memory this view expects to hold while near or in view; computed in the
     * constructor from the pause assets.
     */
    private final int _memoryEstimate;
    private final ThreadUtils _threadUtils;

    /**
     * The options and asset last swapped in by onDraw; their bitmap is what gets drawn.
     */
    private BitmapFactory.Options _currentOptions = null;
    private Asset _currentAsset = null;
    /**
     * Set by the decoder when a bitmap is ready and cleared by onDraw when it swaps it in; a
     * non-null _nextAsset means a decode is queued or waiting to be drawn.
     */
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    /**
     * The previously drawn options, handed back by onDraw so the decoder can pass them on for
     * reuse; the decoder takes them and nulls this slot.
     */
    private BitmapFactory.Options _swapOptions = null;
    private final Object _swapLock = new Object();
    private final Rect _canvasRect = new Rect();
    /**
     * Reused holder for only the latest progress values seen while the next slot is busy; onDraw
     * replays it once the slot frees.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private AudioPlayable _audioPlayable = null;
    /**
     * Written only by enableProgressUpdates; the decoder and onDraw read it under _swapLock to
     * decide whether to publish or draw a bitmap.
     */
    private boolean _progressUpdatesEnabled = false;

    /**
     * Runs on whatever thread the playable reports from, and also from onDraw on the UI thread;
     * onDraw already holds _swapLock then, which is allowed because Java monitors are reentrant.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(final boolean isPlaying, final int currentProgress, final int maxProgress) {
            synchronized (_swapLock) {
                // While a decode is pending or undrawn, a new decode is not started; later values
                // overwrite the same holder, so only the last one is kept.
                if (_nextAsset != null || _nextOptions != null) {
                    // if progress is updated too quickly, the bitmaps don't have time to be consumed by the ui
                    // thread in onDraw. Instead of creating multiple bitmaps, simply queue the most recent set
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }
                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = currentProgress;
                    _pendingProgressUpdate.maxProgress = maxProgress;
                } else {
                    // This update is being handled now, so any queued one is stale.
                    _pendingProgressUpdate = null;

                    // determine the mapping we will use for the asset calculate
                    final List<Asset> assetMap;
                    // Playing with non-zero progress shows the pause list; stopped, or playing at
                    // progress zero, shows the play list.
                    if (isPlaying && currentProgress != 0) {
                        assetMap = _pauseAssets;
                    } else {
                        assetMap = _playAssets;
                    }

                    if (assetMap != null && !assetMap.isEmpty()) {
                        // get the expected asset to display
                        final float percentComplete = (maxProgress > 0) ? ((float) currentProgress / (float) maxProgress) : 0.0f;
                        final int assetIndex = Math.max(0, Math.min((int) (percentComplete * (float) assetMap.size()), assetMap.size() - 1));
                        final Asset asset = assetMap.get(assetIndex);

                        // if the asset is different, queue it for processing
                        if (asset != null && asset != _nextAsset && asset != _currentAsset) {
                            _nextAsset = asset;
                            _executor.execute(_decodeRunnable);

                            DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
                        }
                    }
                }
            }
        }
    };

    /**
     * run is synchronized on the runnable, so executions queued back to back decode one at a time.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            // lock the reusable options so that we don't reuse one that is currently being used
            final Asset asset;
            final BitmapFactory.Options options;
            synchronized (_swapLock) {
                // A null asset means updates were disabled or onDraw already consumed this result
                // since the run was queued.
                asset = _nextAsset;
                if (asset == null) {
                    // the asset has already been loaded or canceled, we will pick up the next on the next progress update
                    return;
                }

                // The swap slot is taken and cleared under the lock so the same options are never
                // given to two decodes.
                options = _swapOptions;
                _swapOptions = null;
            }

            // Decoding happens outside the lock so onDraw and progress callbacks are not held up
            // by it.
            final BitmapFactory.Options outOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, options);
            synchronized (_swapLock) {
                // Updates may have been disabled during the decode; the new bitmap is then
                // recycled rather than published, because the disable path has already emptied the
                // slots.
                if (_progressUpdatesEnabled) {
                    // we have loaded all the information needed to display the image, let onDraw() pick it up
                    _nextOptions = outOptions;

                    // we're handling an async image load -- we need to explicitly redraw the view once we're ready
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else {
                    // get rid of the bitmap since progress updates are disabled
                    if (outOptions.inBitmap != null) {
                        outOptions.inBitmap.recycle();
                    }
                }
            }
        }
    };

    public AudioOverlayView(Context context, final Article article, final AudioOverlay overlay, Orientation orientation, OverlayBindingActionService overlayBindingActionService, BackgroundExecutor engine, ActivityLifecycleService activityLifecycleService, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaPlaybackManager, com.ixvevo.android.discover.image.BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = engine;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // Only PORTRAIT and LANDSCAPE are accepted; any other orientation throws
        // IllegalArgumentException.
        switch (orientation) {
            case PORTRAIT:
                _playAssets = _overlay.portraitPlayAssets;
                _pauseAssets = _overlay.portraitPauseAssets;
                break;
            case LANDSCAPE:
                _playAssets = _overlay.landscapePlayAssets;
                _pauseAssets = _overlay.landscapePauseAssets;
                break;
            default:
                throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
        }

        // Estimates room for at most two bitmaps the size of the first pause asset: five pause
        // assets give 2 × bitmapSize, one gives 1 × bitmapSize, and a missing size gives 0.
        if (_pauseAssets != null && !_pauseAssets.isEmpty()) {
            final Dimension dimensions = _pauseAssets.get(0).size;
            if (dimensions == null) {
                _memoryEstimate = 0;
            } else {
                final int bitmapSize = bitmapUtils.getEstimatedBitmapSizeInBytes(dimensions.width, dimensions.height);
                final int simultaneousBitmaps = Math.min(_pauseAssets.size(), 2);
                _memoryEstimate = simultaneousBitmaps * bitmapSize;
            }
        } else {
            // we don't expect to load any bitmaps for pause images
            _memoryEstimate = 0;
        }

        // fetch the AudioPlayable that we're going to use
        if (_overlay.continuePlayingInBackground) {
            final AudioPlayable overlayPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
            if (overlayPlayable != null && overlayPlayable.getArticle().getId().equals(_article.getId()) && overlayPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = overlayPlayable;
            }
        } else {
            final IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
            if (focusContent instanceof AudioPlayable && ((AudioPlayable) focusContent).getArticle().getId().equals(_article.getId()) && ((AudioPlayable) focusContent).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable) focusContent;
            }
        }
        // With no match, a new playable is built with the pause asset count and a fresh tracker.
        if (_audioPlayable == null) {
            final OverlayTracker overlayTracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
            _audioPlayable = new AudioPlayable(_article, _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), overlayTracker, threadUtils, mediaUtils, mediaPlaybackManager);
        }

        // The overrides tie progress updates to distance: IN_VIEW and NEAR enable them, FAR,
        // OUTSIDE and exit-far disable them.
        _lifecycle = new OverlayLifecycleDelegate(this, overlayBindingActionService, _overlay.autoStart, _overlay.autoStartDelay, engine, activityLifecycleService, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(final int page, final WindowLocation location) {
                super.onNear(page, location);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(final int page, final WindowLocation location) {
                super.onFar(page, location);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                // A playable that is not kept for background play is reset and released when focus
                // leaves.
                if (!_overlay.continuePlayingInBackground) {
                    // we were hanging on to the playable, meaning it is now this object's responsibility to clean it up
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();

                // only autostart if we're not resuming (progress > 0 denotes resuming)
                if (_audioPlayable.getProgress() <= 0) {
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getTracker().trackStart(true);
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0L, false);
                    } else {
                        _audioPlayable.getTracker().trackStart(true);
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // always reports full readiness
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // While audio is playing no visibility blocker is added, and false is returned.
                if (_audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING) {
                    return super.addVisibilityBlocker(blocker);
                }
                return false;
            }
        };

        // One listener object serves both the gesture and the double-tap getters.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                // Claiming the down event only while IN_VIEW lets taps elsewhere pass to other
                // handlers.
                return (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    // A tap counts as a manual start before toggling play state: RESET or PAUSED
                    // plays, PLAYING pauses, and any other state throws.
                    _lifecycle.manuallyStart();

                    final IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                    switch (playDelegate.getPlayState()) {
                        case RESET:
                        case PAUSED: {
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        }
                        case PLAYING: {
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        }
                        default: {
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                        }
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The flag makes repeated calls with the same value do nothing, so the blocker and listener
     * change only on a real switch.
     */
    private void enableProgressUpdates(final boolean isEnabled) {
        if (isEnabled) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;

                // since updates are enabled, it should no longer block page from visibility
                _lifecycle.removeVisibilityBlocker(this);

                // The listener is attached only when there is at least one image to show.
                if ((_playAssets != null && _playAssets.size() > 0) || (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else if (_progressUpdatesEnabled) {
            _progressUpdatesEnabled = false;

            // block the page's visibility until progress updates are enabled again
            _lifecycle.addVisibilityBlocker(this);

            // Detaching first stops new decodes from being queued; a decode already running sees
            // the flag false and recycles its own bitmap.
            _audioPlayable.setProgressListener(null);
            // All three slots are emptied and their bitmaps recycled, so no bitmap memory is kept
            // while far from view.
            synchronized (_swapLock) {
                _nextAsset = null;
                if (_nextOptions != null && _nextOptions.inBitmap != null) {
                    _nextOptions.inBitmap.recycle();
                    _nextOptions = null;
                }
                _nextOptions = null;

                _currentAsset = null;
                if (_currentOptions != null && _currentOptions.inBitmap != null) {
                    _currentOptions.inBitmap.recycle();
                    _currentOptions = null;
                }
                _currentOptions = null;

                if (_swapOptions != null && _swapOptions.inBitmap != null) {
                    _swapOptions.inBitmap.recycle();
                    _swapOptions = null;
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        // Play control and tracking come from the playable, which may be shared with the playback
        // manager.
        return _audioPlayable.getPlayDelegate();
    }

    @Override
    public OverlayTracker getTracker() {
        return _audioPlayable.getTracker();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // layer type requests are ignored
        return false;
    }

    /**
     * Memory is reported only for IN_VIEW and NEAR, the states where the lifecycle delegate
     * enables progress updates.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        int memoryEstimate;

        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                memoryEstimate = _memoryEstimate;
                break;
            default:
                memoryEstimate = 0;
                break;
        }

        return memoryEstimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type event) {
        // The action runs on the UI thread, and delegate.done() is called only after it returns.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, event);
                delegate.done();
            }
        }, 0L, false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap = null;
        // lock the swap state since the decode runnable may be updating it concurrently
        synchronized (_swapLock) {
            // A new bitmap is ready: next becomes current, and the old current goes to the swap
            // slot for the decoder to reuse.
            if (_nextOptions != null) {
                // we have a new image -- perform the swap of bitmaps and options
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;

                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;

                _nextOptions = null;
                _nextAsset = null;

                // The next slot is now free, so a queued progress update is replayed, which may
                // start the next decode right away.
                if (_pendingProgressUpdate != null) {
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                bitmap = _currentOptions.inBitmap;
            }

            // Nothing is drawn while updates are disabled, even if a bitmap was just swapped in.
            if (bitmap != null && _progressUpdatesEnabled) {
                // scale to fit and center the bitmap within the view
                final float scale = Math.min((float) getMeasuredWidth() / (float) bitmap.getWidth(), (float) getMeasuredHeight() / (float) bitmap.getHeight());
                final int width = Math.round(scale * (float) bitmap.getWidth());
                final int height = Math.round(scale * (float) bitmap.getHeight());
                final int left = Math.round((getMeasuredWidth() - width) / 2);
                final int top = Math.round((getMeasuredHeight() - height) / 2);

                _canvasRect.set(left, top, left + width, top + height);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    /**
     * Mutable holder reused across updates; reads and writes happen under _swapLock.
     */
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }
}
