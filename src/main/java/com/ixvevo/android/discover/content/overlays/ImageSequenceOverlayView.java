/*
 * Plays an image-sequence overlay by decoding one frame at a time on the background executor and
 * drawing it stretched over the view. Two option objects swap roles: onDraw shows the bitmap of
 * the shown options, and the spare options are reused by the next decode. Both the UI thread and
 * the decode thread read and change them only under _frameLock. Lifecycle callbacks turn frame
 * holding on when the overlay is near or in view and free the bitmaps otherwise. The play
 * delegate's state drives a UI-thread step loop, and swipes, taps and binding actions all go
 * through showFrame, which records the wanted frame and asks for a decode.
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

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayStartTracker;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.IPlayableContent;
import com.ixvevo.android.discover.content.delegates.ContentPlayDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.content.overlays.binding.IOverlayActionTarget;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.ImageSequenceOverlay;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.PauseOverlayAction;
import com.ixvevo.android.discover.foliomodel.ResetOverlayAction;
import com.ixvevo.android.discover.foliomodel.StartOverlayAction;
import com.ixvevo.android.discover.foliomodel.StopOverlayAction;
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
import com.ixvevo.android.discover.utils.UiUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * A sequence of images shown one frame at a time (a "360"). Swiping steps through the frames,
 * tapping plays or pauses them, and it may start playing by itself. Frames are decoded off the UI
 * thread while the overlay is near or in view, and released when it moves away.
 */
