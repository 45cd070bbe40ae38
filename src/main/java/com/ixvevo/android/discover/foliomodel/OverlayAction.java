package com.ixvevo.android.discover.foliomodel;

/*
 * OverlayAction is not intended to be directly instantiated. Its subclasses should be used instead.
 * This is intended to be the base of overlay actions.
 */
public abstract class OverlayAction extends BaseOverlayAction
{
    /**
     * Shared by every concrete action; null until assigned.
     */
    public String target;
}
