package com.ixvevo.android.discover.foliomodel;

/*
 * OverlayAction for pausing the Overlay this Action is bound to.
 */
public final class PauseOverlayAction extends OverlayAction
{
}
