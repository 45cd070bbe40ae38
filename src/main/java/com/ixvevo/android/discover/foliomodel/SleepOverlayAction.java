package com.ixvevo.android.discover.foliomodel;

/**
 * @brief SleepOverlayAction implements action bound to Group action
 */
public final class SleepOverlayAction extends OverlayAction
{
    public int timeInMs;

    public SleepOverlayAction()
    {
        // Defaults to no delay; nothing here rejects a negative time.
        timeInMs = 0;
    }
}
