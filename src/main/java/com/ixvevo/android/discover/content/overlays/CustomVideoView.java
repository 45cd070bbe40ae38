/*
 * Plays a video from a Uri inside a TextureView child, which is scaled and centred to keep the
 * video's aspect ratio within this view group. play, prepare and seekTo drive a State machine of
 * UNPREPARED, PREPARING, READY and PLAYING. The TextureView is added first, and its surface
 * callback creates a MediaPlayer and prepares it asynchronously. onPrepared then applies the
 * stored seek position, moves to READY and starts playback if play was requested earlier.
 * unprepare releases the player but keeps a bitmap of the last frame, which dispatchDraw paints
 * over the texture until play or the next onPrepared drops it; while playing, progress goes to
 * listeners every 300 ms.
 */
package com.ixvevo.android.discover.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CustomVideoView extends ViewGroup
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener
{
    @Inject
    SignalFactory _signalFactory;
    @Inject
    MediaUtils _mediaUtils;

    /**
     * Null before the first surface arrives, after unprepare or close, and after a failed creation
     * in createMediaPlayer.
     */
    private MediaPlayer _mediaPlayer = null;
    private TextureView _textureView = null;
    private Uri _dataUri = null;
    private Dimension _size = null; // TODO Do we need this dimension value? Would we not scale it to parent dim anyway?
    /**
     * Assigned only through setState, so play-state listeners hear about every transition into or
     * out of PLAYING.
     */
    private State _state = null;
    /**
     * Last known position in milliseconds: it holds a requested seek while unprepared, onPrepared
     * reapplies it, and updateProgress refreshes it from the live player.
     */
    private int _seekProgress = 0;
    /**
     * Set when play() is called before the player is ready; onPrepared consumes it with
     * getAndSet(false) and starts playback, while pause() and a failed creation clear it.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Read lazily from the player by getScaledVideoDimensions once prepared, and kept from then
     * on.
     */
    private Dimension _videoDimensions = null;
    /**
     * Holds the last duration read while prepared, so getDuration still answers after unprepare.
     */
    private int _videoDuration = 0;
    /**
     * Set in onPrepared when an audio track is found, or on any pre-API-16 device; it gates both
     * the focus request in play and the focus abandon in pause.
     */
    private boolean _shouldRequestAudioFocus;

    /**
     * Last frame captured by unprepare; dispatchDraw draws it over the children until play or
     * onPrepared recycles it.
     */
    private Bitmap _screenshot = null;
    /**
     * A single reused destination rectangle, so dispatchDraw allocates nothing per frame.
     */
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);

    /**
     * Posted by play, seekTo and onPrepared; sendProgressUpdate reposts it every 300 ms only while
     * PLAYING, so the loop stops by itself on pause or completion.
     */
    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();
        }
    };
    /**
     * True only between a granted focus request in play and either a granted abandon in pause or a
     * call to abandonAudioFocus.
     */
    private boolean _hasDeviceAudioFocus = false;
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener =
        new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Maps focus changes onto playback: full volume on gain, a pause on either kind of
            // loss, and 20% volume when ducking is allowed.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                    if(_mediaPlayer != null) {
                        _mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                    // pause() also abandons focus and clears _hasDeviceAudioFocus when the abandon
                    // is granted, so the next play() asks for focus again.
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
                    if(_mediaPlayer != null) {
                        // The ducked volume stays at 0.2 until an AUDIOFOCUS_GAIN callback
                        // arrives, or until a play() that requests focus restores 1.0.
                        _mediaPlayer.setVolume(0.20f, 0.20f);
                    }
                    break;
                default:
                    DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s",
                            focusChange, _dataUri);
                    break;
            }
        }
    };

    /**
     * Dispatched with this view on every creation attempt, just before a new MediaPlayer is built.
     */
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    private final AudioManager _audioManager;
    /**
     * Each list is walked with for-each when its event fires, so a listener that adds or removes a
     * listener of the same kind inside its callback makes that iteration throw
     * ConcurrentModificationException.
     */
    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    public CustomVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Injection must come before the next two lines, which read _signalFactory and
        // _mediaUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _creatingMediaPlayerSignal = _signalFactory.createSignal();
        _audioManager = _mediaUtils.getAudioManager();
        // No listener is called here because neither the old null state nor UNPREPARED is PLAYING,
        // which matters because the listener lists are only created below.
        setState(State.UNPREPARED);
        // Placeholder until setDataUri is called; createMediaPlayer reads _dataUri only when it
        // builds a player, so a new Uri takes effect after the next unprepare and prepare.
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;
        _readyListeners = new ArrayList<>();
        _finishedListeners = new ArrayList<>();
        _progressListeners = new ArrayList<>();
        _errorListeners = new ArrayList<>();
        _playStateChangeListeners = new ArrayList<>();
        setSoundEffectsEnabled(false);
    }

    public void prepare() {
        // FIXME: what if unprepare() is called while we wait on MediaPlayer.prepareAsync()?
        if(_state == State.UNPREPARED) {
            // PREPARING is set before any player exists, so createMediaPlayer's state check passes
            // and repeated prepare or play calls do nothing more.
            setState(State.PREPARING);
            // On the first call the player is created later, by onSurfaceTextureAvailable once the
            // new TextureView is attached; on later calls the existing TextureView's surface is
            // used at once.
            if(_textureView == null) {
                final FrameLayout.LayoutParams textureLayoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(textureLayoutParams);
                _textureView.setSurfaceTextureListener(this);

                // Trigger a redraw of the TextureView. That often lies dormant and forgets
                // to paint onto the Window background.
                _textureView.setScaleX(1.00001f);
                addView(_textureView);
            } else {
                // If the surface is not yet available this is null and createMediaPlayer does
                // nothing; the later onSurfaceTextureAvailable callback creates the player
                // instead.
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }

    public void unprepare() {
        // Runs first so that _seekProgress holds the current position before the player is
        // released; onPrepared seeks back to it.
        updateProgress();
        if(_mediaPlayer != null) {
            // The last frame is captured only on API 18 and above and only while the surface
            // exists, so that dispatchDraw can cover the texture after the release.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.isAvailable())
            {
                try {
                    _screenshot = _textureView.getBitmap();
                } catch (Throwable ex) {
                    DpsLog.e(DpsLogCategory.VIDEO, ex,
                            "Failed to generate a video snapshot. This may result in a black screen.");
                }
            }
            _textureView.setKeepScreenOn(false);
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        abandonAudioFocus();
        setState(State.UNPREPARED);
    }

    public void close() {
        // Unlike unprepare, close also discards the snapshot and detaches the TextureView, so the
        // next prepare builds a new TextureView and waits for its surface.
        if(_mediaPlayer != null) {
            if(_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }
        if(_screenshot != null) {
            _screenshot.recycle();
            _screenshot = null;
        }
        if(_textureView != null) {
            _textureView.setKeepScreenOn(false);
            removeView(_textureView);
            _textureView = null;
        }
        abandonAudioFocus();
        setState(State.UNPREPARED);
    }

    public void play() {
        // Before preparation, play only records the request: prepare runs from UNPREPARED, and
        // onPrepared calls play again when it sees the flag.
        if(!isPrepared()) {
            _needsPlayOnPrepared.set(true);
            // While PREPARING the pending flag is enough, because calling prepare again would do
            // nothing.
            if(_state != State.UNPREPARED) {
                return;
            }
            prepare();
        } else {
            if(_state == State.PLAYING) {
                return;
            }
            // Drops the snapshot so that dispatchDraw stops covering the live frames.
            if(_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Focus is asked for once per playing period, because _hasDeviceAudioFocus stays true
            // until pause or abandonAudioFocus gives it up; media without an audio track never
            // asks.
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int result = _audioManager.requestAudioFocus(_onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s",
                            _dataUri);
                }

                // Restore full volume right away instead of waiting for the focus callback.
                _mediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested." +
                        " Either we already have audio focus (%s)" +
                        " or the video does not have an audio track (%s)." +
                        " %s",
                        _hasDeviceAudioFocus, _shouldRequestAudioFocus,
                        _dataUri);
            }

            _mediaPlayer.start();
            setState(State.PLAYING);
        }
        // _textureView exists on both paths, because prepare() creates it before the state leaves
        // UNPREPARED.
        _textureView.setKeepScreenOn(true);
        // Starts the progress loop; if the view is still preparing, sendProgressUpdate reports the
        // stored position once and does not repost until the state is PLAYING.
        postDelayed(_progressUpdate, 300);
    }

    public void pause() {
        // Cleared even when nothing is playing, so a pause during preparation cancels the
        // auto-start in onPrepared.
        _needsPlayOnPrepared.set(false);
        if(_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            _textureView.setKeepScreenOn(false);
            setState(State.READY);
        }

        // An abandon is attempted whenever the media has audio, but the flag is cleared only when
        // focus was held and the abandon was granted.
        if (_shouldRequestAudioFocus) {
            final int result = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);

            if (_hasDeviceAudioFocus) {
                switch (result) {
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s",
                                _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s",
                                _dataUri);
                        break;
                    default:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s",
                                result, _dataUri);
                }
            }
        }
    }

    private void abandonAudioFocus() {
        // Unlike pause, this ignores the abandon result and clears the flag unconditionally;
        // unprepare and close use it.
        if (_hasDeviceAudioFocus) {
            _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            _hasDeviceAudioFocus = false;
        }
    }

    public void seekTo(final int progress, boolean shouldPrepare) {
        // Stored first so that an unprepared view still reports the target from getProgress, and
        // so that onPrepared seeks to it.
        _seekProgress = progress;
        if(!isPrepared()) {
            // With shouldPrepare false, an unprepared view only moves the stored position and
            // starts no preparation.
            if(_state == State.UNPREPARED && shouldPrepare) {
                prepare();
            }
        } else {
            _mediaPlayer.seekTo(progress);
            // Posts one immediate progress update, which reposts itself only while playing.
            post(_progressUpdate);
        }
    }

