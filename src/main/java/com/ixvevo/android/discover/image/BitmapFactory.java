/*
 * Decodes image files and byte arrays into bitmaps whose edges stay within a per-device maximum,
 * reusing memory from an injected BitmapPool where it can. Each decode first reads only the image
 * bounds. It then derives a power-of-two sample size with getMinimumInSampleSize and scales the
 * dimensions with getScaledDimensions. Unscaled images are decoded into a pooled bitmap of
 * matching size, while downsampled ones are decoded fresh and then wrapped in a reference count by
 * the pool. Scaling, PDF copies and resource release also go through the pool, and an
 * out-of-memory error during asset decoding is reported to the MemoryManager.
 */
package com.ixvevo.android.discover.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapFactory
{
    /**
     * Computed once at class load from the system display metrics, before any injection happens;
     * every sample-size calculation compares against it.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    /**
     * Static, so BitmapFactory$$StaticInjection fills it rather than the per-instance adapter.
     */
    @Inject
    static DeviceUtils _deviceUtils;
    @Inject
    SettingsService _settingService;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    BitmapPool _bitmapPool;
    @Inject
    FolioViewModel _model;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    FileUtils _fileUtils;

    @Inject
    public BitmapFactory()
    {
        // Injects the @Inject annotated fields through the application graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);

    }

    /**
     * Decodes an asset outside the pool, reusing the Options passed back from the previous call.
     * The bitmap left in options.inBitmap serves as the decode target only when the sample size is
     * 1 and its width and height equal the asset's size; otherwise it is recycled and the sample
     * size is recomputed. The returned Options carries the new bitmap in inBitmap, or null if
     * decoding failed, so callers feed it into the next call.
     */
    public Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay, IContentLifecycle.LifecycleState lifecycleState, Asset asset, Options options)
    {
        Bitmap bitmap = null;
        // On a first call inMutable is set, so the decoded result can later serve as an inBitmap
        // reuse target.
        if(options == null)
        {
            options = new Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        }
        else
        {
            //This asset is a different size, recycle the current bitmap and re calculate the inSampleSize
            if(options.inBitmap != null &&
                    (options.inSampleSize != 1 ||
                            asset.size.width != options.inBitmap.getWidth() ||
                            asset.size.height != options.inBitmap.getHeight()))
            {
                // Recycling frees the old pixels at once, and clearing inBitmap keeps the decoder
                // from writing into a recycled bitmap.
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
            else if(options.inBitmap == null)
            {
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }

        String filepath =  asset.uri.getPath();
        try
        {
            bitmap = android.graphics.BitmapFactory.decodeFile(filepath, options);
        }
        catch(OutOfMemoryError oom)
        {
            // The bitmap stays null here, so the returned options hold no inBitmap and the next
            // call computes a fresh sample size.
            _memoryManager.onOutOfMemory(overlay, lifecycleState);
        }

        options.inBitmap = bitmap;
        return options;
    }

    public RefCountedBitmap decodeFile(String filepath)
    {
        RefCountedBitmap bitmap = null;

        // Normalizing comes first so that the bounds read and the later decode open the same path.
        filepath = _fileUtils.normalizeUnicodeInFilePath(filepath);
        Dimension dimensions = getDimensions(filepath);
        // Example with a 2048 limit: a 5000x3000 file gets sample size 4 and scaled dimensions of
        // 1250x750.
        int inSampleSize = getMinimumInSampleSize(dimensions);
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        android.graphics.BitmapFactory.Options options;

        Bitmap _decodedBitmap;
        // Only unscaled images are decoded into a pooled bitmap, since the reuse target must match
        // the output size.
        if(inSampleSize == 1)
        {
            // When the pool supplies no bitmap of these dimensions, nothing is decoded and null is
            // returned below.
            bitmap = _bitmapPool.getBitmap(dimensions, Config.ARGB_8888, false);
            if(bitmap != null)
            {
                options = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), inSampleSize);
                _decodedBitmap = android.graphics.BitmapFactory.decodeFile(filepath, options);

                // The decoder may allocate a new bitmap instead of writing into the supplied one.
                // Any result other than the pooled bitmap itself counts as failure, and the pooled
                // reference is released rather than kept.
                if(_decodedBitmap == null || _decodedBitmap != bitmap.getBitmap())
                {
                    bitmap.release();
                    bitmap = null;
                }
                else
                {
                    bitmap.setOptions(options);
                }
            }
        }
        else
        {
            // Downsampled images get no reuse target; the pool wraps them in a reference count
            // after decoding.
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            _decodedBitmap = android.graphics.BitmapFactory.decodeFile(filepath, options);
            bitmap = _bitmapPool.refCountBitmap(_decodedBitmap, options);
        }

        if(bitmap == null)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return bitmap;
    }

    /**
     * Same flow as decodeFile, but reads the bounds and pixels from length bytes of data starting
     * at offset.
     */
    public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length)
    {
        RefCountedBitmap bitmap = null;
        Dimension dimensions = getDimensions(data, offset, length);
        int inSampleSize = getMinimumInSampleSize(dimensions);
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        android.graphics.BitmapFactory.Options options;

        Bitmap _decodedBitmap;
        if(inSampleSize == 1)
        {
            bitmap = _bitmapPool.getBitmap(dimensions, Config.ARGB_8888, false);
            if(bitmap != null)
            {
                options = _bitmapUtils.createOptionsToRecycle(bitmap.getBitmap(), 1);
                _decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);

                if(_decodedBitmap == null || _decodedBitmap != bitmap.getBitmap())
                {
                    DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
                    bitmap.release();
                    bitmap = null;
                }
                else
                {
                    bitmap.setOptions(options);
                }
            }
        }
        else
        {
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            _decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
            bitmap = _bitmapPool.refCountBitmap(_decodedBitmap, options);
        }

        if(bitmap == null)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return bitmap;
    }

    /**
     * Returns the smallest power of two that brings the longer edge to at most MAX_BITMAP_SIZE, or
     * 1 when both edges already fit. Example with a 2048 limit and a 5000x3000 image:
     * ceil(5000/2048) = 3, ceil(log2 3) = 2, so the result is 2^2 = 4. When the edges are equal,
     * the height is used, which gives the same value.
     */
    public int getMinimumInSampleSize(Dimension dimensions)
    {
        int minValue = MAX_BITMAP_SIZE;

        if(dimensions.width > minValue || dimensions.height > minValue)
        {

            //Take the largest of the two and divide it by our minimum value rounding up.
            int largest = dimensions.width > dimensions.height ?
                    (int)Math.ceil((double)dimensions.width / (double)minValue) :
                    (int)Math.ceil((double)dimensions.height / (double)minValue);

            //Power function to ensure that Bitmap will always be properly downsampled
            return (int)Math.pow(2,
                    (int)Math.ceil(
                            Math.log(largest) / Math.log(2)));
        }

        return 1;
    }

    /**
     * Sample size 1 returns the same Dimension object; other sizes truncate by integer division,
     * so 1001x751 at 2 gives 500x375.
     */
    public Dimension getScaledDimensions(Dimension dimensions, int inSampleSize)
    {
        if (inSampleSize < 1)
        {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        return (inSampleSize != 1)
                ?   new Dimension ( dimensions.width / inSampleSize,
                                    dimensions.height / inSampleSize)
                :   dimensions;
    }

    /**
     * Returns the input unchanged when it already has the requested size. Otherwise it draws the
     * input, stretched with bitmap filtering, into a pooled bitmap of width by height and returns
     * that one. The input reference is not released here, so the caller still owns it.
     */
    public RefCountedBitmap createScaledBitmap(RefCountedBitmap currentRefBitmap, int width, int height)
    {
        RefCountedBitmap result = currentRefBitmap;
        Bitmap input = result.getBitmap();

        int _width = input.getWidth();
        int _height = input.getHeight();

        if(width != _width || height != _height)
        {
            result = _bitmapPool.getBitmap(new Dimension(width, height), Config.ARGB_8888, false);

            final Canvas canvas = new Canvas();
            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            canvas.setBitmap(result.getBitmap());

            canvas.drawBitmap(input, null, new Rect(0, 0, width, height), paint);
            // The scaled bitmap was produced by drawing rather than decoding, so it carries no
            // decode options.
            result.setOptions(null);
        }
        return result;
    }

    /**
     * Returns null for a null bitmap. Otherwise it copies the bitmap with the same config and
     * mutability and wraps the copy for the pool, leaving the caller's bitmap untouched.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap)
    {
        RefCountedPdfBitmap result = null;
        if(bitmap != null)
        {
            // The pool is drained only when it reports it cannot fit a copy of this size; the copy
            // is made either way.
            if(!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()))
            {
                _bitmapPool.drain(); //Bitmap pool not big enough to create a full copy - attempt to free some space
            }

            Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());

            final android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bitmapCopy, 1);
            result = _bitmapPool.refCountPdfBitmap(bitmapCopy, options);
        }

        return result;
    }

    /**
     * Delegates entirely to the pool, passing the same force flag.
     */
    public void releaseResources(boolean force)
    {
        _bitmapPool.releaseResources(force);
    }

    /**
     * With inJustDecodeBounds set, the decoder reads only the header into outWidth and outHeight
     * and allocates no pixels.
     */
    private Dimension getDimensions(String filepath)
    {
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(filepath, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Byte-array twin of the file variant; it reads bounds from the given slice only.
     */
    private Dimension getDimensions(byte[] data, int offset,  int length)
    {
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    /**
     * Picks 2048 unless the longer screen edge exceeds it, then 4096. For example, a 1920x1080
     * screen gives 2048 and a 2560x1600 screen gives 4096. Edges above 4096 are logged as
     * unsupported but still get 4096.
     */
    private static int getMaxBitmapSize()
    {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        final int largest = Math.max(metrics.widthPixels, metrics.heightPixels);
        int maxbitmapSize = 2048;

        if(largest > maxbitmapSize)
        {
            //Limit the maxiumu bitmap size know to be supported.
            if(largest > 2048 && largest <= 4096)
            {
                maxbitmapSize = 4096;
            }
            else
            {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", largest);
                maxbitmapSize = 4096;
            }
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxbitmapSize);
        return maxbitmapSize;
    }
}
