package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;

/**
 * A simple class used to describe a preview down to its specifics.
 */
public class PreviewDescriptor {

    public final Folio folio;

    public final Orientation orientation;

    public final Dimension dimensions;

    /**
     * Creates a new descriptor for a preview with the given orientation and width (the height is
     * calculated based on the folio dimensions).
     *
     * @param folio        The preview's folio.
     * @param orientation  The preview's orientation.
     * @param width        The preview's width.
     */
    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        this.folio = folio;
        this.orientation = orientation;

        // Zero and negative widths are both rejected, so callers must skip an orientation whose
        // width is not positive.
        if (width <= 0) {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        final TargetDimension targetDimensions = folio.getTargetDimensions();

        if (targetDimensions != null) {
            // Height keeps the folio's narrow-to-wide ratio. For example, narrow 768, wide 1024
            // and width 384 give scale 2.0 and height 512.
            final double scale = targetDimensions.narrowDimension / (double) width;
            final int height = (int) (targetDimensions.wideDimension / scale);

            this.dimensions = new Dimension(width, height);
        } else {
            // Fall back to a roughly 16:9 aspect ratio.
            final int height = (int) (width * 1.777);

            // Width 300 gives height 533, with the fraction truncated.
            this.dimensions = new Dimension(width, height);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (other instanceof PreviewDescriptor &&
                ((PreviewDescriptor) other).folio.equals(this.folio) &&
                ((PreviewDescriptor) other).orientation.equals(this.orientation) &&
                ((PreviewDescriptor) other).dimensions.width == this.dimensions.width) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Each shift by 2 makes room for the next field, and overflow simply wraps.
        int hashCode = folio.hashCode();
        hashCode = hashCode << 2;
        hashCode += orientation.hashCode();
        hashCode = hashCode << 2;
        hashCode += dimensions.hashCode();

        return hashCode;
    }

    @Override
    public String toString() {
        return folio.getMagazineTitle() + ", " + orientation.toString() + ", " +
                dimensions.toString();
    }
}