/* Listener & Event related methods */
    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public interface OnReadyListener {
        void onReady();
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }

    public interface OnProgressListener {
        void onProgress(int progress);
    }

    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }

    public interface OnErrorListener {
        void onError(MediaPlayer mediaPlayer, int errorType, int errorSubType);
    }

    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public interface OnPlayStateChangeListener {
        enum Playing {YES, NO}
        /**
         * setState sends YES on entering PLAYING and NO on leaving it.
         */
        void onPlayStateChange(Playing playingState);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }

    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }

    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }

    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

/* Basic getters & setters */
    public int getProgress() {
        // Falls back to the stored position while unprepared or preparing, so callers see the seek
        // target or the last position rather than the player's.
        return isPrepared() && _mediaPlayer != null ? _mediaPlayer.getCurrentPosition() : _seekProgress;
    }

    public Uri getDataUri() {
        return _dataUri;
    }

    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }

    public int getDuration() {
        // Refreshes the cache from the player while prepared; before the first preparation it
        // returns 0.
        if(isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }

    public void setDataUri(final Uri newUri) {
        _dataUri = newUri;
    }

    public void setSize(final Dimension newSize) {
        _size = newSize;
    }

    /**
     * True only for READY and PLAYING.
     */
    public boolean isPrepared() {
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    /**
     * Also true while a play request waits for preparation, so callers see the intended state.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING  || _needsPlayOnPrepared.get();
    }

    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }

/* Video Event handlers */
    /**
     * Performs all necessary media control updates, then queues the progress loop call.
     */
    private void sendProgressUpdate() {
        updateProgress();
        if(_state == State.PLAYING) {
            postDelayed(_progressUpdate, 300);
        }
    }

    /**
     * Updates the progress data in the media controller and notifies listeners of said change.
     */
    private void updateProgress() {
        // getProgress reads the player when prepared, so this also copies the live position into
        // _seekProgress for a later unprepare or getProgress.
        _seekProgress = getProgress();
        for(OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }

// region MediaPlayer listeners
    @SuppressLint("NewApi")
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignored if the view went back to UNPREPARED before preparation finished.
        if(_state == State.UNPREPARED) {
            return;
        }
        if(_mediaPlayer != mediaPlayer) {
            // Events from an earlier MediaPlayer are not filtered out.
        }

        boolean hadScreenshot = false;
        // Replace the snapshot as soon as we have a MediaPlayer ready
        if(_screenshot != null) {
            hadScreenshot = true;
            _screenshot.recycle();
            _screenshot = null;
        }
        // Applies the position saved by seekTo or unprepare; on a first playback with no seek this
        // is 0.
        _mediaPlayer.seekTo(_seekProgress);

        post(_progressUpdate);
        if(hadScreenshot) {
            // Redraw the TextureView to clear the snapshot frame
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }
        }

        // Track info is only available from API 16 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // An audio track at any index enables focus handling; a file with only video leaves
            // _shouldRequestAudioFocus as it was.
            MediaPlayer.TrackInfo[] trackInfo = _mediaPlayer.getTrackInfo();
            for (MediaPlayer.TrackInfo t: trackInfo) {
                if (t.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    _shouldRequestAudioFocus = true;
                    break;
                }
            }
        } else {
            // On older versions, request the audio focus anyway
            _shouldRequestAudioFocus = true;
        }

        // READY is set before the listeners and play() run, because play() checks isPrepared to
        // decide whether to start the player.
        setState(State.READY);
        for (OnReadyListener readyListener : _readyListeners) {
            readyListener.onReady();
        }
        // getAndSet clears the request, so a later onPrepared does not auto-start again.
        if(_needsPlayOnPrepared.getAndSet(false)) {
            play();
        } else if(_state != State.PLAYING) {
            // Trick android into displaying a MediaPlayer frame inside the TextureView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
            	_mediaPlayer.start();
            	_mediaPlayer.pause();
            }
        }

        // The video dimensions can be read once prepared, so layout is redone to size and centre
        // the TextureView.
        requestLayout();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // mp is null when the call comes from the runnable posted by a failed createMediaPlayer.
        for(OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }

        // Returning true tells MediaPlayer that the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Returns to READY so that play() can start the player again; the progress loop stops on
        // its own because the state is no longer PLAYING.
        if(isPrepared()) {
            setState(State.READY);
            _textureView.setKeepScreenOn(false);
        }
        for(OnFinishedListener finishedListener : _finishedListeners) {
            finishedListener.onFinishedPlaying();
        }
    }
