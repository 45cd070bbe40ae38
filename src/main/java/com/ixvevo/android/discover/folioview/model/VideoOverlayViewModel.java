package com.ixvevo.android.discover.folioview.model;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.overlays.VideoOverlayTracker;
import com.ixvevo.android.discover.content.overlays.CustomVideoView;
import com.ixvevo.android.discover.foliomodel.VideoOverlay;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {
    private int _seekTime;
    private boolean _isPlaying;
    private int _finishedPlayingSeekTime;

    private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal;
    private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal;

    private VideoOverlayTracker _tracker;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        super(overlay, article);

        _seekTime = 0;
        _isPlaying = false;
        // -1 marks that no finish time has been recorded yet.
        _finishedPlayingSeekTime = -1;

        // Usable here because the super constructor has already injected _signalFactory.
        _seekTimeChangedSignal = _signalFactory.createSignal();
        _isPlayingChangedSignal = _signalFactory.createSignal();

        // Inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Created once per view model; getTracker always returns this same instance.
        _tracker = new VideoOverlayTracker(overlay, article);
    }

    /**
     * Returns the signal that will be dispatched when the seek time within the video has changed
     *
     * @return signal that will be dispatched when the seek time within the video has changed
     */
    public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
        return _seekTimeChangedSignal;
    }

    /**
     * Sets (and optionally dispatches) the current seek time of the video
     *
     * @param seekTime       the new seek time of the video
     * @param videoView      {@link CustomVideoView} instance playing the video overlay
     * @param dispatchSignal YES if the change signal should be dispatched, NO if not
     */
    public void setSeekTime(int seekTime, CustomVideoView videoView, ContentViewModel.DispatchChange dispatchSignal) {
        _writeLock.lock();
        try {
            _seekTime = seekTime;
        } finally {
            _writeLock.unlock();
        }
        // Dispatched after the write lock is released; with NO, the value changes silently.
        if (dispatchSignal == ContentViewModel.DispatchChange.YES) {
            // Listeners receive the video view, not the new time, and can read the time through
            // getSeekTime.
            _seekTimeChangedSignal.dispatch(videoView);
        }
    }

    /**
     * Gets the current seek time of the video
     *
     * @return the current seek time of the video.
     */
    public int getSeekTime() {
        _readLock.lock();
        try {
            return _seekTime;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the signal that will be dispatched when the video's playing state changes
     *
     * @return signal that will be dispatched when the video's playing status changes
     */
    public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
        return _isPlayingChangedSignal;
    }

    /**
     * Sets (and optionally dispatches) the current playing state of the video
     *
     * @param isPlaying      true if the video is currently playing, false if not
     * @param videoView      object passed along with the change signal
     * @param dispatchSignal YES if the change signal should be dispatched, NO if not
     */
    public void setPlaying(boolean isPlaying, Object videoView, ContentViewModel.DispatchChange dispatchSignal) {
        _writeLock.lock();
        try {
            _isPlaying = isPlaying;
        } finally {
            _writeLock.unlock();
        }
        // Same pattern as setSeekTime: update under the lock, then an optional dispatch outside
        // it.
        if (dispatchSignal == ContentViewModel.DispatchChange.YES) {
            _isPlayingChangedSignal.dispatch(videoView);
        }
    }

    /**
     * Gets the current playing state of the video
     *
     * @return the current playing state of the video
     */
    public boolean isPlaying() {
        _readLock.lock();
        try {
            return _isPlaying;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the seek time when the video just finished playing
     *
     * @param seekTime the seek time when the video just finished playing
     */
    public void setFinishedSeekTime(int seekTime) {
        // reset() leaves this value untouched; only this setter changes it.
        _finishedPlayingSeekTime = seekTime;
    }

    /**
     * Returns the seek time when the video just finished playing
     *
     * @return the time when the video just finished playing, or -1 if a finished time
     * has not yet been set
     */
    public int getFinishedSeekTime() {
        return _finishedPlayingSeekTime;
    }

    /**
     * Resets the playing state and seek time of the view model
     */
    public void reset() {
        // Clears both fields in one write-locked step, so readers never see one reset without the
        // other. No signal is dispatched, and the finish time is kept.
        _writeLock.lock();
        try {
            _isPlaying = false;
            _seekTime = 0;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Gets the overlay tracker associated with this video overlay
     *
     * @return the tracker for this video overlay
     */
    public VideoOverlayTracker getTracker() {
        return _tracker;
    }
}
