package com.ixvevo.android.discover.foliomodel;

/*
 * OverlayAction for changing the current state of the MultiStateOverlay this Action is bound to.
 */
public final class NextStateOverlayAction extends OverlayAction
{
    public boolean stopAtEnd;
    public boolean isForwardDirection;

    /**
     * The caller fixes the direction at construction; stopAtEnd starts false.
     */
    public NextStateOverlayAction(boolean isForwardDirection)
    {
        stopAtEnd = false;
        this.isForwardDirection = isForwardDirection;
    }
}
