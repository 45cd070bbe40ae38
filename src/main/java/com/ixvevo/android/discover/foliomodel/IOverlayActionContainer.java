package com.ixvevo.android.discover.foliomodel;

/**
 * IOverlayActionContainer represents a specialized IOverlayBindings which
 * contain an OverlayAction instead of a target. Used for onEnterView and onClick
 * actions.
 */
public interface IOverlayActionContainer
{
}
