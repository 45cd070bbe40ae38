/*
 * Fullscreen video player for the view model's fullscreen video overlay, kept in step with that
 * shared model. onCreate wires the video view, the controls and three signal handlers. onResume
 * prepares the video, onReady then seeks to the stored position and may start playback, and
 * onPause saves the position and playing state and unprepares. When the activity finishes, the
 * final state is dispatched to the model in onDestroy. Play, pause, start and stop events go to
 * the overlay's tracker along the way.
 */
package com.ixvevo.android.discover.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.analytics.overlays.VideoOverlayTracker;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.VideoOverlay;
import com.ixvevo.android.discover.folioview.model.ContentViewModel;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.model.VideoOverlayViewModel;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.DpsActivity;

import javax.inject.Inject;

public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener,
        CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener
{
    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;

	@Inject
    FolioViewModel _folioViewModel;
	
	@Inject 
	DeviceUtils _deviceUtils;
	
	/**
	 * Read once in the constructor and used by adjustVideoControlsPositionInImmersiveMode to
	 * decide whether the controls are moved.
	 */
	private final boolean _immersiveModeEnabled;

    private CustomVideoView _videoView = null;
    private FullscreenCustomVideoControls _videoControls = null;
    /**
     * Lets a non-in-context overlay start playing by itself on the first onReady only, not after
     * each later resume.
     */
    private boolean _isFirstTimeBeingReady = true;
    /**
     * Set in onResume and cleared in onReady when playback starts by itself; while true, the next
     * play tap also records start events.
     */
    private boolean _needsAnalyticsStartEvent = false;

    public FullscreenVideoActivity()
    {
        // Injection must come before the next line, because _deviceUtils is null until the
        // application graph fills it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the view model, needs to contain the overlay to display
        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        // The activity cannot show anything without the overlay, so it fails at once rather than
        // later on a null model.
        if(_videoViewModel == null)
            throw new IllegalStateException("View model did not contain the video overlay");

        _tracker = _videoViewModel.getTracker();
        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        // pull overlay from view model
        VideoOverlay videoOverlay = _videoViewModel.model;
        setContentView(R.layout.activity_fullscreenvideo);

        _videoView = (CustomVideoView) findViewById(R.id.fullscreen_video_view);
        _videoView.setDataUri(videoOverlay.uri);

        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);

        _videoView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Overlays that disallow pausing never show the controls on a tap.
                if(_videoViewModel.model.allowPause)
                    toggleControlVisibility();
            }});

        _videoControls = (FullscreenCustomVideoControls)findViewById(R.id.fullscreen_video_controls);
        _videoControls.setCustomVideoView(_videoView);
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // A seek time equal to the finished seek time recorded by onFinishedPlaying means the
        // video was left at its end, so the model is reset before onReady reads the seek time.
        if(_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime())
            _videoViewModel.reset();
    }

    /**
     * The controls are in the YES fullscreen state, so their fullscreen button leaves fullscreen
     * by finishing.
     */
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void parameter)
        {
            finish();
        }
    };

    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
    {
        @Override
        public void onDispatch(Object sender)
        {
            // Changes sent with this activity's own video view as sender are echoes of its own
            // updates and are ignored; only a change from elsewhere that stops playback closes the
            // player.
            if(sender == _videoView)
                return;

            if(!_videoViewModel.isPlaying())
            {
                _videoView.close();
                finish();
            }
        }
    };

    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>()
    {
        @Override
        public void onDispatch(IPlayable.PlayState playState)
        {
            if (playState == IPlayable.PlayState.PLAYING)
            {
                // After a resume with no automatic start, the first play tap records the start
                // events before the resume event. For example, background the app, return, and tap
                // play: trackStart, trackVideoStart and then trackVideoResume are sent.
                if(_needsAnalyticsStartEvent)
                {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();
            }
            else if (playState == IPlayable.PlayState.PAUSED)
            {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            }
            else
            {
                // Only PLAYING and PAUSED are accepted from the controls.
                throw new IllegalArgumentException("Unexpected play state: " + playState);
            }
        }
    };

    @Override
    public void onReady()
    {
        // Also run here, not only on configuration change, so the controls are placed once the
        // video is ready.
        adjustVideoControlsPositionInImmersiveMode();
        int seekTime = _videoViewModel.getSeekTime();

        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // Playback starts if the model says it was playing, or if this is the first readiness of
        // an overlay that does not play in context. An in-context video that was paused therefore
        // stays paused until the user taps play.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady))
        {
            // Start or resume is tracked right here, so the play handler must not send start
            // events again.
            _needsAnalyticsStartEvent = false;
            if(!_videoViewModel.model.playInContext){
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            }
            else{
                _tracker.trackVideoResume(_videoView.getProgress());
            }
            _videoView.play();
        }
        _isFirstTimeBeingReady = false;
    }

    @Override public void onConfigurationChanged(Configuration config){
        super.onConfigurationChanged(config);
        adjustVideoControlsPositionInImmersiveMode();
    }

    @Override
    public void onFinishedPlaying()
    {
        // Records where playback ended, which onCreate later compares against the seek time to
        // decide on a reset.
        _tracker.trackVideoStop(_videoView.getProgress());
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Progress is only read from a prepared view. The model is updated with DispatchChange.NO,
        // so no listener hears these intermediate values.
        if (_videoView.isPrepared())
        {
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
            // Going to the background stores "not playing", so no automatic restart happens on
            // return. On rotation or finish the real state is kept, so the recreated activity
            // resumes playing and the model gets the true final state.
            if (!isChangingConfigurations() && !isFinishing())
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            else
                _videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING, _videoView,
                        ContentViewModel.DispatchChange.NO);
        }

        if(_videoView.getState() == CustomVideoView.State.PLAYING)
        {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }

        // Releases the player on every pause; onResume prepares it again, and onReady follows.
        _videoView.unprepare();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _needsAnalyticsStartEvent = true;
        _videoView.prepare();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // If the activity is finishing, dispatch the final state to the view model
        if(isFinishing())
        {
            // Re-applies the values onPause stored without dispatch, now with DispatchChange.YES,
            // so listeners of the model receive the final state once.
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES);
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);
            if(!_videoViewModel.model.playInContext){
                _tracker.trackVideoStop(_videoView.getProgress());
            }
        }

        // Unregistered so the model's signal no longer calls into this destroyed activity.
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _videoView.close();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A view model is used to keep track of the overlay, so when a new intent is
        // sent in, we need to recreate the activity
        recreate();
    }

    /** {@inheritDoc} */
    @Override
    public void onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);
        // An error is treated like reaching the end: stop is tracked, the position is recorded,
        // the model is reset and the activity closes.
        onFinishedPlaying();
    }

    /** {@inheritDoc} */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Touches go to the views first, so the timer handling below never blocks them.
        boolean dispatchTouchEvent = super.dispatchTouchEvent(event);

        // While the controls are visible, inhibit the auto-hide timer
        // during a touch and restart it afterwards
        if (_videoControls.getVisibility() == View.VISIBLE)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                _videoControls.setHideTimerEnabled(false);
            else if (event.getAction() == MotionEvent.ACTION_UP)
                _videoControls.setHideTimerEnabled(true);
        }

        return dispatchTouchEvent;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a move to the background counts as a stop here. Rotation keeps playing, and a
        // finish is tracked in onDestroy.
        if(!isChangingConfigurations() && !isFinishing()){
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    private void toggleControlVisibility()
    {
        // Every tap that may show or hide the controls is reported through trackStart(false).
        _tracker.trackStart(false);

        if (_videoControls.getVisibility() == View.VISIBLE)
        {
            // The hide timer is stopped before hiding and started only after showing, so it runs
            // only while the controls are visible.
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        }
        else
        {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }
    }
    
    /**
     * The lint suppression covers getRealSize below.
     */
    @SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode()
    {
    	if(!_immersiveModeEnabled) 
    		return;
    	
    	Point screenSize = new Point();
    	// getRealSize includes the system bars, so the controls are placed against the full
    	// physical height.
    	getWindowManager().getDefaultDisplay().getRealSize(screenSize);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                _videoControls.getHeight());
        
        // For example, a real height of 1920, controls 120 high and a navigation bar of 144 give a
        // top margin of 1920 - 120 - 144 = 1656. That places the controls just above the soft
        // navigation bar.
        params.topMargin = screenSize.y - _videoControls.getHeight() - _deviceUtils.getSoftNavigationBarHeight();
        _videoControls.setLayoutParams(params);
    }
}
