package com.ixvevo.android.discover.foliomodel;

/*
 * OverlayAction for changing the current state of the MultiStateOverlay this Action is bound to.
 */
public final class ChangeStateOverlayAction extends OverlayAction
{
    /**
     * Names the target state as text, not as a State reference.
     */
    public String state;
}
