package com.ixvevo.android.discover.foliomodel;

/*
 * OverlayAction for playing the slideshow overlay this Action is bound to.
 */
public final class PlaySlideshowOverlayAction extends OverlayAction
{
    public boolean stopAtEnd;
    public int delayInMs;
    public boolean reverseDirection;
    public boolean toggle;
    public int stateTransitionDurationInMs; // This property is used for transitionDuration on MultiStateOverlays. 
                                            // It is a noop for SlideshowOverlays.

    public PlaySlideshowOverlayAction()
    {
        stopAtEnd = false;
        // delayInMs defaults to 2000. By default playback runs forward, does not stop at the end
        // and does not toggle.
        delayInMs = 2000;
        reverseDirection = false;
        toggle = false;
        stateTransitionDurationInMs = 0;
    }
}
