package com.ixvevo.android.discover.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.adobe.reader.ARUtils;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Pool that caches bitmaps to minimize recreation of bitmaps. In the event that bitmaps cannot be
 * created (estimated), the bitmap pool can be drained to create more memory headroom for creating
 * bitmaps.
 */
@Singleton
public class BitmapPool
{
    @Inject DeviceUtils _deviceUtils;
    @Inject BitmapUtils _bitmapUtils;

    /**
     * Holds idle bitmaps waiting for reuse, grouped by size and config. Every bitmap held here
     * counts toward _curMemoryRetained.
     */
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap;
    /**
     * Holds the bitmaps currently handed out. Weak keys let a bitmap drop out once it is
     * collected, so this set never keeps one alive.
     */
    private final Set<Bitmap> _weakReferencedBitmapSet;

    private int _maxMemoryUsage;
    /**
     * Counts bytes of idle pooled bitmaps only. Bitmaps that are handed out are not counted.
     */
    private int _curMemoryRetained;
    private final int _maxMemoryBeforeBitmapPoolDrain;

    @Inject
    public BitmapPool()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
        _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());

        _maxMemoryUsage = 0;
        _curMemoryRetained = 0;
        // getMaxMemory() is treated as megabytes. For 256 this gives 268,435,456 bytes and a drain
        // threshold of about 214,748,364 (80%).
        _maxMemoryBeforeBitmapPoolDrain = (int) (_deviceUtils.getMaxMemory() * 1024 * 1024 * 0.8f);

        /* Retained bitmaps may use up to half of the max memory. */
        _maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
    }

    /**
     * Gets the specified bitmap either from the pool or newly allocated.
     *
     * @param dimension
     * @param config
     * @param forceCreate
     * @return A reference to a bitmap, or null if none could be created.
     */
    public synchronized RefCountedBitmap getBitmap(Dimension dimension, Bitmap.Config config, boolean forceCreate)
    {
        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(key);

        Bitmap bitmap = null;

        if (bitmapPoolList != null)
        {
            bitmap = bitmapPoolList.getBitmap();
        }

        RefCountedBitmap bitmapRef;

        if (bitmap != null)
        {
            // The bitmap leaves the pool, so its bytes stop counting as retained.
            _curMemoryRetained -= bitmap.getByteCount();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", dimension.width, dimension.height, forceCreate, config);

            // Null options become sample size 1, so releasing this reference returns the bitmap to
            // the pool.
            bitmapRef = createRefCountedBitmap(bitmap, null, false);
        }
        else if (canCreateBitmap(dimension, config))
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, forceCreate, config);
            bitmapRef = createBitmap(dimension, config);
        }
        else
        {
            // Every idle pooled bitmap is recycled before the next attempt.
            drain();

            // With forceCreate the estimate is checked again after draining, and null is returned
            // if it still fails. Without it the bitmap is allocated regardless of the estimate.
            if (forceCreate)
            {
                if (canCreateBitmap(dimension, config))
                {
                    DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", dimension.width, dimension.height, forceCreate, config);
                    bitmapRef = createBitmap(dimension, config);
                }
                else
                {
                    bitmapRef = null;
                }
            }
            else
            {
                bitmapRef = createBitmap(dimension, config);
            }
        }

        return (bitmapRef);
    }

    /**
     * Check if the bitmap can be retrieved
     *
     * @param dimension
     * @param config
     * @return true if can be retrieved, else false
     */
    public synchronized boolean canGetBitmap(Dimension dimension, Bitmap.Config config)
    {
        BitmapPoolKey key = new BitmapPoolKey(dimension, config);
        BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(key);

        // Only reports whether an idle pooled bitmap exists. It says nothing about whether a new
        // one fits.
        return ((bitmapPoolList != null) && !bitmapPoolList.isEmpty());
    }

    /**
     * Check if the bitmap can be created
     *
     * @param dimension
     * @param config
     * @return true if can be created, else false
     */
    public synchronized boolean canCreateBitmap(Dimension dimension, Bitmap.Config config)
    {
        int curMemory = _deviceUtils.getCurrentMemoryUsage();
        int estimatedBitmapSizeInBytes = _bitmapUtils.getEstimatedBitmapSizeInBytes(dimension.width, dimension.height, config);
        boolean result = true;

        // Compares process usage plus the estimated size against the 80% threshold. With a
        // 214,748,364 byte threshold, 200,000,000 bytes in use and a bitmap estimated at 4,000,000
        // bytes still passes.
        if ((curMemory + estimatedBitmapSizeInBytes) > _maxMemoryBeforeBitmapPoolDrain)
        {
            result = false;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", result, curMemory, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(),
                getRetainedBitmapByteCount());

        return (result);
    }

    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config)
    {
        Dimension dimension = new Dimension(width, height);

        return (canCreateBitmap(dimension, config));
    }

    /**
     * Create a RefCountedBitmap referencing the specified bitmap.
     *
     * @param bitmap
     * @return A RefCountedBitmap that holds a reference to the specified bitmap.
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, BitmapFactory.Options options)
    {
        RefCountedBitmap bitmapRef = null;

        // Any sample size is referenced: on release a mutable full-resolution bitmap (sample size
        // 1) is pooled, any other recycled. A null bitmap yields null.
        if (bitmap != null)
        {
            bitmapRef = createRefCountedBitmap(bitmap, options, false);
        }

        return (bitmapRef);
    }

    /**
     * Create a RefCountedPdfBitmap referencing the specified bitmap.
     *
     * @param bitmap
     * @return A RefCountedPdfBitmap that holds a reference to the specified bitmap.
     */
    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, BitmapFactory.Options options)
    {
        RefCountedPdfBitmap pdfBitmapRef = null;

        // Only full-resolution decodes (sample size 1) are wrapped as PDF bitmaps.
        if ((bitmap != null) && (options.inSampleSize == 1))
        {
            pdfBitmapRef = (RefCountedPdfBitmap) createRefCountedBitmap(bitmap, options, true);
        }

        return (pdfBitmapRef);
    }

    /**
     * Return the bitmap to the pool. If the options do not have a sample size of 1, the bitmap is
     * recycled instead of pooled.
     *
     * @param bitmap The bitmap to return to the pool.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap, BitmapFactory.Options options)
    {
        boolean result = false;

        if ((bitmap != null) && bitmap.isMutable())
        {
            Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());

            // A bitmap this pool never handed out is still accepted. The mismatch is only logged.
            if (!removeWeakReferencedBitmap(bitmap))
            {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", dimension.width, dimension.height, bitmap.getConfig());
            }

            // Only sample size 1 bitmaps are pooled. Null options or any other size recycles the
            // bitmap here and returns false.
            if ((options != null) && (options.inSampleSize == 1))
            {
                BitmapPoolKey key = new BitmapPoolKey(dimension, bitmap.getConfig());

                BitmapPoolList bitmapPoolList = _retainedBitmapMap.get(key);

                if (bitmapPoolList == null)
                {
                    bitmapPoolList = new BitmapPoolList();
                    _retainedBitmapMap.put(key, bitmapPoolList);
                }

                bitmapPoolList.returnBitmap(bitmap);
                // Bytes are added before trim so the new bitmap counts toward the limit. trim may
                // evict from any list, including this one.
                _curMemoryRetained += bitmap.getByteCount();
                trim();
                result = true;
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width, dimension.height, bitmap.getConfig());
            }
            else
            {
                /*
                 * bitmap is not pooled and needs to be recycled explicitly.
                 */
                bitmap.recycle();
            }
        }
        else
        {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }

        return (result);
    }

    /**
     * Drain free bitmaps from the pool.
     *
     * @return The amount of bytes drained from the pool.
     */
    public synchronized int drain()
    {
        int byteDrained = 0;

        Set<Entry<BitmapPoolKey, BitmapPoolList>> entrySet = _retainedBitmapMap.entrySet();

        for (Entry<BitmapPoolKey, BitmapPoolList> bitmapPoolEntry : entrySet)
        {
            BitmapPoolKey key = bitmapPoolEntry.getKey();
            BitmapPoolList bitmapPoolList = bitmapPoolEntry.getValue();

            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());

            byteDrained += bitmapPoolList.drain();
        }

        if (byteDrained > 0)
        {
            // Garbage collection is only requested when something was actually freed.
            System.gc();
        }

        // The map is cleared after the loop, because removing entries while iterating the entry
        // set would throw.
        _retainedBitmapMap.clear();
        _curMemoryRetained = 0;

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);

        return (byteDrained);
    }

    public synchronized int getRetainedBitmapByteCount()
    {
        int bytes = 0;

        for (BitmapPoolList pool : _retainedBitmapMap.values())
        {
            bytes += pool.getByteCount();
        }

        return (bytes);
    }

    /**
     * Release resources held by BitmapPool.
     */
    public synchronized void releaseResources(boolean traceWeakBitmaps)
    {
        int byteDrained = drain();

        // drain() already requested a collection if it freed bytes. This covers the case where it
        // freed none, so the weak set below holds only bitmaps still referenced.
        if (byteDrained == 0)
        {
            System.gc();
        }

        int weakReferencedBitmapByteCount = 0;

        // Bitmaps left here are still referenced somewhere else after collection.
        for (Bitmap bitmap : _weakReferencedBitmapSet)
        {
            weakReferencedBitmapByteCount += bitmap.getByteCount();
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", byteDrained, weakReferencedBitmapByteCount);

        if (traceWeakBitmaps)
        {
            dumpWeakReferencedBitmaps();
        }
    }

    /**
     * Create a reference counted bitmap and add it to the weak reference list.
     *
     * @param bitmap
     * @param isPdf  true if it is a RefCountedPdfBitmap, else false.
     */
    private synchronized RefCountedBitmap createRefCountedBitmap(Bitmap bitmap, BitmapFactory.Options options, boolean isPdf)
    {
        RefCountedBitmap bitmapRef;

        if (isPdf)
        {
            // Null options default to sample size 1, so the bitmap is pooled again on release.
            bitmapRef = new RefCountedPdfBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, BitmapPool.this);
        }
        else
        {
            bitmapRef = new RefCountedBitmap(bitmap, (options == null) ? _bitmapUtils.createOptionsToRecycle(bitmap, 1) : options, BitmapPool.this);
        }

        // The bitmap is tracked only weakly. returnBitmap removes it again.
        _weakReferencedBitmapSet.add(bitmap);

        return (bitmapRef);
    }

    /**
     * Remove the bitmap from weak reference list.
     *
     * @param bitmap
     * @return true if successfully removed
     */
    private synchronized boolean removeWeakReferencedBitmap(Bitmap bitmap)
    {
        return (_weakReferencedBitmapSet.remove(bitmap));
    }

    private synchronized RefCountedBitmap createBitmap(Dimension dimension, Bitmap.Config config)
    {
        RefCountedBitmap refcountedBitmap = null;

        // An invalid dimension returns null without allocating.
        if (dimension.isValid())
        {
            Bitmap bitmap = Bitmap.createBitmap(dimension.width, dimension.height, config);

            if (bitmap != null)
            {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", dimension.width, dimension.height, config);

                refcountedBitmap = createRefCountedBitmap(bitmap, null, false);
            }
            else
            {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", dimension.width, dimension.height, config);
        }

        return (refcountedBitmap);
    }

    /**
     * Trim the least recently accessed bitmap lists until the retained memory drops below the max
     * memory available for the bitmap pool.
     */
    private synchronized void trim()
    {
        // Nothing happens below the limit, which is half of max memory.
        if (_curMemoryRetained >= _maxMemoryUsage)
        {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);

            do
            {
                // The least recently accessed non-empty list is trimmed first.
                BitmapPoolList poolToBeTrimmed = getBitmapListToBeTrimmed();

                if (poolToBeTrimmed != null)
                {
                    // Only the excess is requested. For example, 140,000,000 retained against a
                    // 134,217,728 limit asks for 5,782,272 bytes. Whole bitmaps are removed, so
                    // more may be freed.
                    int bytesToTrim = _curMemoryRetained - _maxMemoryUsage;

                    _curMemoryRetained -= poolToBeTrimmed.trim(bytesToTrim);
                }
                else
                {
                    /* Nothing to trim */
                    break;
                }
            }
            while (_curMemoryRetained > _maxMemoryUsage);

            // Recomputed from the lists so the counter matches what is actually held after
            // trimming.
            _curMemoryRetained = getRetainedBitmapByteCount();
        }
    }

    /**
     * Returns null when every list is empty.
     */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed()
    {
        BitmapPoolList trimmedPool = null;

        for (BitmapPoolList pool : _retainedBitmapMap.values())
        {
            if ((trimmedPool == null) && !pool.isEmpty())
            {
                trimmedPool = pool;

                continue;
            }

            if (!pool.isEmpty())
            {
                // On a tie the list found first is kept, since before() is false for equal times.
                if (pool.getLastAccessTime().before(trimmedPool.getLastAccessTime()))
                {
                    trimmedPool = pool;
                }
            }
        }

        return (trimmedPool);
    }

    private synchronized int getInUseBitmapByteCount()
    {
        // Counts bytes of handed-out bitmaps that are neither returned nor collected.
        int byteCount = 0;

        for (Bitmap bitmap : _weakReferencedBitmapSet)
        {
            byteCount += bitmap.getByteCount();
        }

        return (byteCount);
    }

    private synchronized void dumpWeakReferencedBitmaps()
    {
        int bitmapIndex = 0;

        // Each bitmap is written to storage with a running index starting at 0.
        for (Bitmap bitmap : _weakReferencedBitmapSet)
        {
            ARUtils.saveBitmapToSdCard(bitmapIndex++, bitmap);
        }
    }
}
