/*
 * Static image overlay with image and PDF thumbnail assets for each orientation, background
 * colours, and scaling and justification settings.
 */
package com.ixvevo.android.discover.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay
{
    public Asset portraitAsset;
    public Asset portraitPdfThumbnail;
    public Asset landscapeAsset;
    public Asset landscapePdfThumbnail;
    public int backgroundColor;
    public int pdfBackgroundColor;
    public ScalingBehavior scalingBehavior;
    public VerticalJustification verticalJustification;
    public HorizontalJustification horizontalJustification;

    public ImageOverlay(String id)
    {
        super(id);

        // Defaults: transparent image background, white PDF background, no scaling, and the image
        // centred on both axes.
        backgroundColor = Color.TRANSPARENT;
        scalingBehavior = ScalingBehavior.NONE;
        verticalJustification = VerticalJustification.CENTER;
        horizontalJustification = HorizontalJustification.CENTER;
        pdfBackgroundColor = Color.WHITE;
    }
}
