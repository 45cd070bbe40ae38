package com.ixvevo.android.discover.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.model.Orientation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * A handy place for interacting more easily interacting with the Android device.
 */
@Singleton
public class DeviceUtils
{
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;

	@Inject
	Resources _resources;

	/**
	 * Memory tiers by maximum available memory in MB.
	 */
	public enum MemoryProfile
	{
		/**
		 * Each value is the inclusive upper bound of its tier in MB. HIGH uses Integer.MAX_VALUE
		 * so every size falls into some tier.
		 */
		LOW(180),			// 180M or lower
		MEDIUM(240),		// 181 - 240M
		HIGH(Integer.MAX_VALUE); // 241+

		private final int _maxMemoryMB;

		MemoryProfile(int maxMemoryMB)
		{
			_maxMemoryMB = maxMemoryMB;
		}
	}
	private MemoryProfile _memoryProfile = null;


	private String _id = null;
	private Properties _versionProperties = null;
	private Dimension _portraitDisplaySpace = null, _landscapeDisplaySpace = null;


	@Inject
	public DeviceUtils()
	{
	}


	/*
	 * Get the UUID for this device.
	 * Generate one and persist if it doesn't exist.
	 */

	public synchronized String getDeviceId()
	{
		// synchronized so that two threads can't generate and store different IDs.
		if (_id == null)
		{
			SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE);

			_id = sharedPreferences.getString("deviceId", null);

			if (_id == null)
			{
				// No UUID yet. Generate one consisting of pseudo-random data and persist it.
				_id = UUID.randomUUID().toString();

				SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
				sharedPreferencesEditor.putString("deviceId", _id);
				// apply() writes asynchronously, but _id is already set, so later calls in this
				// process agree before the write lands.
				sharedPreferencesEditor.apply();
			}
		}

