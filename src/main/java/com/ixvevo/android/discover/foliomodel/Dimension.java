package com.ixvevo.android.discover.foliomodel;

/**
 * A width and height in pixels. The fields are public and mutable, so an instance used as a map key
 * must not be changed while it is in the map.
 */
public class Dimension
{
    public static final Dimension NULL = new Dimension(0, 0);

    public int width;
    public int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * No usable size: both sides are 0.
     */
    public boolean isNull()
    {
        return width == 0 && height == 0;
    }

    /**
     * Both sides are positive, so a bitmap of this size can be made.
     */
    public boolean isValid()
    {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Dimension)
        {
            Dimension other = (Dimension) o;
            return width == other.width && height == other.height;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return 31 * width + height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
