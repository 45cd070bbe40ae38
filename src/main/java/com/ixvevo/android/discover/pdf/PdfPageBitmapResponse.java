package com.ixvevo.android.discover.pdf;

import android.graphics.Rect;

import com.ixvevo.android.discover.image.RefCountedPdfBitmap;

/**
 * Status and pageNum start at -1 and the bitmap at null until a result is filled in.
 */
public class PdfPageBitmapResponse {
    // status of this getBitmap operation
    public int status = -1;

    public int pageNum = -1;

    // A ref count bitmap which was returned
    public RefCountedPdfBitmap refPdfBitmap = null;

    public Rect cropBox = null;
}
