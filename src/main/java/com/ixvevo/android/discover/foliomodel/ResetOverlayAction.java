package com.ixvevo.android.discover.foliomodel;

/*
 * OverlayAction for resetting the Overlay this Action is bound to.
 */
public final class ResetOverlayAction extends OverlayAction
{
}
