package com.ixvevo.android.discover.image;

import android.graphics.Bitmap;

import com.ixvevo.android.discover.foliomodel.Dimension;

/**
 * BitmapPoolKey - Key used by bitmap pool to categorize available pooled bitmaps
 */
public class BitmapPoolKey
{
    private final Dimension _dimension;
    private final Bitmap.Config _config;

    /**
     * Constructor for BitmapPoolKey
     * @param dimension The dimension of the bitmap to pool
     * @param config The specific config for the pooled bitmap
     */
    public BitmapPoolKey(Dimension dimension, Bitmap.Config config)
    {
        // The Dimension is stored without a copy. Changing its width or height while the key is in
        // a map would break lookups.
        _dimension = dimension;
        _config = config;
    }

    /**
     * Returns the stored dimension
     * @return The stored dimension
     */
    public Dimension getDimension()
    {
        return _dimension;
    }

    /**
     * Returns the stored config
     * @return The stored config
     */
    public Bitmap.Config getConfig()
    {
        return _config;
    }

    /**
     * Performs the equals operation on the BitmapPoolKey against another object
     * @param object Object to compare against
     * @return True if the equals operation is satisfied, false otherwise
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof BitmapPoolKey)
        {
            BitmapPoolKey poolKey = (BitmapPoolKey) object;

            // && binds tighter than ||, so this reads as identity, or same config and equal
            // dimension.
            result = poolKey == this || _config == poolKey._config &&
                    _dimension.equals(poolKey._dimension);
        }

        return result;
    }

    /**
     * Returns the hash code for the BitmapPoolKey
     * @return The hash code for the BitmapPoolKey
     */
    @Override
    public int hashCode()
    {
        int hashCode;

        /*
         *  As long as a specific configuration does not conflict, use a constant key since
         *  dimensions are not actually needed until the second operation (equals) is executed
         */

        if (_config == Bitmap.Config.ARGB_8888)
        {
            // Every ARGB_8888 key shares this hash and lands in one bucket, and equals then
            // separates them by dimension. Equal keys always share a config, so they always take
            // the same branch.
            hashCode = 37 * 148;
        }
        else
        {
            hashCode = 37 * 74 + _dimension.hashCode();
        }

        return hashCode;
    }
}
