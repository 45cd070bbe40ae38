/*
 * Builds decode options that reuse an existing bitmap's memory, and estimates a bitmap's size in
 * bytes as width times height times the bytes per pixel of its config.
 */
package com.ixvevo.android.discover.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils
{

	@Inject
	public BitmapUtils()
	{
	}

	public BitmapFactory.Options createOptionsToRecycle(Bitmap oldBitmap, int samplingRate)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inBitmap = oldBitmap;
		options.inSampleSize = samplingRate;
		// Marking the decoded bitmap mutable lets it in turn be passed as inBitmap to a later
		// decode.
		options.inMutable = true;
		return options;
	}

	public int getEstimatedBitmapSizeInBytes(int width, int height)
	{
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config)
	{
		// For example, 1080 x 1920 at ARGB_8888 gives 1080 * 1920 * 4 = 8,294,400 bytes.
		return width * height * getBytesPerPixel(config);
	}


	public int getBytesPerPixel(Bitmap.Config config)
	{
		switch (config)
		{
			case ARGB_8888:
				return 4;
			case ARGB_4444:
				// From KitKat on, ARGB_4444 is counted as 4 bytes per pixel.
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 4 : 2;
			case RGB_565:
				return 2;
			case ALPHA_8:
				return 1;
			default:
				// Any config not listed above reaches this branch.
				throw new IllegalArgumentException("Unsupported config: " + config);
		}
	}
}
