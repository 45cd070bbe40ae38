/*
 * Keeps a play state and a volume for a playable content item without driving any media itself.
 * play, pause and reset return true and notify the single optional listener only when they change
 * the state, passing the wrapped content and the new state; calls that change nothing return false
 * and notify no one. The volume starts at 1 and stays within 0 to 1.
 */
package com.ixvevo.android.discover.content.delegates;

import com.ixvevo.android.discover.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

    private PlayState _state = PlayState.RESET;
    private OnPlayStateChangedListener _listener;
    private final IPlayableContent _playable;
    private float _volume = 1f;

    public ContentPlayDelegate(IPlayableContent playable){
        _playable = playable;
    }

    @Override
    public boolean play(){
        if(_state != PlayState.PLAYING){
            _state = PlayState.PLAYING;
            if(_listener != null)
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            return true;
        }
        return false;
    }

    @Override
    public boolean pause(){
        // Pause only leaves PLAYING; pausing from RESET or PAUSED returns false.
        if(_state == PlayState.PLAYING){
            _state = PlayState.PAUSED;
            if(_listener != null)
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            return true;
        }
        return false;
    }

    @Override
    public void release(){
        if(_state == PlayState.PLAYING){
        }
    }

    @Override
    public boolean reset(){
        if(_state != PlayState.RESET){
            _state = PlayState.RESET;
            if(_listener != null)
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            return true;
        }
        return false;
    }

    @Override
    public PlayState getPlayState(){
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener){
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume){
        // Both bounds are inclusive: 0 and 1 are accepted, while 1.5 throws before the stored
        // volume changes.
        if(volume<0 || volume>1) throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        if(_volume != volume){
            _volume = volume;
            return true;
        }
        return false;
    }

    @Override
    public float getVolume(){
        return _volume;
    }
}
