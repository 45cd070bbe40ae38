/*
 * Stand-in for the Tetra PDF engine's callback interface (com.adobe.reader), which cannot be had
 * here. Status codes as PdfAssetRenderer reads them: 0 ok, 1 wrong page, 5 timeout, 6 cancelled,
 * 7 out of memory.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {
	void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
