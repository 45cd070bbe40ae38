/*
 * Marks an asset as a raster image; it adds nothing to Asset's URI and size.
 */
package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
    public RasterAsset(Uri uri, Dimension size)
    {
        super(uri,size);
    }
}
