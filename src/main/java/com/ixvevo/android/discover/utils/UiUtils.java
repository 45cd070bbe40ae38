package com.ixvevo.android.discover.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils
{
	/**
	 * Convert Device Independent Pixels (dps) into Pixels (px)
	 * @param metrics display metrics for the view currently displayed
	 * @param dps the number of dps you wish to convert
	 * @return the pixels that correspond to the number of dps
	 */
	public static int dpToPx(DisplayMetrics metrics, float dps)
	{
		// Uses the physical horizontal dpi rather than metrics.density. For example, xdpi 320
		// gives 2 px per dp, so 10 dp becomes 20 px.
		float usersHardwareDotPitch = metrics.xdpi; // how many dpi does this user's screen have
		float baselineDotPitch = 160;               // the baseline pixels to dp is 160 dpi

		float offset = usersHardwareDotPitch / baselineDotPitch; // how different is our user's screen pitch compared to the baseline?

		return Math.round(offset * dps);
	}

	/**
	 * Convert Scaled Pixels into Pixels
	 * @param metrics display metrics for the view currently displayed
	 * @param sps the number of sps you wish to convert
	 * @return the pixels that correspond to the number of sps
	 */
	public static int spToPx(DisplayMetrics metrics, float sps)
	{
		// scaledDensity includes the user's font scale. For example, density 2 with font scale
		// 1.15 gives 2.3, so 10 sp becomes 23 px.
		float scaledDensity = metrics.scaledDensity; // how many hardware pixels in a scaled-device-independent pixel
		return Math.round(scaledDensity * sps); // How many pixels are equivalent to the scaled-device-independent pixels we have
	}

	@SuppressLint("NewApi")
	public static void postInvalidateWithCompatibility(View view) {
		// postInvalidateOnAnimation exists from API 16, and the lint suppression covers older
		// minimum SDKs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else
			view.postInvalidate();
	}

	public static void postVisibility(final View view, final int visibility) {
		// Views must be changed on the main thread. From any other thread the change is posted and
		// happens later, not before this method returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			view.setVisibility(visibility);
		} else {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setVisibility(visibility);
				}
			});
		}
	}

	/**
	 * x and y must be screen coordinates, because the view's bounds are taken on screen. Fractions
	 * are truncated, and the right and bottom edges are excluded by Rect.contains.
	 */
	public static boolean childViewHitTest(View view, float x, float y) {
		Rect itemRect = new Rect();
		int[] itemRectLocationOnScreen = new int[2];

		view.getLocationOnScreen(itemRectLocationOnScreen);
		int itemRectLeft = itemRectLocationOnScreen[0];
		int itemRectTop = itemRectLocationOnScreen[1];

		int itemRectRight = itemRectLeft + view.getWidth();
		int itemRectBottom = itemRectTop + view.getHeight();
		itemRect.set(itemRectLeft, itemRectTop, itemRectRight, itemRectBottom);

		return (itemRect.contains((int) x, (int) y));
	}

	/**
	 *
	 * @param childViewport the <code>Rect</code> of the child view
	 * @param parentViewport the viewport of the parent, can be null in which case child will be empty
	 * @param child the rect that will hold the result
	 */
	public static void setChildViewportRectRelativeToParentViewportRect(Rect childViewport, Rect parentViewport, Rect child) {
		// The result is the visible part of childViewport, shifted to the child's own origin. For
		// example, parent (0,0,100,100) and child (50,50,150,150) intersect at (50,50,100,100),
		// which yields (0,0,50,50).
		if (child == null)
			throw new IllegalArgumentException("Child Viewport should not be null");
		if (parentViewport == null) {
			child.set(0, 0, 0, 0);
		} else {
			if (child.setIntersect(parentViewport, childViewport)) {
				child.offset(-childViewport.left, -childViewport.top);
			} else
				child.set(0, 0, 0, 0);
		}
	}
}
