/*
 * A framed video overlay inside an article, which either plays in place through CustomVideoView
 * and CustomVideoControls or hands playback to FullscreenVideoActivity. Play, pause, release and
 * reset requests pass through _playDelegate, whose overrides update the base delegate and then
 * post this view's private methods of the same names to the UI thread. _lifecycleDelegate
 * prepares, auto-starts and unloads the overlay as it nears, enters or leaves view. The
 * VideoOverlayViewModel is shared state: seek time and the playing flag are written with the video
 * view as their source, so the handlers here skip changes this overlay made. A Start overlay
 * action is completed when playback finishes and cancelled on error, reset or a new play.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.analytics.overlays.VideoOverlayTracker;
import com.ixvevo.android.discover.content.IPlayableContent;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.delegates.ContentPlayDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.content.overlays.binding.IOverlayActionTarget;
import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.PauseOverlayAction;
import com.ixvevo.android.discover.foliomodel.StartOverlayAction;
import com.ixvevo.android.discover.foliomodel.StopOverlayAction;
import com.ixvevo.android.discover.foliomodel.VideoOverlay;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;
import com.ixvevo.android.discover.folioview.gesture.HasOnDoubleTapListener;
import com.ixvevo.android.discover.folioview.gesture.HasOnGestureListener;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;
import com.ixvevo.android.discover.folioview.model.ContentViewModel;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.model.VideoOverlayViewModel;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * The view implements the CustomVideoView callbacks itself, so the video view notifies this object
 * directly, and it exposes one gesture listener through both gesture interfaces.
 */
