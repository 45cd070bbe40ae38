package com.ixvevo.android.discover.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.HorizontalJustification;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.ScalingBehavior;
import com.ixvevo.android.discover.foliomodel.VerticalJustification;
import com.ixvevo.android.discover.image.BitmapFactory;

public class PdfUtils {
    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;

    /**
     * Each side is rounded half up: a width of 101 at scale 0.5 gives 51.
     */
    public static Dimension calScaledSize(Dimension dimension, double scale) {
        Dimension scaledSize = new Dimension(
                (int) Math.round(dimension.width * scale),
                (int) Math.round(dimension.height * scale)
        );
        return scaledSize;
    }

    /**
     * Returns null and logs when either size is null or isNull(). ISOMORPHIC fits the overlay
     * inside the window and keeps its aspect ratio. ANISOMORPHIC stretches each axis separately.
     * Any other value, null included, uses scaleFactor. The frame is then clamped to the window.
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension desiredOverlaySize, ScalingBehavior scalingBehavior, double scaleFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        Rect rect = null;
        if (windowSize != null && !windowSize.isNull()) {
            if (desiredOverlaySize != null && !desiredOverlaySize.isNull()) {
                // First calculate scale multipliers
                double scaleX = (double) windowSize.width / desiredOverlaySize.width;
                double scaleY = (double) windowSize.height / desiredOverlaySize.height;

                if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                    // Window 1000x800 and overlay 500x200 give scaleX 2 and scaleY 4; ISOMORPHIC
                    // takes 2, which yields a 1000x400 frame.
                    scaleX = scaleY = Math.min(scaleX, scaleY);
                } else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                    // Keep the separate horizontal and vertical multipliers
                } else {
                    scaleX = scaleY = scaleFactor;
                }

                // Calculate width prior to limiting it to the width of the viewport
                int frameWidth = (int) Math.min(Math.round(desiredOverlaySize.width * scaleX), windowSize.width);
                // Calculate height prior to limiting it to the height of the viewport
                int frameHeight = (int) Math.min(Math.round(desiredOverlaySize.height * scaleY), windowSize.height);

                // Calculate our destination rectangle
                //
                // By default, if desiredOverlaySize == windowSize, the Rect should cover the entire window.
                int top;
                // With window height 800 and frame 400, TOP gives 0, BOTTOM 400 and center 200.
                // Integer division drops an odd pixel, so centering can sit one pixel nearer the
                // top.
                if (verticalJustification == VerticalJustification.TOP) {
                    top = 0;
                } else if (verticalJustification == VerticalJustification.BOTTOM) {
                    // Align bottom
                    top = (windowSize.height - frameHeight);
                } else {
                    // Align to center.
                    top = (windowSize.height - frameHeight) / 2;
                }

                int left;
                // A null justification falls through to centering, on both axes.
                if (horizontalJustification == HorizontalJustification.LEFT) {
                    // Already at left
                    left = 0;
                } else if (horizontalJustification == HorizontalJustification.RIGHT) {
                    // Align to right
                    left = (windowSize.width - frameWidth);
                } else {
                    // Align to center
                    left = (windowSize.width - frameWidth) / 2;
                }

                rect = new Rect(left, top, left + frameWidth, top + frameHeight);
            } else {
                DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
            }
        } else {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }

        return rect;
    }

    /**
     * windowSize and desiredOverlaySize must be non-null and not isNull, because
     * calculateOverlayOffset dereferences the computed rect. The unclipped size always uses
     * scaleFactor, whatever the scaling behavior.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension desiredOverlaySize, Rect visibleCanvasRect, ScalingBehavior scalingBehavior, double scaleFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        // Calculate what the overlay size would be without clipping to the viewport
        int extendedFrameWidth = (int) Math.round(desiredOverlaySize.width * scaleFactor);
        int extendedFrameHeight = (int) Math.round((desiredOverlaySize.height * scaleFactor));

        // Generate a rectangle based on that size
        Rect extendedFrameRect = new Rect(0, 0, extendedFrameWidth, extendedFrameHeight);

        // Offset it using our normal logic
        Point overlayXY = calculateOverlayOffset(windowSize, desiredOverlaySize, scalingBehavior, scaleFactor, verticalJustification, horizontalJustification);
        // Moves the frame to its on-screen position so it shares coordinates with
        // visibleCanvasRect.
        extendedFrameRect.offset(overlayXY.x, overlayXY.y);

        // Clip it to the visible canvas rectangle
        if (visibleCanvasRect != null && !visibleCanvasRect.isEmpty()) {
            // Only do the intersection if we think we got a valid visibleCanvasRect.
            extendedFrameRect.intersect(visibleCanvasRect);
        }

        // Adjust clipped rect to offset it within the frame. (i.e.: if the Frame originally started
        // at x = 10, and we clipped this rect to x = 20, then our overlaySrcRect's left will be set to 10 (10 px into the frame)
        if (overlayXY != null) {
            // Set Left
            int left;
            // Only the origin moves into frame coordinates; the clipped width and height are kept.
            if (extendedFrameRect.left >= overlayXY.x) {
                left = extendedFrameRect.left - overlayXY.x;
            } else {
                left = extendedFrameRect.left;
            }

            int top;
            if (extendedFrameRect.top >= overlayXY.y) {
                top = extendedFrameRect.top - overlayXY.y;
            } else {
                top = extendedFrameRect.top;
            }

            // Set extended frame rect/overlay src rect to what we've calculated.
            extendedFrameRect.set(left, top, (left + extendedFrameRect.width()), (top + extendedFrameRect.height()));
        }

        // If the frame and canvas don't overlap, intersect leaves the rect as it was, so the whole
        // frame comes back starting at 0,0.
        return extendedFrameRect;
    }

    /**
     * Scale that brings the longer page side to MAX_BITMAP_SIZE; a page whose longer side is half
     * that limit gives 2. Returns 1 when there is no asset or its size isNull.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {
        float multiplier = 1;

        if (pdfAsset != null && !pdfAsset.size.isNull()) {
            int pdfFrameDimension = Math.max(pdfAsset.size.width, pdfAsset.size.height);
            multiplier = (float) BitmapFactory.MAX_BITMAP_SIZE / pdfFrameDimension;
        }

        return multiplier;
    }

    private static Point calculateOverlayOffset(Dimension windowSize, Dimension desiredOverlaySize, ScalingBehavior scalingBehavior, double scaleFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        // Throws NullPointerException when the sizes are invalid, because calculateOverlayRect
        // then returns null.
        Rect rect = calculateOverlayRect(windowSize, desiredOverlaySize, scalingBehavior, scaleFactor, verticalJustification, horizontalJustification);
        return new Point(rect.left, rect.top);
    }
}
