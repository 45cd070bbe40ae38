package com.ixvevo.android.discover.foliomodel;

/*
 * BaseOverlayAction is not intended to be directly instantiated. Its subclasses should be used instead.
 */
public abstract class BaseOverlayAction
{
    /**
     * Specifies number of times the action should be performed
     */
    public int loopCount = 1;
}
