package com.ixvevo.android.discover.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * The class responsible for reference counting a PDF bitmap.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap
{
    private Rect _cropBox = null;
    private long _renderedDur = 0;

    /**
     * Constructs a PDF bitmap reference class.
     */
    public RefCountedPdfBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
    {
        // Released like any RefCountedBitmap, so it goes back to the same pool under the same
        // sample-size rule.
        super(bitmap, options, pool);
    }

    /**
     * Sets the crop box that describes the PDF bitmap properties.
     *
     * @param cropBox Rect describing the PDF bitmap properties.
     */
    public synchronized void setCropBox(Rect cropBox)
    {
        // The Rect is stored by reference, without a copy.
        _cropBox = cropBox;
    }

    /**
     * Retrieves the crop box that describes the PDF bitmap properties.
     *
     * @return Rect describing the PDF bitmap properties.
     */
    public synchronized Rect getCropBox()
    {
        return (_cropBox);
    }
}
