package com.ixvevo.android.discover.library.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.StorageLocation;
import com.ixvevo.android.discover.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Settings screen whose storage summary stays up to date as storage locations change.
 */
public class SettingsFragment extends PreferenceFragment
{
    @Inject SettingsService _settingsService;
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;

    private Preference _analyticsEnabledPreference = null;
    private Preference _storageLocationPreference = null;

    /**
     * Signal handler that refreshes the UI when the storage changes.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            refreshUi();
        }
    };

    /**
     * Constructor.
     */
    public SettingsFragment()
    {
        // Inject the dependencies right away.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        _analyticsEnabledPreference = findPreference(getResources().getString(R.string.preferences_key_analytics));
        _storageLocationPreference = findPreference(getResources().getString(R.string.preferences_key_storage));

        // If the analytics opt in should not be shown, remove the preference.
        Boolean showOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A missing setting is treated as false, which hides the opt-in.
        if ((showOptIn == null) || (!showOptIn))
        {
            // Removed before refreshUi runs, so hidden preferences are never shown.
            getPreferenceScreen().removePreference(_analyticsEnabledPreference);
        }

        // If we don't have an external storage location, remove the storage location preference.
        if (_storageUtils.getExternalStorageDirs().isEmpty())
        {
            getPreferenceScreen().removePreference(_storageLocationPreference);
        }

        // Storage changes call refreshUi, which does nothing while the fragment is detached.
        _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Called here rather than in onCreate because refreshUi returns early until the fragment
        // is added.
        refreshUi();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // This manually catches the touch event on the storage preference and launches the StorageSelectorFragment.
        // A fragment with a specific tag is looked up first, so that only one dialog is ever shown.
        if ((preference == _storageLocationPreference) &&
                    (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null))
        {
            new StorageSelectorFragment().show(getFragmentManager(), "storageSelectorFragmentTag");
            // Runs the show now, so the tag lookup finds the dialog straight away and a quick
            // second click cannot open a second one.
            getFragmentManager().executePendingTransactions();
        }

        // Returns false so the normal preference click handling still runs.
        return false;
    }

    /**
     * Update various UI elements to reflect the current state of the world.
     */
    private void refreshUi()
    {
        // Do nothing unless the fragment is attached to an activity.
        if (!isAdded())
        {
            return;
        }

        // gets the location currently selected as the preferred storage location
        StorageLocation storageLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());

        // With no selected location, the summary and enabled state are left unchanged.
        if (storageLocation != null)
        {
            if (storageLocation.isInternal())
            {
                _storageLocationPreference.setSummary(R.string.storage_selector_summary_internal_only);
            }
            else
            {
                if (storageLocation.canWrite())
                {
                    // adds the total size information to the preferred location view.
                    _storageLocationPreference.setSummary(
                            String.format(getResources().getString(R.string.storage_selector_summary_format),
                                    _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).first,
                                    _fileUtils.getReadableFileSize(storageLocation.getTotalBytes()).second));
                }
                else
                {
                    _storageLocationPreference.setSummary(R.string.storage_selector_summary_read_only);
                }
            }

            // Only enable the preference if there is external storage or the selected location isn't internal.
            List<File> externalStoragePaths = _storageUtils.getExternalStorageDirs();
            // Removes every null entry, so only real directories are counted.
            externalStoragePaths.removeAll(Collections.singleton(null));
            _storageLocationPreference.setEnabled((externalStoragePaths.size() > 0) || !storageLocation.isInternal());
        }
    }
}
