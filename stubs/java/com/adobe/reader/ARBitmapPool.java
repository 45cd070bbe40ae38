/*
 * Stand-in for the Tetra PDF engine's bitmap pool glue (com.adobe.reader), which cannot be had
 * here. It hands the engine's calls on to the app's BitmapPool.
 */
package com.adobe.reader;

import com.ixvevo.android.discover.image.BitmapPool;

public class ARBitmapPool {

	private final BitmapPool _bitmapPool;

	public ARBitmapPool(BitmapPool bitmapPool) {
		_bitmapPool = bitmapPool;
	}

	public void clear() {
		_bitmapPool.drain();
	}

	public void onNewPDFDocument() {
	}

	public void releaseResource() {
		_bitmapPool.releaseResources(false);
	}
}
