/*
 * Decodes a raster asset's file into a ref-counted bitmap through the BitmapFactory, using the
 * path of the asset's URI; this renderer takes no scaling or viewport settings.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer
{
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(
            RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> scheduler,
            BitmapFactory bitmapFactory)
    {
        super(scheduler);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render()
    {
        // The decode runs on the calling thread, and the renderer keeps no state between calls.
        return _bitmapFactory.decodeFile(_asset.uri.getPath());
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
