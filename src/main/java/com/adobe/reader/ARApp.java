/*
 * Holds process-wide static state: a context set by init, an injected device-utilities object and
 * bitmap pool, and an ARBitmapPool built around that pool. Static injection must fill the fields
 * before init runs, because init wraps the injected pool. init must also run before any call that
 * reaches getAppContext, because the memory helpers dereference its result. The memory helpers
 * read the process's PSS figures and compute a heap budget once, from the memory class and API
 * level. The preference getters return fixed values, and the setters do nothing.
 */
package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.image.BitmapPool;
import com.ixvevo.android.discover.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp {
	@Inject
	static DeviceUtils _deviceUtils;

	/**
	 * These are the fractions of the memory class allowed as a heap budget; the choice depends on
	 * whether the API level is at least 11.
	 */
	private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = .8;
	private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = .7;
	private static final String NEXUS_7 = "Nexus 7";
	private static final int HONEYCOMB = 11;
	private static final int ICE_CREAM_SANDWICH = 14;

	private static Context _context = null;
	@Inject
	static BitmapPool _bitmapPool;

	private static ARBitmapPool _arBitmapPool = null;

	/**
	 * A value of zero means the limit has not been computed yet; getMaxHeapLimit fills it on first
	 * use and reuses it afterwards.
	 */
	static private double sMaxHeapLimit = 0;

	public static void init(Context context) {
		_context = context;
		_arBitmapPool = new ARBitmapPool(_bitmapPool);
	}

	public static void close() {
		// If init was never called, _arBitmapPool is still null here.
		_arBitmapPool.clear();
		_context = null;
	}

	public final static Context getAppContext() {
		if (_context == null) {
			Log.e("ARApp", "NULL context");
			return null;
		}

		// Returns the application context of whatever context init stored, not the stored context
		// itself.
		return _context.getApplicationContext();
	}

	public static boolean checkAndUpdateFirstLaunch() {
		return false;
	}

	public static int getCurrentMemoryUsage() {
		int pid[] = { android.os.Process.myPid() };
		ActivityManager manager = (ActivityManager) ARApp.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] info = manager.getProcessMemoryInfo(pid);
		int memUsage = 0;
		// On API 14 and above, only the Dalvik PSS counts. Below that, native PSS is taken out of
		// the total; for example, a total of 30000 with 12000 native gives 18000.
		if (runningOnICSOrAbove()) {
			memUsage = info[0].dalvikPss;
		} else {
			memUsage = info[0].getTotalPss() - info[0].nativePss;
		}
		Log.d(ARApp.class.getSimpleName() + ".getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " + info[0].dalvikPss + "  otherPss = " + info[0].otherPss + "  nativePss = " + info[0].nativePss + "  totalPss = " + info[0].getTotalPss());
		return memUsage;
	}

	public static boolean runningOnHoneycombOrAbove() {
		boolean isAbove = Build.VERSION.SDK_INT >= HONEYCOMB;
		return isAbove;
	}

	public static boolean isNexus7() {
		return Build.MODEL.equalsIgnoreCase(NEXUS_7);
	}

	public static double getMaxHeapLimit() {
		if (sMaxHeapLimit == 0) {
			int actualHeapLimit = getMemoryClass();
			if (runningOnHoneycombOrAbove()) {
				// The memory class is in megabytes, so multiplying by 1024 gives kilobytes. For
				// example, 64 on API 11 or above gives 64 * 1024 * 0.8 = 52428.8.
				sMaxHeapLimit = actualHeapLimit * 1024 * POST_HONEYCOMB_MAX_HEAP_LIMIT;
			} else {
				sMaxHeapLimit = actualHeapLimit * 1024 * PRE_HONEYCOMB_MAX_HEAP_LIMIT;
			}
			Log.d("MemoryLog " + ARApp.class.getSimpleName() + ".getMaxHeapLimit", "Actual heap limit = " + actualHeapLimit + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + Build.VERSION.SDK_INT);
		}
		return sMaxHeapLimit;
	}

	/**
	 * Returns the large memory class of the device where it can be queried,
	 * otherwise the standard memory class.
	 * 
	 * @return the memory class of the application in megabytes.
	 */
	private static int getMemoryClass() {
		ActivityManager manager = (ActivityManager) getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = manager.getMemoryClass();
		int largeMemClass = memClass;
		if (runningOnHoneycombOrAbove()) {
			try {
				// The method is found by reflection, and any of the caught failures leaves the
				// standard memory class read above in place.
				Method memClassMethod = ActivityManager.class.getMethod("getLargeMemoryClass");
				largeMemClass = (Integer) memClassMethod.invoke(manager);
			} catch (NoSuchMethodException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		Log.d("MemoryLog " + ARApp.class.getSimpleName() + ".getMemoryClass", "Memory class = " + memClass + "  Large memory class = " + largeMemClass);
		return largeMemClass;
	}

	public static boolean runningOnICSOrAbove() {
		boolean isAbove = Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH;
		return isAbove;
	}

	public static void setViewModePreference(int viewMode) {
	}

	public static int getViewModePreference() {
		// This is a fixed value, because setViewModePreference stores nothing.
		return 2;
	}

	public static void setNightModePreference(boolean nightMode) {
	}

	public static boolean getNightModePreference() {
		return false;
	}

	public static ARBitmapPool getBitmapPool() {
		return _arBitmapPool;
	}

	public static Dimension getDeviceScreenDimension() {
		// This depends on static injection having set _deviceUtils first.
		return _deviceUtils.getUsableScreenDimensions();
	}
}