// endregion MediaPlayer listeners

// region TextureView.SurfaceTextureListener
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width,
                                          final int height) {
        // Create a new MediaPlayer only when the TextureView is ready to receive the video surface
        createMediaPlayer(surfaceTexture);
    }

    private void createMediaPlayer(final SurfaceTexture surfaceTexture) {
        try {
            // Skipped when unprepare() or close() ran before the surface arrived, or when there is
            // no surface. Exceptions are logged, reported to the error listeners, and reset the
            // state to UNPREPARED.
            if (_state != State.UNPREPARED && surfaceTexture != null) {
                // Sent on every creation attempt, before the new player is built.
                _creatingMediaPlayerSignal.dispatch(this);
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnCompletionListener(this);
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnPreparedListener(this);
                // The data source is taken from _dataUri at this point, so setDataUri must be
                // called before prepare for it to apply.
                _mediaPlayer.setDataSource(getContext(), _dataUri);
                Surface surface = new Surface(surfaceTexture);
                _mediaPlayer.setSurface(surface);
                surface.release();
                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Returns at once; onPrepared is called later, when preparation finishes, and
                // moves the state on from PREPARING.
                _mediaPlayer.prepareAsync();
            }
        } catch (Exception ex) {
            DpsLog.e(DpsLogCategory.VIDEO, ex, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            if (_mediaPlayer != null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
            _needsPlayOnPrepared.set(false);
            setState(State.UNPREPARED);
            // Posted: the error listeners close this view, which must not happen inside the
            // surface callback or prepare().
            post(new Runnable() {
                @Override
                public void run() {
                    onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width,
                                            final int height) {
        // Trick android into drawing an empty TextureView surface
        // Otherwise TextureView may retain a stale frame after resizing
        if (_textureView != null  && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Only a visible view is toggled, so a hidden TextureView stays hidden.
            if (_textureView.getVisibility() == View.VISIBLE) {
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returning true means the TextureView releases the SurfaceTexture when it is destroyed.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {

    }
// endregion  TextureView.SurfaceTextureListener

    // region state helpers
    private void setState(State newState) {
        // Repeated states are ignored, so listeners always get YES and NO in alternation and never
        // twice in a row.
        if(_state == newState) {
            return;
        }
        if(newState == State.PLAYING) {
            notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
        } else if(_state == State.PLAYING) {
            notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
        }
        _state = newState;
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playingState) {
        for(OnPlayStateChangeListener listener : _playStateChangeListeners) {
            listener.onPlayStateChange(playingState);
        }
    }

    public enum State {
        UNPREPARED,
        PREPARING,
        READY,
        PLAYING
    }
// endregion state helpers

    // region Layout, measure & draw methods
    /**
     * Scales video dimensions to fit within the wrapping View.
     *
     * Returns null if dimensions are currently unknown, ie the video hasn't been prepared yet.
     */
    private Dimension getScaledVideoDimensions() {
        if (_videoDimensions == null && isPrepared())
        {
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(),  _mediaPlayer.getVideoHeight());
        }
        if (_videoDimensions == null)
        {
            return null;
        }

        float measuredW = getMeasuredWidth();
        float measuredH = getMeasuredHeight();
        // Before the first measure pass both sizes are 0, so null is returned and callers fall
        // back to the full view bounds.
        if(measuredW > 0 && measuredH > 0)
        {
            // Fit-inside scaling: a 1920x1080 video in a 1000x1000 view gives ratios 0.5208 and
            // 0.9259, the smaller wins, and the texture becomes 1000x563.
            float ratioW = measuredW / _videoDimensions.width;
            float ratioH = measuredH / _videoDimensions.height;
            float scaleRatio = Math.min(ratioW, ratioH);

            int w = Math.round(_videoDimensions.width * scaleRatio);
            int h = Math.round(_videoDimensions.height * scaleRatio);
            return new Dimension(w, h);
        }
        else
        {
            return null;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, so this view takes the full size the parent
        // offers.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth,  measuredHeight);

        if (_textureView != null)
        {
            Dimension dims = getScaledVideoDimensions();
            if(dims != null)
            {
                _textureView.measure(dims.width, dims.height);
            }
            else
            {
                _textureView.measure(measuredWidth, measuredHeight);
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t,
                            final int r, final int b) {
        if (_textureView != null)
        {
            Dimension dims = getScaledVideoDimensions();
            if (dims != null)
            {
                // Centres the texture: in a 1000x1000 view with a 1000x563 texture the offsets are
                // 0 and 218, since 437/2 is truncated by integer division before the round.
                int textureOffsetX = Math.round((getMeasuredWidth() - dims.width)/2);
                int textureOffsetY = Math.round((getMeasuredHeight() - dims.height)/2);
                _textureView.layout(textureOffsetX, textureOffsetY, dims.width + textureOffsetX, dims.height + textureOffsetY);
            }
            else
            {
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Draw the children
        super.dispatchDraw(canvas);

        // Drawn after the children, so the snapshot sits on top of the TextureView until it is
        // recycled.
        if(_screenshot != null)
        {
            int wrapperW = getMeasuredWidth();
            int wrapperH = getMeasuredHeight();
            Dimension videoDims = getScaledVideoDimensions();
            if(videoDims == null)
            {
                // Fill the available space with the snapshot
                _screenshotCanvasRect.set(0, 0, wrapperW, wrapperH);
            }
            else
            {
                // Fill the video-sized window without distorting the snapshot
                int textureOffsetX = Math.round((wrapperW - videoDims.width)/2);
                int textureOffsetY = Math.round((wrapperH - videoDims.height)/2);
                _screenshotCanvasRect.set(textureOffsetX, textureOffsetY, videoDims.width + textureOffsetX, videoDims.height + textureOffsetY);
            }
            // TODO Tweak the rect to correspond to the snapshot source
            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }
    // endregion Layout, measure & draw methods
}
