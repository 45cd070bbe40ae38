/*
 * Marks an asset as HTML; it adds nothing to Asset's URI and size.
 */
package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset
{
    public HtmlAsset(Uri uri, Dimension size)
    {
        super(uri, size);
    }
}