		return _id;
	}

	public String getDeviceName()
	{
		// Locale.US lowercasing keeps case rules independent of the user's locale, so startsWith
		// compares reliably. For example, "Asus" and "Nexus 7" give "asus nexus 7".
		String manufacturerName = Build.MANUFACTURER.toLowerCase(Locale.US);
		String deviceName = Build.MODEL.toLowerCase(Locale.US);

		if (!deviceName.startsWith(manufacturerName))
			deviceName = manufacturerName + " " + deviceName;

		return deviceName;
	}


	/*
	 * Returns the current device orientation, as either Landscape or Portrait
	 */
	public Orientation getCurrentOrientation()
	{
		Dimension old = getUsableScreenDimensions();
		// A square screen (width equal to height) reports PORTRAIT.
		return old.width > old.height ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
	}

	/*
	 * Returns the device's default orientation, as either Landscape or Portrait
	 * The default orientation is "natural" orientation generally associated with a device,
	 * of either Landscape or Portrait
	 */
	public Orientation getDefaultOrientation()
	{
		// get the device rotation/orientation
		Configuration configuration = _resources.getConfiguration();

		int deviceRotation = getCurrentRotation();

		Orientation result;
		// If the device is unrotated (or at 180) and landscape, or at 90/270 and portrait, its
		// natural orientation is landscape. An undefined configuration falls through to PORTRAIT.
		if (((deviceRotation == Surface.ROTATION_0) || (deviceRotation == Surface.ROTATION_180))
			&& (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE))
		{
			result = Orientation.LANDSCAPE;
		}
		else if (((deviceRotation == Surface.ROTATION_90) || (deviceRotation == Surface.ROTATION_270))
			&& (configuration.orientation == Configuration.ORIENTATION_PORTRAIT))
		{
			result = Orientation.LANDSCAPE;
		}
		else
		{
			result = Orientation.PORTRAIT;
		}

		return result;
	}


	/*
	 * Return current rotation
	 * Orientation Surface.Rotation_XX constants values
	*/
	public int getCurrentRotation()
	{
		WindowManager wm = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation();
	}


	/*
	 * Restricts the display orientation to the given supported orientations. When respectManifestOrientation is
	 * set and the manifest already fixes the activity's orientation, nothing is changed and false
	 * is returned.
	 */
	@TargetApi(18)
	public boolean setRequestedOrientation(Activity activity, SupportedOrientations lockTo, boolean respectManifestOrientation)
	{
		boolean bSuccess = false;
		int activityInfoFlags;

		if (respectManifestOrientation)
		{
			// Only override the orientation when the manifest leaves it unspecified.
			try
			{
				activityInfoFlags = PackageManager.GET_META_DATA;

				ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), activityInfoFlags);

				// When the manifest already fixes the orientation, this returns false without
				// requesting anything.
				if (activityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				{
					// Do nothing. Respect the manifest settings.
					return bSuccess;
				}

			}
			catch (PackageManager.NameNotFoundException nameNotFoundException)
			{
				// A failed lookup is only logged, and the lock below is still applied.
				DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Unable to determine whether to lock the screen orientation.");
			}
		}

		int requestedOrientation;

		switch (lockTo)
		{
			// Lock to landscape
			case LANDSCAPE_ONLY:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to landscape.");
				// From API 18, USER_LANDSCAPE honours the user's rotation lock. Older devices use
				// sensor landscape. Both allow either landscape direction.
				requestedOrientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;

			// Lock to portrait
			case PORTRAIT_ONLY:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Restricting the device orientation to portrait.");

				requestedOrientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;

			// User is free to rotate the screen however he wants.
			case BOTH:
				DpsLog.i(DpsLogCategory.FOLIO_VIEW, "Permitting any device orientation.");
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
				break;

			default:
				// Any other value throws before anything is posted to the UI thread.
				throw new IllegalArgumentException("Unable to set device orientation to " + lockTo);
		}

		// The weak reference keeps the queued task from holding a destroyed activity. If the
		// activity has been collected, the task does nothing.
		final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
		final int requestedOrientationFinal = requestedOrientation;
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Activity activity = activityRef.get();
				if (activity != null) activity.setRequestedOrientation(requestedOrientationFinal);
			}
		});
		// true means the change was posted, not that it has been applied yet.
		bSuccess = true;

		return bSuccess;
	}


	public void setOrientationFromManifestLock(Activity activity)
	{
		try
		{
			int activityInfoFlags = PackageManager.GET_META_DATA;

			ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), activityInfoFlags);

			if (activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
			{
				// respectManifestOrientation is false here so the manifest check is skipped, since it is the
				// manifest value being mirrored.
				setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY, false);
			}
			else
			{
				// Every other manifest orientation is restricted to portrait.
				setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY, false);
			}
		}
		catch (PackageManager.NameNotFoundException nameNotFoundException)
		{
			DpsLog.e(DpsLogCategory.LIBRARY_VIEW, "Unable to determine whether to lock the screen orientation.");
		}

	}


	/*
	 * Get the application's marketing version as known by the Play Store, ex. "1.1.2".
	 */
	public String getMarketingVersion()
	{
		String strVersion = "";

		try
		{
			PackageInfo packageInfo = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0);
			// versionName can be null when the manifest omits it. A failed lookup leaves "".
			strVersion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Should not happen.
			DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
		}

		return strVersion;
	}

	public String getApplicationId()
	{
		return MainApplication.getAppContext().getPackageName();
	}


	/*
	 * Returns a string representing the version of the app as well as git hash.
	 */

	public String getClientVersion()
	{
		String version;
		String projectVersion = readVersionProperty("project.version");
		String buildNumber = readVersionProperty("build.number");
		String gitHash = readVersionProperty("git.hash");

		// Any missing part gives "" rather than a partial string. For example, "1.2.0", "345" and
		// "abc123" give "1.2.0.345.abc123".
		if (projectVersion.isEmpty() || buildNumber.isEmpty() || gitHash.isEmpty())
		{
			version = "";
		}
		else
		{
			version = projectVersion + "." + buildNumber + "." + gitHash;
		}

		return version;
	}


	private String readVersionProperty(String propertyName)
	{
		// The file is loaded once, and only a successful load is cached, so a failed load is
		// retried on the next call.
		if (_versionProperties == null)
		{
			Properties properties = new Properties();

			try
			{
				InputStream rawResource = _resources.openRawResource(R.raw.version);

				try
				{
					properties.load(rawResource);
				}
				finally
				{
					rawResource.close();
				}

				_versionProperties = properties;
			}
			catch (IOException e)
			{
				DpsLog.e(DpsLogCategory.SETTINGS, e, "Failed to load properties from version.properties");
				return "";
			}
		}

		// A missing key gives "".
		String prop = _versionProperties.getProperty(propertyName, "");

		// Unsubstituted build placeholders count as missing.
		if (prop.startsWith("${"))
		{
			prop = "";
		}

		return prop;
	}


	/*
	 * Get the screen/window dimensions from the default display's metrics.
	 */
	public Dimension getUsableScreenDimensions()
	{
		WindowManager windowManager = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		DisplayMetrics outMetrics = new DisplayMetrics();
		// getMetrics reports the area available to the app, which can be smaller than the physical
		// panel.
		display.getMetrics(outMetrics);

		int realDeviceWindowWidth = outMetrics.widthPixels;
		int realDeviceWindowHeight = outMetrics.heightPixels;

		return new Dimension(realDeviceWindowWidth, realDeviceWindowHeight);
	}


	public Dimension getPortraitDisplaySpace()
	{
		Dimension current = getUsableScreenDimensions();

		// The last real portrait size is remembered. In landscape, the cached value is returned,
		// or else the current size with width and height swapped.
		if (getCurrentOrientation() == Orientation.PORTRAIT)
		{
			_portraitDisplaySpace = current;
		}
		else
		{
			current = (_portraitDisplaySpace != null) ? _portraitDisplaySpace : new Dimension(current.height, current.width);
		}

		return current;
	}

	public Dimension getLandscapeDisplaySpace()
	{
		Dimension current = getUsableScreenDimensions();

		// The same scheme as getPortraitDisplaySpace, with the orientations reversed.
		if (getCurrentOrientation() == Orientation.LANDSCAPE)
		{
			_landscapeDisplaySpace = current;
		}
		else
		{
			current = (_landscapeDisplaySpace != null) ? _landscapeDisplaySpace : new Dimension(current.height, current.width);
		}

		return current;
	}


	/*
	 * Returns the mb of memory we can reserve.
	 */
	public int getMaxMemory()
	{
		// max heap memory
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);

		// get the large heap memory class
		int maxNormalMemory = ((ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();

		// mb of memory to use
		int maxLibraryMemory = Math.min(maxNormalMemory, maxMemory);

		// The result is in MB: the smaller of the heap limit and the large memory class. Integer
		// division rounds down, e.g. 268,435,456 bytes gives 256.
		return Math.max(0, maxLibraryMemory);
	}


	/*
	 * Returns the bytes of memory we're currently using.
	 */
	public int getCurrentMemoryUsage()
	{
		// The result is in bytes, not MB: allocated heap minus its free part.
		return (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
	}


	/*
	 * Indicates whether the device's active user is the primary user
	 */
	@TargetApi(17)
	public boolean isPrimaryUser()
	{
		// Determine if the app is running on a multi-user device
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			UserManager userManager = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);

			if (userManager != null)
			{
				// The primary user has serial number 0. Below API 17, or without a UserManager,
				// this returns true.
				return (userManager.getSerialNumberForUser(Process.myUserHandle()) == 0);
			}
		}

		// Default to true regardless whether the user is a primary user, unless specified otherwise
		// in the condition above.
		return true;
	}

	/**
	 * Get environment variable by name
	 *
	 * @param name - Environment variable's name
	 * @return String - Variable value corresponding to the name. If no value available, it returns null
	 */
	public String getEnv(String name)
	{
		return System.getenv(name);
	}


	/*
	 * Tests if the device has a soft navigation bar, i.e. it has neither a hardware back key nor a
	 * hardware home key.
	 */

	public boolean hasSoftNavigationBar()
	{
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

		// Either hardware key being present means no soft bar.
		return (!(hasBackKey || hasHomeKey));
	}


	/*
	 * Gets the height of the bottom navigation bar from the system dimension resource, on the
	 * assumption that it's there. Returns 0 if the resource is not found.
	 */

	public int getSoftNavigationBarHeight()
	{
		Resources resources = MainApplication.getAppContext().getResources();
		int statusBarHeightResourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

		// getIdentifier returns 0 when the resource doesn't exist.
		return (statusBarHeightResourceId > 0) ? resources.getDimensionPixelSize(statusBarHeightResourceId) : 0;
	}


	public boolean isImmersiveModeEnabled()
	{
		// Immersive mode needs API 19 and a soft navigation bar.
		return  hasSoftNavigationBar() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
	}
}
