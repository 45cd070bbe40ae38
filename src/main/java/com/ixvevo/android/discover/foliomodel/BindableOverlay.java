package com.ixvevo.android.discover.foliomodel;

import java.util.ArrayList;
import java.util.List;

/*
 *  BindableOverlay is not intended to be directly instantiated. It gets its
 *  List of Bindings when created
 */
public abstract class BindableOverlay extends Overlay
{
    public final List<IOverlayBinding> bindings;

    public BindableOverlay(String id)
    {
        super (id);

        // The reference is final, so bindings are added to this list and never swapped for
        // another.
        bindings = new ArrayList<IOverlayBinding>();
    }
};