public class ImageSequenceOverlayView extends View implements ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * These four fields are filled by the graph injection in the constructor, which runs before
     * the delegates that take the executor and signal factory are built.
     */
    @Inject SignalFactory _signalFactory;
    /**
     * The app's own bitmap factory, written fully qualified because android.graphics.BitmapFactory
     * is imported for its Options.
     */
    @Inject com.ixvevo.android.discover.image.BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    /**
     * A copy of the current orientation's assets, reversed if reverseImageOrder is set; its size
     * bounds every frame index used for stepping, swiping and decoding.
     */
    private final List<Asset> _frames;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycle;
    private final ContentPlayDelegate _playDelegate;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;
    /**
     * Bytes for two bitmaps the size of the first frame, reported only while near or in view.
     */
    private final int _memoryEstimate;

    /**
     * Guards the shown and spare options, _shownFrame, _wantedFrame, _isDecoding and
     * _framesEnabled, which both the decode thread and the UI thread touch.
     */
    private final Object _frameLock = new Object();
    private final Rect _canvasRect = new Rect();
    /** Options whose bitmap onDraw shows, and the frame it holds. */
    private BitmapFactory.Options _shownOptions = null;
    /**
     * -1 means nothing is shown, so any wanted frame, 0 included, differs from it and triggers a
     * decode.
     */
    private int _shownFrame = -1;
    /** Options whose bitmap the next decode reuses. */
    private BitmapFactory.Options _spareOptions = null;
    /**
     * Set by showFrame and read by the decode runnable; it can run ahead of _shownFrame while
     * decodes lag behind.
     */
    private int _wantedFrame = 0;
    /**
     * True from the moment a decode is queued until it finishes, so at most one decode is pending
     * at a time.
     */
    private boolean _isDecoding = false;
    /**
     * True only between an onNear or onInView and the next far, outside or exit-far callback.
     */
    private boolean _framesEnabled = false;

    /**
     * Counts wraps back to frame 0 since play last began; reset each time the state turns to
     * PLAYING.
     */
    private int _loopsPlayed = 0;
    /** Swipe distance not yet turned into frame steps, within the current gesture. */
    private float _swipeDistance = 0;

    /**
     * One decode at a time: it decodes the wanted frame, shows it, and goes on while the wanted
     * frame has moved on meanwhile.
     */
    private final Runnable _decodeRunnable = new Runnable() {
        @Override
        public void run() {
            final int frame;
            final BitmapFactory.Options options;
            // The spare options are taken out of the field, so no other code recycles or reuses
            // them while this decode writes into them; they are null on the first decode.
            synchronized (_frameLock) {
                frame = _wantedFrame;
                options = _spareOptions;
                _spareOptions = null;
            }

            // Runs outside the lock so onDraw and showFrame are not blocked. The code treats the
            // returned options' inBitmap as the decoded bitmap, and a null there as a failed
            // decode.
            final BitmapFactory.Options outOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), _frames.get(frame), options);
            synchronized (_frameLock) {
                _isDecoding = false;
                // Frames were disabled while this decode ran, and enableFrames has already cleared
                // both fields, so neither refers to this bitmap; it is recycled here.
                if (!_framesEnabled) {
                    if (outOptions.inBitmap != null) {
                        outOptions.inBitmap.recycle();
                    }
                    return;
                }
                // Swap: the old shown options become the spare for the next decode, so at most two
                // bitmaps exist at once.
                if (outOptions.inBitmap != null) {
                    _spareOptions = _shownOptions;
                    _shownOptions = outOptions;
                    _shownFrame = frame;
                } else {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "Image sequence %s could not decode frame %d", _overlay.id, frame);
                    // On failure the returned options go back as the spare, and the last good
                    // frame stays shown.
                    _spareOptions = outOptions;
                }
                // Chains the next decode if showFrame moved on meanwhile. For example, if the
                // wanted frame goes from 3 to 5 while 3 decodes, 5 is decoded next and 4 is
                // skipped. This works because _isDecoding was already cleared above.
                if (_wantedFrame != frame) {
                    requestDecode();
                }
            }
            // Reached after both a good and a failed decode, and done outside the lock.
            _lifecycle.setReadyState(IContentLifecycle.ReadyState.FULL);
            UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
        }
    };

    /**
     * Shows the next frame while playing, at framesPerSecond.
     */
    private final Runnable _playStep = new Runnable() {
        @Override
        public void run() {
            if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING || _frames.isEmpty()) {
                return;
            }
            // Steps from the wanted frame rather than the shown one, so playback keeps time even
            // when decodes are slow. It wraps: with 10 frames, frame 9 steps to 0, and that counts
            // as one loop.
            int frame = (_wantedFrame + 1) % _frames.size();
            showFrame(frame);
            if (frame == 0) {
                _loopsPlayed++;
            }
            // loopCount 0 plays without end.
            if ((frame == _frames.size() - 1 && _overlay.autoPlayStopAtLast)
                    || (frame == 0 && _overlay.loopCount > 0 && _loopsPlayed >= _overlay.loopCount)) {
                _playDelegate.pause();
            } else {
                // Reposts itself for the next step; the play-state listener removes it when play
                // stops.
                _threadUtils.postOnUiThread(this, frameDelay(), true);
            }
        }
    };

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation, BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);

        // The factory hands over no signal factory, executor or bitmap factory, so they are
        // injected here, before any use.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);

        setContentDescription(_overlay.contentDescriptionForAutomation);

        // A missing asset list gives an empty sequence, which playback, swiping and requestDecode
        // all check.
        List<Asset> frames = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        _frames = frames == null ? new ArrayList<Asset>() : new ArrayList<Asset>(frames);
        if (_overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        // The shown frame and the one being decoded.
        final Dimension dimensions = _frames.isEmpty() ? null : _frames.get(0).size;
        // 0 when there are no frames or the first frame has no size.
        _memoryEstimate = dimensions == null ? 0 : 2 * bitmapUtils.getEstimatedBitmapSizeInBytes(dimensions.width, dimensions.height);

        _playDelegate = new ContentPlayDelegate(this);
        _playDelegate.setOnPlayStateChangedListener(new IPlayable.OnPlayStateChangedListener() {
            @Override
            public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState state) {
                // Each start of play resets the loop count and schedules the first step one frame
                // delay later. Any other state cancels the pending step and reports a stop to the
                // tracker.
                if (state == IPlayable.PlayState.PLAYING) {
                    _loopsPlayed = 0;
                    _threadUtils.postOnUiThread(_playStep, frameDelay(), true);
                } else {
                    _threadUtils.removeUiThreadRunnable(_playStep);
                    _tracker.trackStop();
                }
            }
        });

        // Frames are held at NEAR and IN_VIEW only.
        _lifecycle = new OverlayLifecycleDelegate(this, _overlay.autoStart, _overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                enableFrames(true);
                _tracker.trackView();
            }

            @Override
            public void onNear(int page, WindowLocation location) {
                super.onNear(page, location);
                enableFrames(true);
            }

            @Override
            public void onFar(int page, WindowLocation location) {
                super.onFar(page, location);
                enableFrames(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableFrames(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableFrames(false);
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus pauses playback but keeps the frames held.
                _playDelegate.pause();
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Posted to the UI thread, where the step loop runs; the true argument marks the
                // start as automatic for the tracker.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _tracker.trackStart(true);
                        _playDelegate.play();
                    }
                });
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each gesture starts with no leftover swipe distance, and only an overlay in view
                // claims the touch.
                _swipeDistance = 0;
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D direction) {
                // A horizontal swipe steps the frames instead of moving the page.
                if (!_overlay.swipeEnabled || _frames.isEmpty() || Math.abs(direction.x) <= Math.abs(direction.y)) {
                    return null;
                }
                ScrollDescriptor descriptor = new ScrollDescriptor();
                descriptor.consumed = new Vector2D(direction);
                return descriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D distanceX, Vector2D distanceY, ScrollDescriptor descriptor) {
                // Zero on the first scroll of a gesture, so the start is tracked and playback
                // paused there. It is also zero after a step that used up the distance exactly, so
                // this block can run again within the same gesture.
                if (_swipeDistance == 0) {
                    _lifecycle.manuallyStart();
                    _playDelegate.pause();
                    _tracker.trackStart(false);
                }
                // A swipe across the whole overlay turns through every frame once; moving the
                // finger left steps forward.
                final int pixelsPerFrame = Math.max(1, getWidth() / _frames.size());
                _swipeDistance += distanceX.x;
                // The cast truncates toward zero, so a leftover of either sign carries over. With
                // a 400 px view and 8 frames there are 50 px per frame, and a 130 px move gives 2
                // steps and keeps 30 px.
                final int steps = (int) (_swipeDistance / pixelsPerFrame);
                if (steps != 0) {
                    _swipeDistance -= steps * pixelsPerFrame;
                    int frame = _wantedFrame + steps;
                    if (_overlay.circularViewEnabled) {
                        // The double modulo keeps negative values in range: frame -1 with 8 frames
                        // gives ((-1 % 8) + 8) % 8 = 7.
                        frame = ((frame % _frames.size()) + _frames.size()) % _frames.size();
                    } else {
                        // Without circular view the frame stops at the first or last one instead
                        // of wrapping.
                        frame = Math.max(0, Math.min(frame, _frames.size() - 1));
                    }
                    showFrame(frame);
                }
                return new Vector2D(distanceX.x, distanceY.y);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling that ends a swipe must not page the folio either.
                return canScroll(new Vector2D(Math.round(velocityX), Math.round(velocityY))) != null;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Taps act only when tapEnabled is set and the overlay is in view.
                if (!_overlay.tapEnabled || _lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    return false;
                }
                _lifecycle.manuallyStart();
                if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                    _playDelegate.pause();
                } else {
                    _tracker.trackStart(false);
                    _playDelegate.play();
                }
                return true;
            }
        };
    }

    private long frameDelay() {
        // A framesPerSecond of 0 or less means no delay between steps.
        return _overlay.framesPerSecond > 0 ? Math.round(1000 / _overlay.framesPerSecond) : 0;
    }

    private void showFrame(int frame) {
        synchronized (_frameLock) {
            _wantedFrame = frame;
            requestDecode();
        }
    }

    /**
     * Call with _frameLock held. Starts a decode when the wanted frame is not shown yet.
     */
    private void requestDecode() {
        // Skips when frames are off, when a decode is running (that decode will chain to the new
        // frame), when the frame is already shown, or when the index is out of range, as it always
        // is for an empty sequence.
        if (_framesEnabled && !_isDecoding && _wantedFrame != _shownFrame && _wantedFrame < _frames.size()) {
            _isDecoding = true;
            _executor.execute(_decodeRunnable);
        }
    }

    /**
     * Enabling decodes the wanted frame; disabling stops playback and recycles every frame held.
     * Only a change does any work.
     */
    private void enableFrames(boolean isEnabled) {
        if (!isEnabled) {
            // Playback stops on every disable call, before the unchanged-state check, even when
            // frames were already off.
            _playDelegate.pause();
        }
        synchronized (_frameLock) {
            if (_framesEnabled == isEnabled) {
                return;
            }
            _framesEnabled = isEnabled;
            if (isEnabled) {
                requestDecode();
                return;
            }
            // A decode still running holds its own options, out of these fields, and recycles its
            // bitmap itself once it sees frames disabled.
            if (_shownOptions != null && _shownOptions.inBitmap != null) {
                _shownOptions.inBitmap.recycle();
            }
            if (_spareOptions != null && _spareOptions.inBitmap != null) {
                _spareOptions.inBitmap.recycle();
            }
            _shownOptions = null;
            _spareOptions = null;
            _shownFrame = -1;
        }
        // Drops to NONE once the bitmaps are gone; the next finished decode sets it back to FULL.
        _lifecycle.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type event) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof StartOverlayAction) {
                    // Only a start that comes from an enter-view binding is tracked as automatic.
                    _tracker.trackStart(event == OnEventOverlayBinding.Type.ENTERVIEW);
                    _playDelegate.play();
                } else if (action instanceof PauseOverlayAction || action instanceof StopOverlayAction) {
                    _playDelegate.pause();
                } else if (action instanceof ResetOverlayAction) {
                    // Rewinds to the first frame; that frame is decoded only if frames are
                    // currently enabled.
                    _playDelegate.reset();
                    showFrame(0);
                }
                // Called after every action, including types this view ignores, so the binding
                // never waits.
                delegate.done();
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        synchronized (_frameLock) {
            Bitmap bitmap = _shownOptions == null ? null : _shownOptions.inBitmap;
            // Draws nothing until the first frame has been decoded, and scales the bitmap to fill
            // the whole view regardless of aspect ratio.
            if (bitmap != null && !bitmap.isRecycled()) {
                _canvasRect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Counts memory only in the two states where enableFrames keeps bitmaps.
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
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
        // Both listener getters return the same gesture listener object, which keeps the swipe
        // state for the current gesture.
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
