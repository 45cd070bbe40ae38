package com.ixvevo.android.discover.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Storage Utilities
 *
 */
@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Only a change to the volume id key dispatches the storage changed signal. A change to the
	 * capacity key does not.
	 */
	private static final String PREF_SELECTED_STORAGE_ID = "selectedStorageId";
	private static final String PREF_SELECTED_STORAGE_CAPACITY = "selectedStorageCapacity";

	/**
	 * Stays null until the first getLocations or refreshLocations call. After that,
	 * refreshLocations clears and refills this same list, so getLocations hands out a copy of it.
	 */
	private List<StorageLocation> _locations = null;
	Context _context = MainApplication.getAppContext();

	// Injected dependencies
	@Inject DeviceUtils _deviceUtils;
	@Inject FileUtils _fileUtils;
	@Inject StorageLocationFactory _storageLocationFactory;

	// Local variables
	private String _selectedId = null;
	/**
	 * Boxed so that null can mean "not yet read from preferences".
	 */
	private Long _selectedCapacity = null;
	private SharedPreferences _sharedPreferences = null;

	// Change reporting
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			refreshLocations();
		}
	};
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity arg) {
			monitorStorage();
		}
	};
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity arg) {
			stopMonitoringStorage();
		}
	};
	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;


	/**
	 * Create an instance of <code>StorageUtils</code>
	 *
	 * @param sharedPreferencesFactory A shared preferences factory.
	 */
	@Inject
	public StorageUtils(SharedPreferencesFactory sharedPreferencesFactory,
			BackgroundExecutor executor, SignalFactory signalFactory,
			ActivityLifecycleService lifecycleService)
	{
		// Storage is watched only while an activity is resumed. The receiver is registered on
		// resume and unregistered on pause.
		lifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		lifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		// Because of this listener, setSelectedLocationVolumeId ends up dispatching the storage
		// changed signal once apply() updates the preferences.
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		_storageChangedSignal = signalFactory.createSignal();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (PREF_SELECTED_STORAGE_ID.equals(key)) {
			_storageChangedSignal.dispatch(null);
		}
	}

	/**
	 * Get the signal that indicates when the list of storage locations has changed.
	 *
	 * @return The signal that is dispatched on monitored storage changes.
	 */
	public Signal<Void> getStorageChangedSignal() {
		return _storageChangedSignal;
	}

	/**
	 * Set the volume id of the currently selected storage location.
	 *
	 * @param volumeId A volume id.
	 */
	public void setSelectedLocationVolumeId(String volumeId) {
		// The preference is written only when the id differs from the cached one. When both are
		// null, the key is removed again.
		if (_selectedId == null || !_selectedId.equals(volumeId)) {
			_selectedId = volumeId;
			SharedPreferences.Editor editor = _sharedPreferences.edit();

			if (volumeId != null)
				editor.putString(PREF_SELECTED_STORAGE_ID, volumeId);
			else
				editor.remove(PREF_SELECTED_STORAGE_ID);
			editor.apply();

		}
	}

	/**
	 * Get the currently selected storage location volume id.
	 *
	 * @return The currently selected storage location volume id, "internal" if none was stored.
	 */
	public String getSelectedLocationVolumeId() {
		// The id is read lazily once and then served from the cache. "internal" is returned when
		// nothing has been stored.
		if (_selectedId == null) {
			_selectedId = _sharedPreferences.getString(PREF_SELECTED_STORAGE_ID, "internal");
		}
		return _selectedId;
	}

	/**
	 * Set the capacity of the currently selected storage location.
	 *
	 * @param capacity A capacity in number of bytes.
	 */
	public void setSelectedLocationCapacity(Long capacity) {
		if (_selectedCapacity == null || !_selectedCapacity.equals(capacity)) {
			_selectedCapacity = capacity;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (capacity != null)
				editor.putLong(PREF_SELECTED_STORAGE_CAPACITY, capacity);
			else
				editor.remove(PREF_SELECTED_STORAGE_CAPACITY);
			editor.apply();
		}
	}

	/**
	 * Get the capacity of the current storage location.
	 *
	 * @return The capacity in number of bytes, 0 if none was stored.
	 */
	public long getSelectedLocationCapacity() {
		// The capacity is read lazily once, with 0 when nothing has been stored.
		if (_selectedCapacity == null) {
			_selectedCapacity = _sharedPreferences.getLong(PREF_SELECTED_STORAGE_CAPACITY, 0);
		}
		return _selectedCapacity;
	}

	/**
	 * Retrieve the list of storage locations.
	 *
	 * @return the list of storage locations.
	 */
	public synchronized List<StorageLocation> getLocations() {
		// The first call builds the list on the caller's thread.
		if (_locations == null) {
			refreshLocations();
		}
		return new ArrayList<>(_locations);
	}

	/**
	 * Retrieve a storage location based on its volume id.
	 *
	 * @param volumeId A volume id.
	 * @return a storage location, or null if the location is not found.
	 */
	public synchronized StorageLocation getLocation(String volumeId) {
		// Objects.equal matches null ids too, and the first matching location wins.
		for (StorageLocation location : getLocations()) {
			if (Objects.equal(location.getVolumeId(), volumeId)) {
				return location;
			}
		}
		return null;
	}

	/**
	 * Retrieve the directories of secondary external locations.
	 *
	 * <p>Uses the secondary storage environment variables. Entries that are
	 * not writable are returned as null.
	 *
	 * @return a list of app files directories on secondary external storage.
	 */
	public List<File> getExternalStorageDirs() {
		List<String> secondaryDirectories = new ArrayList<>();
		List<File> directories = new ArrayList<>();

		// Read out environment variables for secondary volumes
		String envVar = _deviceUtils.getEnv("SECONDARY_STORAGE");
		// SECONDARY_STORAGE may hold several paths joined by File.pathSeparator.
		if (!Strings.isNullOrEmpty(envVar)) {
			secondaryDirectories.addAll(Arrays.asList(envVar.split(File.pathSeparator)));
		}

		envVar = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
		if (!Strings.isNullOrEmpty(envVar)) {
			secondaryDirectories.add(envVar);
		}

		// See if any of these paths are usable
		for (String secondaryDirectory : secondaryDirectories) {
			File storageDirectory = _fileUtils.createFile(secondaryDirectory);
			File androidDataPath = _fileUtils.buildPath(storageDirectory, "Android", "data", _deviceUtils.getApplicationId(), "files");
			androidDataPath = _fileUtils.ensureDirExists(androidDataPath);
			if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(androidDataPath)) {
				directories.add(androidDataPath);
			} else
				directories.add(null);
		}

		return directories;
	}


	/**
	 * This runs on every activity resume. Media events missed while paused are covered by the
	 * refresh that follows registration.
	 */
	private void monitorStorage() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media broadcasts carry file: data URIs, so the filter only matches them with this
		// scheme.
		intentFilter.addDataScheme("file");

		_context.registerReceiver(_storageReceiver, intentFilter);

		// Something might have changed
		refreshLocations();
	}

	private void stopMonitoringStorage() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example on a pause with no matching resume.
		try {
			_context.unregisterReceiver(_storageReceiver);
		} catch (IllegalArgumentException exception) {
			// Already stopped
		}
	}

	/**
	 * Synchronized because it runs both from the broadcast receiver and from getLocations callers.
	 */
	private synchronized void refreshLocations() {
		if (_locations == null)
			_locations = new ArrayList<>();
		_locations.clear();
		// Always add the internal storage
		File internalStorage = MainApplication.getAppContext().getExternalFilesDir(null);
		if (internalStorage != null)
			_locations.add(_storageLocationFactory.createStorageLocation(internalStorage));
		// Add any external storage
		for (File externalStorage : getExternalStorageDirs()) {
			if (externalStorage != null) {
				StorageLocation location = _storageLocationFactory.createStorageLocation(externalStorage);
				if (location != null)
					_locations.add(location);
			}
		}

		// Check to make sure the current selection is available
		String selectedVolume = getSelectedLocationVolumeId();
		// If the selected volume is absent, for example after a card is removed, a location is
		// built from the stored id and capacity, so lookups of the selection still succeed.
		// getLocation does not recurse here because _locations is already non-null.
		if (getLocation(selectedVolume) == null) {
			_locations.add(_storageLocationFactory.createStorageLocation(selectedVolume, getSelectedLocationCapacity()));
		}

		// Dispatched on every refresh, even when the list is unchanged.
		_storageChangedSignal.dispatch(null);
	}
}
