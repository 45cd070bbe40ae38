package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset
{
    // PDF pages are zero-based ( 0, 1, 2... ) PDF pages are defined to start at zero and increment to pageCount - 1
    public int pageIndex;

    public PdfAsset(Uri uri, int pageIndex, Dimension size)
    {
        super(uri, size);

        // pageIndex is stored as given. Nothing here checks that it is non-negative or below the
        // page count.
        this.pageIndex = 0;
        this.pageIndex = pageIndex;
    }
}
