package com.ixvevo.android.discover.foliomodel;

/**
 * @brief StopOverlayAction implements action bound to Group action
 */
public final class StopOverlayAction extends OverlayAction
{
}
