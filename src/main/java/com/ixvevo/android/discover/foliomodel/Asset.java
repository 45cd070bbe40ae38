/*
 * Base for overlay media: a URI and size, with the URI checked non-null only when assertions are
 * enabled.
 */
package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

public abstract class Asset
{
    public Uri uri;
    public Dimension size;

    public Asset(Uri uri, Dimension size)
    {
        assert uri != null;

        this.uri = uri;
        this.size = size;
    }
}
