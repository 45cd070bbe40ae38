package com.ixvevo.android.discover.foliomodel;

/**
 * IOverlayBinding represents the interface for an explicit binding on an Atom.
 * Such an interface is a marker to convey to the rendering layer what events to
 * listen for and what message to send in the case that they are produced.
 */
public interface IOverlayBinding
{
}
