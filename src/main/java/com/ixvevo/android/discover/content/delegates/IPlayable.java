/*
 * Contract for playback control with three play states, a volume, and a single listener that is
 * told of each state change along with the content it concerns.
 */
package com.ixvevo.android.discover.content.delegates;

import com.ixvevo.android.discover.content.IPlayableContent;

public interface IPlayable {

    public enum PlayState {
        RESET, PLAYING, PAUSED
    }

    public boolean play();
    public boolean pause();
    public boolean reset();
    public void release();
    public PlayState getPlayState();
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener onPlayStateChangedListener);
    public boolean changeVolume(float volume);
    public float getVolume();

    interface OnPlayStateChangedListener {
        public void onPlayStateChange(IPlayableContent playable, PlayState state);
    }
}