public class VideoOverlayView extends FrameLayout implements ITrackableOverlay,
        IPlayableContent, CustomVideoView.OnErrorListener,
        CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener,
        CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget,
        HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * The application graph fills these fields during construction, so any use of them, such as
     * passing the executor to the lifecycle delegate, has to come after that injection.
     */
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewModel _folioViewModel;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;
    private final Article _article;
    private final VideoOverlayViewModel _videoViewModel;
    private final Orientation _orientation;
    private final VideoOverlayTracker _tracker;
    /**
     * Stays null unless initView gets bounds and playInContext is set; the code that uses it sits
     * behind a playInContext check or in a callback registered only in that case.
     */
    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;
    private View _videoContainer = null;
    private final ContentPlayDelegate _playDelegate;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Keeps the seek and playing handlers from being added twice, since prepare runs from both
     * onNear and onInView.
     */
    private boolean _listeningToViewModel = false;
    /**
     * The delegate of a Start action waiting for completion; it gets done when playback finishes,
     * and cancel on error, reset, a new play or a replacing Start action.
     */
    private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
    /**
     * Set by play and cleared by reset. onReady uses it to avoid jumping back to the model's seek
     * time, and the tap handler uses it to choose between toggling and starting.
     */
    private boolean _hasPlayedSinceLastReset = false;
    /**
     * True only while launchFullScreenActivity runs, so a release made during that call skips the
     * video-stop event.
     */
    private boolean _launchingFullScreen = false;

    public VideoOverlayView(Context context, Article article,
            VideoOverlayViewModel videoViewModel,
            Orientation orientation,
            OverlayBindingActionService bindingActionService,
            ActivityLifecycleService lifecycleService,
            SignalFactory signalFactory) {
        super(context);
        _article = article;
        _videoViewModel = videoViewModel;
        _orientation = orientation;


        // Injection has to come before the delegates below: the lifecycle delegate receives
        // _executor, and the play delegate's overrides use _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _tracker = _videoViewModel.getTracker();

        initView();

        if (_videoViewModel.model.contentDescriptionForAutomation != null) {
            setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
        }

        // Each override first lets the base delegate update its state and then schedules the
        // matching private method on the UI thread; except for release, the private method is
        // scheduled only when the base call returns true.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                // With playInContext, a play that the base delegate refuses is dropped. Without
                // playInContext, the play is scheduled anyway, so the fullscreen activity can
                // launch again even when the base call returns false.
                if (!super.play() && _videoViewModel.model.playInContext) {
                    return false;
                }

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Qualified with VideoOverlayView.this because an unqualified play() would
                        // call this delegate's own play and recurse.
                        VideoOverlayView.this.play();
                    }
                });
                return true;
            }

            @Override
            public boolean pause() {
                if (!super.pause()) {
                    return false;
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.pause();
                    }
                });
                return true;
            }

            @Override
            public void release() {
                // Release always forwards to the view, whatever the base delegate did.
                super.release();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.release();
                    }
                });
            }

            @Override
            public boolean reset() {
                if (!super.reset()) {
                    return false;
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VideoOverlayView.this.reset();
                    }
                });
                return true;
            }

            @Override
            public boolean changeVolume(float volume) {
                if (!super.changeVolume(volume)) {
                    return false;
                }
                return true;
            }
        };

        // The model's autoStart and autoStartDelay go to the base delegate together with the
        // injected executor.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingActionService, _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _executor, lifecycleService, signalFactory) {
            @Override
            public void onNear(int viewIndex, WindowLocation windowLocation) {
                super.onNear(viewIndex, windowLocation);
                // prepare does nothing on a second call, so running it from both onNear and
                // onInView is harmless.
                VideoOverlayView.this.prepare();
            }

            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                VideoOverlayView.this.prepare();
            }

            @Override
            public void onAutoStart() {
                // Tracks an automatic start, then goes through the play delegate, so the UI-thread
                // hop and the IN_VIEW check in play() still apply.
                _tracker.trackStart(true);
                VideoOverlayView.this.getPlayDelegate().play();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                VideoOverlayView.this.unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                _playDelegate.reset();
                VideoOverlayView.this.unload();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object visibilityBlocker) {
                // While the delegate reports PLAYING, visibility blockers are refused and the base
                // delegate is never asked.
                if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
                    return false;
                }
                return super.addVisibilityBlocker(visibilityBlocker);
            }
        };

        // Resumes when the shared model already reports playing; the posted play() still returns
        // early unless the lifecycle state is IN_VIEW.
        if (_videoViewModel.isPlaying()) {
            _playDelegate.play();
        }
    }

    private void initView() {
        Rect bounds;
        // Any orientation other than PORTRAIT uses the landscape bounds.
        if (_orientation == Orientation.PORTRAIT) {
            bounds = _videoViewModel.model.portraitBounds;
        } else {
            bounds = _videoViewModel.model.landscapeBounds;
        }
        // With no bounds for this orientation the layout is never inflated, so _videoControls,
        // _videoContainer and _videoView stay null.
        if (bounds == null) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
            return;
        }

        // The frame takes the authored bounds' size; a rect from (0,0) to (640,360) gives a 640 by
        // 360 frame, and the same size is passed to the video view.
        LayoutParams params = new LayoutParams(bounds.width(), bounds.height());

        setLayoutParams(params);

        // Inflate the child layout
        inflate(getContext(), R.layout.overlay_video, this);

        _videoControls = (CustomVideoControls) this.findViewById(R.id.video_overlay_controls);

        // Only in-context playback wires up the video view and the control signals. Otherwise the
        // controls are found but never connected, and play() opens the fullscreen activity
        // instead.
        if (_videoViewModel.model.playInContext) {

            this._videoView = (CustomVideoView) this.findViewById(R.id.video_view);
            _videoView.setDataUri(_videoViewModel.model.uri);
            _videoView.addOnFinishedListener(this);
            _videoView.addOnReadyListener(this);
            _videoView.addOnErrorListener(this);
            _videoView.addOnPlayStateChangeListener(this);
            _videoView.setSize(new Dimension(bounds.width(), bounds.height()));

            _videoControls.setCustomVideoView(_videoView);
            _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
            _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);
            // When the video view starts creating its media player, this overlay makes itself the
            // playback manager's focus content.
            _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
        }

        _videoContainer = this.findViewById(R.id.video_container);

        // The container is shown by playVideo and hidden again by reset.
        _videoContainer.setVisibility(View.INVISIBLE);

        _videoControls.setVisibility(View.INVISIBLE);

    }

    /**
     * Receives the state the controls want to move to. Playing rewinds first when the position
     * equals the recorded finished time, so pressing play after completion starts again from zero;
     * any state other than PLAYING or PAUSED throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState value) {
            if (value == IPlayable.PlayState.PLAYING) {
                // Seek to the start of the video if it has already finished playing.
                if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
                   _videoView.seekTo(0, true);
                }
                _playDelegate.play();
            } else if (value == IPlayable.PlayState.PAUSED) {
                _playDelegate.pause();
            } else {
                throw new IllegalArgumentException("Unexpected play state: " + value);
            }
        }
    };

    private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            launchFullScreenActivity();
        }
    };

    private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView value) {
            _mediaManager.setFocusContent(VideoOverlayView.this);
        }
    };

    /**
     * Starts listening to the seek time and playing changes of the view model.
     */
    private void prepare() {
        // Does nothing for overlays that do not play in context, because they have no video view
        // to keep in sync.
        if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
            _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
            _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
            _listeningToViewModel = true;
        }
    }

    /**
     * Closes the video and stops listening to the view model.
     */
    public void unload() {
        // The video is closed even when the handlers are not attached; the flag only decides
        // whether they are removed.
        if (_videoViewModel.model.playInContext) {
            _videoView.close();
            if (_listeningToViewModel) {
                _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
                _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _listeningToViewModel = false;
            }
        }
    }

    /**
     * Skips changes whose source is this overlay's own video view, so its own seeks do not loop
     * back. When another source sets the seek time to the finished time and the overlay hides when
     * finished, the overlay resets instead of seeking.
     */
    private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView value) {
            if (value != _videoView) {
                //Check to see if we should pause the video after setting progress within the view model.
                if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()
                        && _videoViewModel.model.hideWhenFinishedPlaying) {
                    _playDelegate.reset();
                    return;
                }
                int progress = _videoViewModel.getSeekTime();
                _videoView.seekTo(progress, true);
                _videoControls.setSeekBarProgress(progress);
            }
        }
    };

    /**
     * Uses the same source filter, then pauses or plays through the delegate to follow the model's
     * playing flag.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object value) {
            if (value != _videoView) {
                if (!_videoViewModel.isPlaying() || !_videoViewModel.model.playInContext) {
                    _playDelegate.pause();
                } else {
                    _playDelegate.play();
                }
            }
        }
    };

    @Override
    public View getView() {
        return this;
    }

    /**
     * Turns down every layer change, returning false without changing the layer type.
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        return 0;
    }

    private void play() {
       // A request that arrives before the overlay is IN_VIEW is dropped, not queued, and only a
       // later play call can start playback.
       if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
           return;
       }

       // Tracked as a non-automatic start, so an auto start records both trackStart(true) from
       // onAutoStart and this event.
       _tracker.trackStart(false);

       // A new play replaces any pending Start action, which is cancelled; executeAction stores
       // its own delegate only after this method has run.
       if (_currentExecutionDelegate != null) {
           _currentExecutionDelegate.cancel();
           _currentExecutionDelegate = null;
       }

       _hasPlayedSinceLastReset = true;
       _lifecycleDelegate.manuallyStart();

       if (_videoViewModel.model.playInContext) {
           playVideo();
       } else {
           launchFullScreenActivity();
       }
    }

    private void launchFullScreenActivity() {
        // resumePlaying tells fullscreen whether to keep playing. It takes the model's flag by
        // default, the live player state once the player is prepared, and always true when there
        // is no in-context player.
        boolean resumePlaying = _videoViewModel.isPlaying();

        if (_videoViewModel.model.playInContext) {
            if (_videoView.isPrepared()) {
                resumePlaying = _videoView.getState() == CustomVideoView.State.PLAYING;
            }
            // The in-context player is paused before the handoff.
            _videoView.pause();
        } else {
            resumePlaying = true;
        }

        _launchingFullScreen = true;
        // _launchingFullScreen is already set here, so a release reached during this call skips
        // the stop event.
        _mediaManager.setFocusContent(null);

        // DispatchChange.NO writes the shared model without dispatching, so these changes trigger
        // none of the handlers; the position is taken from the seek bar.
        _videoViewModel.setPlaying(resumePlaying, _videoView, ContentViewModel.DispatchChange.NO);
        _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        _folioViewModel.setFullscreenVideoOverlay(_videoViewModel);

        Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
        // An existing FullscreenVideoActivity in the task is brought to the front instead of a new
        // one being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);

        // Cleared as soon as startActivity returns, so the flag covers only work done
        // synchronously inside this method.
        _launchingFullScreen = false;
    }

    private void playVideo() {
        // Only show the video when it's happening
        _videoContainer.setVisibility(View.VISIBLE);

        // The start is tracked here only when the player is already past UNPREPARED; otherwise
        // onReady tracks it once the player is ready and playing.
        if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
            _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
        }

        _videoView.play();
    }

    private void pause() {
        if (_videoViewModel.model.playInContext) {
            _videoView.pause();
        }
        // YES dispatches the change, but because _videoView is the source, this overlay's own
        // playing handler skips it.
        _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.YES);
    }

    private void release() {
        if (_videoViewModel.model.playInContext) {
            // Don't track video stop if the video hasn't started
            if (_videoView.getState() != CustomVideoView.State.UNPREPARED && !_launchingFullScreen) {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
            _videoView.unprepare();
        }
    }

    private void reset() {
        // A reset cancels a pending Start action, so it is never reported as done.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }
        _hasPlayedSinceLastReset = false;

        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
            _videoView.pause();
            _videoView.seekTo(0, false);
            _videoControls.setVisibility(View.INVISIBLE);
            _videoContainer.setVisibility(View.INVISIBLE);
        }

        // The model reset runs in both modes, after the in-context view has been rewound and
        // hidden.
        _videoViewModel.reset();
    }

    @Override
    public void onFinishedPlaying() {
        if (_videoViewModel.model.playInContext) {
            _tracker.trackVideoStop(_videoView.getProgress());
        }
        // Storing the end position as the finished time is how the toggle and seek handlers
        // recognise a finished video: if playback ends at position 30000, a later seek time of
        // 30000 counts as finished.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

        // A pending Start action counts as done only once playback finishes, so before the reset
        // below. Errors, reset and play cancel it instead.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.done();
            _currentExecutionDelegate = null;
        }

        // Overlays that hide when finished are reset, which rewinds and hides the player; the
        // others stay paused at the end position.
        if (_videoViewModel.model.hideWhenFinishedPlaying) {
            _playDelegate.reset();
        } else {
            _playDelegate.pause();
        }
    }

    @Override
    public VideoOverlay getData() {
        return _videoViewModel.model;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public void onReady() {

        // Reaching READY counts as a video start only if the player is already playing at that
        // moment.
        if (_videoViewModel.model.playInContext && _videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
            _tracker.trackVideoStart(_videoView.getDuration() , _videoView.getProgress());
        }
        // Seek to the offset position when ready. However if the user has played the video we do not wish
        // to go to the initial offset since it may interrupt his playback.
        if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
            _videoView.seekTo(_videoViewModel.getSeekTime(), true);
        }
    }

    @Override
    public void executeAction(OverlayAction action,
                              final IOverlayActionTarget.ExecutionDelegate executionDelegate,
                              final OnEventOverlayBinding.Type gestureType) {

        // A Start action is ignored while an in-context video is already playing, and its delegate
        // is then neither completed nor cancelled.
        if (action instanceof StartOverlayAction) {
            if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
                if (_currentExecutionDelegate != null) {
                    _currentExecutionDelegate.cancel();
                    _currentExecutionDelegate = null;
                }
                // post defers the delegate call to this view's message queue. The new delegate is
                // stored after play(), which cancels any pending one.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _playDelegate.play();
                        _currentExecutionDelegate = executionDelegate;
                    }
                });
            }
        } else if (action instanceof PauseOverlayAction) {
            // Pause and Stop report done at once, before the posted work runs; only Start waits
            // for playback to end, and other action types are not handled here.
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.pause();
                }
            });
            executionDelegate.done();
        } else if (action instanceof StopOverlayAction) {
            post(new Runnable() {
                @Override
                public void run() {
                    _playDelegate.reset();
                }
            });
            executionDelegate.done();
        }
    }

    /**
     * onDown stops the controls' auto-hide timer while a finger is down and onUp turns it back on;
     * onDown consumes the event and onUp does not.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(false);
            }
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            if (_videoControls.getVisibility() == View.VISIBLE) {
                _videoControls.setHideTimerEnabled(true);
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // When pausing is not allowed, an in-context auto-start video ignores taps entirely;
            // any other combination only logs a warning and carries on.
            if (!_videoViewModel.model.allowPause) {
                if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
                    return false;
                }
                DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
            }

            //This is currently ignoring the autoStart property
            if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {

                if (!_videoViewModel.model.allowPause
                        && !(_videoViewModel.model.playInContext && _videoViewModel.model.autoStart)) {
                    DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
                }

                // With controls shown by default, a tap toggles the controls instead of pausing,
                // and restarts the hide timer whenever they appear.
                if (_videoViewModel.model.showControlsByDefault) {

                    _tracker.trackStart(false);
                    int visibility = (_videoControls.getVisibility() == VISIBLE) ? INVISIBLE : VISIBLE;
                    _videoControls.setVisibility(visibility);

                    if (_videoControls.getVisibility() == View.VISIBLE) {
                        _videoControls.setHideTimerEnabled(true);
                    }
                    return true;

                } else {

                    // Without default controls, a tap toggles between play and pause based on the
                    // player's live state.
                    if (_videoView.getState() == CustomVideoView.State.PLAYING) {
                        _playDelegate.pause();
                    } else {
                        _playDelegate.play();
                    }
                }

            } else {
                // Before the first play since the last reset, or for fullscreen-only overlays, a
                // tap starts playback.
                _playDelegate.play();
            }
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel.model.id);

        // An error cancels a pending Start action instead of completing it.
        if (_currentExecutionDelegate != null) {
            _currentExecutionDelegate.cancel();
            _currentExecutionDelegate = null;
        }

        // Unloading and rewinding happen only when the delegate accepts the pause; if it refuses,
        // the player is left as it is.
        if (_playDelegate.pause()) {
            unload();
            _videoView.seekTo(0, false);
        }
    }

    @Override
    public OverlayLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing) {
        // Play-state changes from the player are copied into the delegate so its state matches the
        // player, then tracked as a pause or a resume.
        if (_videoViewModel.model.playInContext) {
            if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
                _playDelegate.pause();
                _tracker.trackVideoPause(_videoView.getProgress());
            } else {
                _playDelegate.play();
                _tracker.trackVideoResume(_videoView.getProgress());
            }
        }
    }

    @Override
    public void onWindowSystemUiVisibilityChanged(int visibility) {
        // On Jelly Bean a playing video may freeze in place. When the fullscreen flag gets set,
        // invalidate the video view after a short delay so that the video becomes unfrozen.

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
                && _videoView != null
                && _videoView.isPlaying()
                && ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)) {
            // The delay is 400 milliseconds, and the check runs only on API level 16, the Jelly
            // Bean level named above.
            postDelayed(new Runnable() {
                public void run() {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
                    _videoView.invalidate();
                }
            }, 400);
        }
    }
}
