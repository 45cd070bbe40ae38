/*
 * Stand-in for the Tetra PDF engine's utilities (com.adobe.reader), which cannot be had here.
 * BitmapPool calls saveBitmapToSdCard only to dump bitmaps while debugging; it writes
 * bitmap_<index>.png to the external storage directory.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ARUtils {

	public static void saveBitmapToSdCard(int index, Bitmap bitmap) {
		File file = new File(Environment.getExternalStorageDirectory(), "bitmap_" + index + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			android.util.Log.e("ARUtils", "Could not save " + file, e);
		}
	}
}
