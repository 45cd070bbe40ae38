package com.ixvevo.android.discover.pdf;

import android.graphics.Rect;

import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.HorizontalJustification;
import com.ixvevo.android.discover.foliomodel.ScalingBehavior;
import com.ixvevo.android.discover.foliomodel.VerticalJustification;

/**
 * One render request. MuPdfDocument reads pageNum, zoomLevel, srcRect, declaredSize and isOverlay,
 * so srcRect and declaredSize must be set before rendering.
 */
public class PdfPageBitmapRequest {

    /* Path to local PDF file */
    public String filePath = null;

    // Document page number
    public int pageNum = -1;

    // zoom level for this bitmap
    public double zoomLevel = 1.0;

    // The zoom level for the anchor bitmap
    public double anchorZoomLevel = 1.0;

    // The source cropping rectangle
    public Rect srcRect = null;

    // PDF page declared size
    public Dimension declaredSize = null;

    // A viewport's window size in pixels
    public Dimension windowSize = null;

    // The visible rectangle in window
    public Rect viewportRect = null;

    // Is this page bitmap for overlay content
    public boolean isOverlay = false;

    // The rendering object's scaling behavior
    public ScalingBehavior scalingBehavior = null;

    // The rendering object's horizontal justification
    public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;

    // The rendering object's vertical justification
    public VerticalJustification verticalJustification = VerticalJustification.TOP;


}
