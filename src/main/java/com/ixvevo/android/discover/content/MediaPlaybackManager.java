/*
 * Keeps one foreground playable (the content in focus) and one background audio playable, so that
 * setting one pauses and releases the other. Both setFocusContent and setBackgroundAudioPlayable
 * go through stopPlayables. The background path also attaches a play-state listener and publishes
 * its title, subtext and duration to a RemoteControlClient obtained from MediaUtils. As a
 * BroadcastReceiver, it pauses audio on ACTION_AUDIO_BECOMING_NOISY and turns media button
 * releases into background audio service commands. ActivityLifecycleService's paused signal makes
 * it pause and release the foreground when a FolioActivity pauses.
 */
package com.ixvevo.android.discover.content;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.content.overlays.AudioPlayable;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.AudioOverlay;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Controls playing audio at the article and folio level. 
 *
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {
	// Content ////////////////////////////////////////////////////////////////////
	private static AudioPlayable _backgroundAudioPlayable = null;
	/**
	 * The in-focus playable. It is cleared when it is stopped as foreground, on
	 * onFocusArticleChanged, or when its FolioActivity finishes.
	 */
	private IPlayableContent _foregroundPlayable = null;
	
	/**
	 * Created in setBackgroundAudioPlayable while background audio is set, and unregistered there
	 * once the background audio is cleared.
	 */
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;
	
	@Inject
	ActivityLifecycleService _activityLifecycleService;
	@Inject
	MediaUtils _mediaUtils;
	
	@Inject
	public MediaPlaybackManager()
	{
		// Only inject if the app is present, otherwise skip
		if (MainApplication.getApplication() != null) {
			// Injection happens here so _activityLifecycleService exists for the registration
			// below. _activityPausedHandler is a field initializer, so it already exists at this
			// point. Without the application, both fields stay null and no handler is added.
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
		if (_activityLifecycleService != null 
				&& _activityLifecycleService.getActivityPausedSignal() != null) {
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		}
	}
	
	/**
	 * Adjust the playing content based upon the new content in focus.
	 * 
	 * @param playableContent - can be null
	 */
	public void setFocusContent(IPlayableContent playableContent) {
		// The identity check means re-focusing the same content leaves playback untouched.
		// Otherwise the old foreground is paused, released and cleared. Background audio is
		// stopped only when the new content is non-null, so passing null keeps background audio
		// playing.
		if (_foregroundPlayable != playableContent) {
			stopPlayables(playableContent != null, true);
			_foregroundPlayable = playableContent;
		}
	}
	
	/**
	 * Set the audio that we want to put in the background 
	 * 
	 * @param backgroundAudioPlayable can be null
	 */
	public void setBackgroundAudioPlayable(AudioPlayable backgroundAudioPlayable) {
		// A different background playable stops the old background audio. It stops the foreground
		// only when the new value is non-null, so clearing to null leaves foreground playback
		// alone.
		if (_backgroundAudioPlayable != backgroundAudioPlayable) {
			stopPlayables(true, backgroundAudioPlayable != null);
			
			if (_backgroundAudioPlayable != null) {
				// Detaches the listener so later state changes of the outgoing playable no longer
				// reach this manager.
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			}
			_backgroundAudioPlayable = backgroundAudioPlayable;
			if (_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				// Fires the listener once with the current state, so the notification service is
				// updated at once rather than on the next state change.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}

		}
		// This runs even when the same playable is passed again, which re-registers the client and
		// re-sends the metadata.
		if (_backgroundAudioPlayable != null) {
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient( this);
			String audioTitle = _backgroundAudioPlayable.getDisplaySubtext();
			RemoteControlClient.MetadataEditor metaData = _backgroundAudioRemoteControlClient.editMetadata(true);
			metaData
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
				.putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, audioTitle)
				.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, audioTitle)
				.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, audioTitle)
				.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());
			metaData.apply();
			// Reported as playing unconditionally; later state changes update it through the
			// listener.
			_backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
		else if (_backgroundAudioRemoteControlClient != null) {
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}
	/**
	 * Ignores events from any playable other than the current background one, so a replaced
	 * playable's late events do nothing. Each accepted event refreshes the background audio
	 * notification and maps PLAYING to PLAYSTATE_PLAYING and any other state to PLAYSTATE_PAUSED.
	 */
	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
		@Override
		public void onPlayStateChange(final IPlayableContent content, IPlayable.PlayState playState) {
			if (_backgroundAudioPlayable == content) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
				if (_backgroundAudioRemoteControlClient != null) {
					_backgroundAudioRemoteControlClient.setPlaybackState(
							playState == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		}
	};
	
	/**
	 * Pauses, then releases, each selected playable. Only the foreground reference is cleared
	 * here; the background reference stays set for the caller to keep or replace.
	 */
	private void stopPlayables(boolean isBackgroundStopping, boolean isForegroundStopping) {
		// Only pause background audio if a different audio source is being set
		if (_backgroundAudioPlayable != null && isBackgroundStopping) {
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		// Take over the in view audio response
		if (_foregroundPlayable != null && isForegroundStopping) {
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}
	
	public IPlayableContent getFocusContent() {
		return _foregroundPlayable;
	}
	
	public AudioPlayable getBackgroundAudioPlayable() {
		return _backgroundAudioPlayable;
	}
	
	/**
	 * Uses reset rather than pause before releasing, then drops the foreground, so the next
	 * non-null setFocusContent counts as a change.
	 */
	public void onFocusArticleChanged() {
		if (_foregroundPlayable != null) {
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // When there is a change to the audio output, pause any playing audio
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
        	// Only foreground content that is an AudioPlayable is paused on noisy output; other
        	// foreground playables are left as they are.
        	if (_foregroundPlayable instanceof AudioPlayable) {
        		IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
        		AudioOverlay audioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
        		
        		DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", 
        				audioOverlay.id);
        		playDelegate.pause();
        	}
        	if (_backgroundAudioPlayable != null) {
        		DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", 
        				_backgroundAudioPlayable.getAudioOverlay().id);
        		_backgroundAudioPlayable.getPlayDelegate().pause();
        	}
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
        	// Acts only on key release, so one press sends one command. It also needs background
        	// audio to exist, since media buttons never drive the foreground.
        	if (_backgroundAudioPlayable != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
        		String mediaAction = null;
        		// Play/pause and the headset hook both toggle; any other key leaves mediaAction
        		// null, so nothing is sent.
        		switch(keyEvent.getKeyCode()) {
	        		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	        		case KeyEvent.KEYCODE_HEADSETHOOK:
	        			mediaAction = "TOGGLE_BACKGROUND_AUDIO";
	        			break;
	        		case KeyEvent.KEYCODE_MEDIA_PAUSE:
	        			mediaAction = "PAUSE_BACKGROUND_AUDIO";
	        			break;
	        		case KeyEvent.KEYCODE_MEDIA_PLAY:
	        			mediaAction = "PLAY_BACKGROUND_AUDIO";
	        			break;
	        		case KeyEvent.KEYCODE_MEDIA_STOP:
	        			mediaAction = "STOP_BACKGROUND_AUDIO";
	        			break;
        		} 
        		if (mediaAction != null) {
            		_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaAction);
        		}
        	}
        }
	}
	
	/**
	 * Archiving a folio will stop any existing background audio for that folio.
	 * 
	 * @param folio
	 */
	public void informOfArchive(Folio folio) {
		stopBackgroundAudio(folio);
	}
	
	/**
	 * If downloading is cancelled for a folio, we will stop any background 
	 * audio tied to that folio.
	 * 
	 * @param folio
	 */
	public void informOfDownloadCancellation(Folio folio) {
		stopBackgroundAudio(folio);
	}
	
	/**
	 * Folios are compared by identity. The stop goes through the service rather than
	 * stopPlayables, so _backgroundAudioPlayable itself stays set here.
	 */
	private void stopBackgroundAudio(Folio folio) {
		if (_backgroundAudioPlayable != null &&
				_backgroundAudioPlayable.getArticle().getFolio() == folio) {
			_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "STOP_BACKGROUND_AUDIO");
		}
	}
	
	// Activity Lifecycle
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		// Pause and release the foreground playback when a FolioActivity pauses
		@Override
		public void onDispatch(Activity activity) {
			// The playable is released on every FolioActivity pause but kept as focus while the
			// activity is merely paused; it is dropped only when the activity is finishing.
			if (activity instanceof FolioActivity && _foregroundPlayable != null) {
				_foregroundPlayable.getPlayDelegate().pause();
				_foregroundPlayable.getPlayDelegate().release();
				
				if (activity.isFinishing()) {
					_foregroundPlayable = null;
				}
			}
		}
	};
}
