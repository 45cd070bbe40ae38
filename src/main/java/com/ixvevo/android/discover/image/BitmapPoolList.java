package com.ixvevo.android.discover.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Used to hold multiples of a discrete, pooled bitmap type
 */
public class BitmapPoolList
{
    private Time _lastAccessTime;
    private List<Bitmap> _bitmaps;

    /**
     * Constructor for BitmapPoolList
     */
    public BitmapPoolList()
    {
        // A new list starts as the most recently accessed one.
        _lastAccessTime = new Time();
        _lastAccessTime.setToNow();

        _bitmaps = new ArrayList<Bitmap>();
    }

    /**
     * Get a bitmap from the current list, or null if the list is empty
     */
    public synchronized Bitmap getBitmap()
    {
        Bitmap bitmap = null;

        if (_bitmaps.size() > 0)
        {
            // Bitmaps are taken from the front, and returnBitmap also inserts at the front, so the
            // last returned bitmap is reused first.
            bitmap = _bitmaps.remove(0);
        }

        if (bitmap != null)
        {
            // The access time changes only when a bitmap is actually taken.
            _lastAccessTime.setToNow();
        }

        return (bitmap);
    }

    /** Return the bitmap to the pool. */
    public synchronized boolean returnBitmap(Bitmap bitmap)
    {
        boolean result = false;

        // A null bitmap is ignored and returns false. An immutable bitmap throws, since it cannot
        // be erased for reuse.
        if (bitmap != null)
        {
            if (bitmap.isMutable())
            {
                /* Erase the color. */
                bitmap.eraseColor(0);
                _bitmaps.add(0, bitmap);
                _lastAccessTime.setToNow();
                result = true;
            }
            else
            {
                throw new IllegalArgumentException("Bitmap must be mutable!");
            }
        }

        return (result);
    }

    /**
     * Access the last pool access time.
     */
    public Time getLastAccessTime()
    {
        // Time holds whole seconds, so lists touched within the same second compare equal.
        return (_lastAccessTime);
    }

    /**
     * Drain and recycle bitmaps in the pool.
     */
    public synchronized int drain()
    {
        Iterator<Bitmap> bitmapIter = _bitmaps.iterator();
        int byteDrained = 0;

        while (bitmapIter.hasNext())
        {
            Bitmap bitmap = bitmapIter.next();

            byteDrained += bitmap.getByteCount();

            bitmap.recycle();
            bitmapIter.remove();
        }

        _bitmaps.clear();

        return (byteDrained);
    }

    /**
     * Removes whole bitmaps from the front until at least bytesToTrim bytes are freed. At least
     * one is removed from a non-empty list, even when bytesToTrim is zero or negative.
     */
    public synchronized int trim(int bytesToTrim)
    {
        Iterator<Bitmap> bitmapIter = _bitmaps.iterator();
        int byteDrained = 0;

        while (bitmapIter.hasNext())
        {
            Bitmap bitmap = bitmapIter.next();

            byteDrained += bitmap.getByteCount();

            bitmap.recycle();
            bitmapIter.remove();

            if (byteDrained >= bytesToTrim)
            {
                break;
            }
        }

        return (byteDrained);
    }

    public synchronized int getByteCount()
    {
        int bytes = 0;

        for (Bitmap bitmap : _bitmaps)
        {
            bytes += bitmap.getByteCount();
        }

        return (bytes);
    }

    /** Is the set of bitmap empty? */
    public synchronized boolean isEmpty()
    {
        return (_bitmaps.isEmpty());
    }
}
