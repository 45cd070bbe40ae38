package com.ixvevo.android.discover.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
    public Asset portraitAsset;
    public Rect portraitInitialViewport;
    public Asset landscapeAsset;
    public Rect landscapeInitialViewport;
    /**
     * The anchor point to use as the pivot point when a zoom event occurs.
     */
    public PointF anchorPoint;

    /**
     * Assets and initial viewports stay null until set. Only the anchor gets a default, given as
     * fractions of the viewport.
     */
    public ImagePanOverlay(String id)
    {
        super(id);

        // By default, use the center of the viewport as the anchor point.
        anchorPoint = new PointF(0.5f, 0.5f);
    }
}
