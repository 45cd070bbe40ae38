/*
 * Scrollable frame holding child overlays for each orientation, with scrollable content bounds,
 * scroll-axis switches, and chunk grids of overlays.
 */
package com.ixvevo.android.discover.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
    public boolean showScrollIndicators;
    public Rect portraitScrollableBounds;
    public Rect landscapeScrollableBounds;
    public boolean allowVerticalScroll;
    public boolean allowHorizontalScroll;

    public final List<Overlay> portraitChildren;
    public final List<Overlay> landscapeChildren;

    /**
     * Three-level overlay arrays that are not created here and stay null until assigned.
     */
    public Overlay[][][] portraitOverlayChunkGrid;
    public Overlay[][][] landscapeOverlayChunkGrid;

    public ScrollableFrameOverlay(String id)
    {
        super(id);

        // By default neither axis scrolls, indicators show, and scrollable bounds stay null until
        // set.
        showScrollIndicators = true;
        allowVerticalScroll = false;
        allowHorizontalScroll = false;
        portraitScrollableBounds = null;
        landscapeScrollableBounds = null;
        portraitChildren = new ArrayList<Overlay>();
        landscapeChildren = new ArrayList<Overlay>();
    }
};
