package com.ixvevo.android.discover.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * Bitmap that is reference counted. This is essentially a simple wrapper around bitmap's for ref
 * counting.
 */
public class RefCountedBitmap
{
    private Bitmap _bitmap;
    /**
     * The creator holds the first reference.
     */
    private int _referenceCount = 1;
    private BitmapFactory.Options _options;
    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;
    private final BitmapPool _pool;

    /**
     * Create a RefCountedBitmap that is returned to the given pool when released
     *
     * @param bitmap The bitmap to reference, must not be null
     */
    public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, BitmapPool pool)
    {
        if (bitmap != null)
        {
            _bitmap = bitmap;
            _options = options;
            _pool = pool;
        }
        else
        {
            throw new NullPointerException("Must pass in a non-null bitmap!");
        }
    }

    /** Access the reference counted bitmap. */
    public synchronized Bitmap getBitmap()
    {
        return (_bitmap);
    }

    /**
     * "Retain" the bitmap, holding one more reference to it
     */
    public synchronized void retain()
    {
        _referenceCount++;
    }

    /**
     * "Release" the bitmap, dropping a reference to it until it reaches zero, when it will be
     * released.
     */
    public synchronized void release()
    {
        // Releasing more times than retained throws rather than letting the count go negative.
        if (_referenceCount == 0)
        {
            throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
        }

        _referenceCount--;

        if (_referenceCount == 0)
        {
            if (_bitmap != null)
            {
                boolean returned = false;

                if (_pool != null)
                {
                    // returnBitmap throws for an immutable bitmap, and returns false when it
                    // recycled the bitmap instead of pooling it.
                    returned = _pool.returnBitmap(_bitmap, _options);
                }

                // If the bitmap was not retained by BitmapPool, recycle it.
                if (!returned)
                {
                    _bitmap.recycle();
                }

                // After the last release, getBitmap() returns null.
                _bitmap = null;
            }
        }
    }

    /**
     * Sets options being reference by us
     */
    public void setOptions(BitmapFactory.Options options)
    {
        // Options decide whether release pools the bitmap. Only sample size 1 is pooled.
        _options = options;
    }

    /**
     * Sets the viewport for the bitmap.
     */
    public void setViewport(Rect viewport)
    {
        _viewport = viewport;
    }

    /**
     * Retrieves the viewport for the bitmap.
     *
     * @return The viewport set on the bitmap.
     */
    public Rect getViewport()
    {
        return (_viewport);
    }

    /**
     * Sets the scaling factor for the bitmap.
     */
    public void setScalingFactor(float scalingFactor)
    {
        _scalingFactor = scalingFactor;
    }

    /**
     * Retrieves the scaling factor for the bitmap.
     *
     * @return The scaling factor set on the bitmap.
     */
    public float getScalingFactor()
    {
        return (_scalingFactor);
    }

    public RefCountedPdfBitmap toPdf()
    {
        // Ownership moves to the new wrapper with a fresh count of 1. This wrapper keeps its
        // count, but its release no longer returns or recycles anything.
        RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(_bitmap, _options, _pool);

        pdfBitmap.setScalingFactor(_scalingFactor);
        pdfBitmap.setViewport(_viewport);
        _bitmap = null;

        return (pdfBitmap);
    }
}
