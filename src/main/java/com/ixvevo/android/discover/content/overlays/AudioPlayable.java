/*
 * Plays one audio overlay through a MediaPlayer, reports its progress and holds Android audio
 * focus while it plays. Overlay actions, the background notification service and focus changes all
 * drive playback through _playDelegate, which in turn creates, prepares, pauses and releases the
 * player. The player is built lazily on the first play and prepared asynchronously, and onPrepared
 * then seeks, sets the volume and starts playback if the delegate is in the PLAYING state. The
 * player, its prepared flag, _seekProgress and _duration are shared between the delegate, the
 * MediaPlayer callbacks and _progressRunnable. The delegate's play, pause, release and reset throw
 * CalledFromWrongThreadException unless called on the main thread.
 */
package com.ixvevo.android.discover.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.IPlayableContent;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.delegates.ContentPlayDelegate;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.content.overlays.binding.IOverlayActionTarget;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.AudioOverlay;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.PauseOverlayAction;
import com.ixvevo.android.discover.foliomodel.StartOverlayAction;
import com.ixvevo.android.discover.foliomodel.StopOverlayAction;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.utils.MediaUtils;
import com.ixvevo.android.discover.utils.concurrent.CalledFromWrongThreadException;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

public class AudioPlayable
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
                   IPlayableContent, IOverlayActionTarget {

    private MediaPlayer _mediaPlayer = null;
    /**
     * Last known position in ms; release saves it so a later prepare resumes there, and reset sets
     * it back to 0.
     */
    private int _seekProgress = 0;
    private int _duration = 0;
    private boolean _hasDeviceAudioFocus = false;
    private boolean _isMediaPlayerPrepared = false;
    private ProgressListener _progressListener = null;
    /**
     * Delay in ms between progress reports while playing; onPrepared may shorten it once the
     * duration is known.
     */
    private int _progressUpdateInterval = 314;

    /**
     * Reports state to the listener and re-posts itself every _progressUpdateInterval ms only
     * while the player is playing, so polling stops by itself on pause or completion.
     */
    private final Runnable _progressRunnable = new Runnable() {
        public void run() {
            boolean isPlaying = false;
            if (_progressListener != null) {

                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    try {
                        isPlaying = _mediaPlayer.isPlaying();
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                        
                    } catch(IllegalStateException e) {
                        // the player may not be in a state that allows these calls
                    }

                    // Reached even when the catch fired, in which case the listener gets the
                    // previous position and isPlaying false, which also ends the re-posting.
                    _progressListener.onProgress(isPlaying, _seekProgress, _duration);
                    if (isPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                } else {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }

            // Runs whether or not a listener is set, so stop tracking is recorded each time the
            // runnable finds nothing playing.
            if (_mediaPlayer == null || !_mediaPlayer.isPlaying()) {
                _tracker.trackStop();
            }
        }
    };

    public interface ProgressListener {
        void onProgress(boolean isPlaying, int position, int duration);
    }

    private final int _pauseAssetCount;
    private final Article _article;
    private final OverlayTracker _tracker;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final AudioManager _audioManager;
    private final MediaPlaybackManager _mediaPlaybackManager;
    private final AudioOverlay _audioOverlay;
    private final IPlayable _playDelegate;

    public AudioPlayable(
            Article article,
            AudioOverlay audioOverlay,
            int pauseAssetCount,
            OverlayTracker tracker,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager mediaPlaybackManager) {

        _pauseAssetCount = pauseAssetCount;
        _tracker = tracker;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _audioManager = _mediaUtils.getAudioManager();
        _mediaPlaybackManager = mediaPlaybackManager;
        _article = article;
        _audioOverlay = audioOverlay;

        // Wraps the base delegate so each state change also acts on the MediaPlayer; each override
        // acts on the player only when the base call returns true.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                //UI Thread
                if (_threadUtils.isMainThread()) {
                    if (super.play()) {
                        _tracker.trackStart(false);
                        // First play: register with the playback manager, then build the player,
                        // point it at the overlay URI and start async preparation; onPrepared
                        // continues from there.
                        if (_mediaPlayer == null) {
                            try {
                                DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. " +
                                        "continuePlayingInBackground=%b, id=%s",
                                        _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                                // Background overlays are handed to the manager as the background
                                // playable, which BackgroundAudioService reads to build its
                                // notification.
                                if (_audioOverlay.continuePlayingInBackground) {
                                    _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                                } else {
                                    _mediaPlaybackManager.setFocusContent(AudioPlayable.this);
                                }
                                _mediaPlayer = _mediaUtils.getMediaPlayer();
                                _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                                _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                                _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                                _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                _mediaPlayer.prepareAsync();
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                                // reset releases any partly set-up player and zeroes progress;
                                // release then only runs the base release, since the player is
                                // already null.
                                reset();
                                release();
                            }
                        } else if (_isMediaPlayerPrepared) {
                            if (!_mediaPlayer.isPlaying()) {
                                gainFocusAndStartPlaying();
                            }
                        } else {
                            //won't start till the player is prepared...
                        }
                        return true;
                    }

                    return false;
                }

                throw new CalledFromWrongThreadException("Must call play() on main thread");
            }

            @Override
            public boolean pause() {
                //UI Thread
                if (_threadUtils.isMainThread()) {
                    if (super.pause()) {
                        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                            DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                            _mediaPlayer.pause();
                        }
                        _tracker.trackStop();
                        return true;
                    }

                    return false;
                }

                throw new CalledFromWrongThreadException("Must call pause() on main thread");
            }

            @Override
            public void release() {
                //UI Thread
                if (_threadUtils.isMainThread()) {
                    super.release();
                    if (_mediaPlayer != null) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
                        if(_progressListener != null) {
                            _progressListener.onProgress(false, _seekProgress, _duration);
                        }
                        // Position is read before release so the next play, after re-preparing,
                        // resumes at the same point through seekTo in onPrepared.
                        _seekProgress = _mediaPlayer.getCurrentPosition();
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                } else {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }
            }

            @Override
            public boolean reset() {
                if (_threadUtils.isMainThread()) {
                    // Progress is zeroed and reported before the base reset runs, so the listener
                    // sees position 0 even when the base call returns false.
                    _seekProgress = 0;
                    if(_progressListener != null) {
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }
                    if (super.reset()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                        if (_mediaPlayer != null) {
                            _mediaPlayer.release();
                            _mediaPlayer = null;
                            _isMediaPlayerPrepared = false;
                            abandonFocus();
                        }
                        return true;
                    }
                    return false;
                }

                throw new CalledFromWrongThreadException("Must call reset() on main thread");
            }

            @Override
            public boolean changeVolume(float normalizedVolume) {
                if (super.changeVolume(normalizedVolume)) {

                    // Before preparation the volume is not set here; onPrepared reads it back from
                    // the delegate and applies it.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(normalizedVolume, normalizedVolume);
                    }

                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Posting the runnable at once gives the new listener the current state right away; passing
     * null simply stops future reports.
     */
    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;
        if(_progressListener != null) {
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * The player must already be prepared; every caller checks _isMediaPlayerPrepared or runs from
     * onPrepared.
     */
    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        int result = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();
            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            //pause the overlay if we don't get audio focus
            _playDelegate.pause();
        }
    }

    /**
     * Guarded by the flag so focus is only abandoned after a granted request, and only once per
     * grant.
     */
    private void abandonFocus() {
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    /**
     * Falls back to the overlay id when the article title is null or blank; the result is always
     * trimmed.
     */
    public String getDisplayTitle() {
        String title = _article.getTitle();
        if(title == null || title.trim().isEmpty()) {
            title = _audioOverlay.id;
        }
        return title.trim();
    }

    /**
     * Prefers the folio number, then the magazine title when the number is null or blank, and
     * gives an empty string when there is no folio or no value.
     */
    public String getDisplaySubtext() {
        String subtext = null;
        Folio folio = _article.getFolio();
        if (folio != null) {
            subtext = folio.getFolioNumber();
            if (subtext == null || subtext.trim().isEmpty()) {
                subtext = folio.getMagazineTitle();
            }
        }

        if (subtext == null) {
            subtext = "";
        }

        return subtext.trim();
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }

    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    public void executeAction(OverlayAction overlayAction, IOverlayActionTarget.ExecutionDelegate delegate,
            OnEventOverlayBinding.Type type) {
        if (overlayAction instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (overlayAction instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (overlayAction instanceof StopOverlayAction) {
            // Stop is handled like completion: reset zeroes progress and releases the player, then
            // release clears the base delegate.
            _playDelegate.reset();
            _playDelegate.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from a player that was released or replaced since prepareAsync was
        // called.
        if (mediaPlayer == null || _mediaPlayer != mediaPlayer) {
            return;
        }

        DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
        _isMediaPlayerPrepared = true;

        _duration = _mediaPlayer.getDuration();
        // Example: a 60000 ms track with 100 pause assets gives 60000 / 100 / 2 = 300, so reports
        // come every 300 ms; a 10000 ms track with 4 assets gives 1250, which is capped at 314.
        if(_duration > 0 && _pauseAssetCount > 0) {
            _progressUpdateInterval = Math.min(314, _duration / _pauseAssetCount / 2);
        }

        // Restores the position saved by release, or 0 after a reset.
        _mediaPlayer.seekTo(_seekProgress);
        _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

        switch (_playDelegate.getPlayState()) {
            case PLAYING:
                gainFocusAndStartPlaying();
                break;

            case PAUSED:
            case RESET:
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null || _mediaPlayer != mediaPlayer) {
            return;
        }

        DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
        _tracker.trackStop();
        // Same reset then release order as the stop action, so the next play starts from the
        // beginning with a new player.
        _playDelegate.reset();
        _playDelegate.release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);

        // Returning false makes MediaPlayer call onCompletion next, which resets and releases the
        // overlay.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Restores full volume after a duck; changeVolume only reaches the player once it
                // is prepared.
                _playDelegate.changeVolume(1);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                //Lost focus. Pause and release overlay.
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                // Release saves the current position, so a later play resumes from where focus was
                // lost.
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                _playDelegate.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                _playDelegate.changeVolume(0.2f);
                break;

            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
}
