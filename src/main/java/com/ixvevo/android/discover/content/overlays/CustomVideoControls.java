/*
 * An overlay that drives a CustomVideoView. Its play/pause and fullscreen buttons dispatch signals
 * for outside listeners to act on, while its seek bar seeks the video directly. setCustomVideoView
 * registers this view for ready, progress and play-state callbacks, which keep the seek bar and
 * the play icon in sync with the video. Each user interaction restarts a timer that hides the
 * controls after four seconds.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener {
	public static enum FullscreenState {
		YES, NO
	}

	@Inject
	SignalFactory _signalFactory;

	private final ImageButton _fullscreenButton;
	private final ImageButton _togglePlayButton;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SeekBar _seekBar;
	/**
	 * Uses INVISIBLE rather than GONE, so the overlay keeps its layout space while hidden.
	 */
	private Runnable _hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			CustomVideoControls.this.setVisibility(View.INVISIBLE);
		}
	};
	protected CustomVideoView _videoView;
	/**
	 * Set only when a drag starts on a playing video, so that the end of the drag resumes playback
	 * only in that case.
	 */
	private boolean _wasPlaying;
	/**
	 * Reapplied in onReady after the max is set from the duration. For example,
	 * setSeekBarProgress(30000) before ready is clamped to the default max of 100, and onReady
	 * then restores 30000.
	 */
	private int _seekToWhenReady = 0;

	public CustomVideoControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		MainApplication application = (MainApplication) context.getApplicationContext();
		// Injection has to come before createSignal below, which uses the injected factory.
		application.getApplicationGraph().inject(this);

		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		// Setup layout.
		inflate(getContext(), R.layout.fragment_custom_video_controls, this);

		_togglePlayButton = (ImageButton) findViewById(R.id.toggle_play);
		_togglePlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button only requests a change: it dispatches PAUSED while the video is
				// playing and PLAYING otherwise.
				if (_videoView != null) {
					if (_videoView.isPlaying()) {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
					} else {
						_togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
					}
					CustomVideoControls.this.setHideTimerEnabled(true);
				}
			}
		});

		_fullscreenButton = (ImageButton) findViewById(R.id.fullscreen);
		_fullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_fullscreenClickedSignal.dispatch(null);
				CustomVideoControls.this.setHideTimerEnabled(true);
			}
		});

		_seekBar = (SeekBar) findViewById(R.id.seekbar);
		_seekBar.setOnSeekBarChangeListener(this);
	}

	public void setCustomVideoView(CustomVideoView videoView) {
		// Unregisters from the previous view so it no longer updates this seek bar. A null
		// argument throws at the add calls below.
		if (_videoView != null) {
			_videoView.removeOnReadyListener(this);
			_videoView.removeOnProgressListener(this);
			_videoView.removeOnPlayStateChangeListener(this);
		}
		_videoView = videoView;
		_videoView.addOnReadyListener(this);
		_videoView.addOnProgressListener(this);
		_videoView.addOnPlayStateChangeListener(this);
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}

	public void setSeekBarProgress(int progress) {
		_seekToWhenReady = progress;
		_seekBar.setProgress(progress);
	}

	/**
	 * Does nothing while the overlay is not visible. Enabling removes any pending hide first, so
	 * the four-second delay restarts instead of stacking.
	 */
	public void setHideTimerEnabled(boolean enabled) {
		if (getVisibility() == View.VISIBLE) {
			if (enabled) {
				removeCallbacks(_hideControlsRunnable);
				postDelayed(_hideControlsRunnable, 4000);
			} else {
				removeCallbacks(_hideControlsRunnable);
			}
		}
	}

	/**
	 * Each of YES and NO selects its own drawable.
	 */
	void setFullscreenState(FullscreenState state) {
		if (state == null) {
			throw new IllegalArgumentException("State must be non-null!");
		} else {
			if (state == FullscreenState.YES) {
				_fullscreenButton.setImageDrawable(getResources().getDrawable(2130837525));
			} else {
				_fullscreenButton.setImageDrawable(getResources().getDrawable(2130837526));
			}
		}
	}

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
	{ return _togglePlayClickedSignal; }

	Signal<Void> getFullscreenClickedSignal()
	{ return _fullscreenClickedSignal; }

	@Override
	public void onReady() {
		if (_videoView != null) {
			// Using the duration as max puts seek bar values in the same units that seekTo and
			// onProgress use.
			_seekBar.setMax(_videoView.getDuration());
			_seekBar.setProgress(_seekToWhenReady);
		}
	}

	@Override
	public void onProgress(int progress) {
		_seekBar.setProgress(progress);
	}

	@Override
	public void onPlayStateChange(Playing play) {
		Resources res = getResources();
		// Any value other than YES shows the play icon.
		if (play == Playing.YES) {
			_togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_videopause));
		} else {
			_togglePlayButton.setImageDrawable(res.getDrawable(R.drawable.ic_videoplay));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (_videoView != null) {
			// Progress set by code in onProgress and onReady is ignored here, so only user drags
			// seek the video.
			if (fromUser) {
				_videoView.seekTo(_seekBar.getProgress(), true);
				CustomVideoControls.this.setHideTimerEnabled(true);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			// Only PLAYING counts as playing; the video is paused while dragging in every case.
			if (_videoView.getState() == CustomVideoView.State.PLAYING) {
				_wasPlaying = true;
			}
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (_videoView != null) {
			if (_wasPlaying) {
				_videoView.play();
				// Reset here because the flag is only ever set to true when a drag starts.
				_wasPlaying = false;
			}
		}
	}
}
