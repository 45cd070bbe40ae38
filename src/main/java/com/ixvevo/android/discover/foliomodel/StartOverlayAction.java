package com.ixvevo.android.discover.foliomodel;

/**
 * @brief StartOverlayAction implements action bound to Group action
 */
public final class StartOverlayAction extends OverlayAction
{
    public boolean stopAtEnd;
    public StartOverlayAction()
    {
        // stopAtEnd starts false, as in the other play and step actions.
        stopAtEnd = false;
    }
}
