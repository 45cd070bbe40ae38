package com.ixvevo.android.discover.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
    public String id;
    public Rect landscapeBounds;
    public Rect portraitBounds;
    public String contentDescriptionForAutomation;

    /**
     * Overlay is abstract, requiring a subclass to be instantiated.
     * But parameters are declared here, so unfortunately we need
     * to pass in the id and set it here:
     */
    protected Overlay(String id)
    {
        // Only id is set here. Both bounds and the automation description stay null until
        // assigned.
        this.id = id;
    }
};
