/*
 * Reads and writes boolean settings in the default shared preferences. Callers pass string
 * resource ids, which are resolved through the application context into the actual preference
 * keys.
 */
package com.ixvevo.android.discover.utils;

import android.content.SharedPreferences;

import com.ixvevo.android.discover.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService {
    private SharedPreferences _sharedPreferences = null;
    private SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    /**
     * Fetched lazily from the factory on first use and reused after that; the check is not
     * synchronized.
     */
    public SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null) {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }

        return _sharedPreferences;
    }

    public void setBoolean(int key, boolean value) {
        // The int must be a valid string resource id; its text becomes the key.
        String keyStr = MainApplication.getAppContext().getString(key);
        // apply updates the in-memory values at once and writes to disk asynchronously.
        getSharedPreferences().edit().putBoolean(keyStr, value).apply();
    }

    public Boolean getBoolean(int key) {
        String keyStr = MainApplication.getAppContext().getString(key);
        // Returns null for a key that was never set, so callers can tell "unset" from false; the
        // false default is never reached because contains is checked first.
        return getSharedPreferences().contains(keyStr) ? Boolean.valueOf(getSharedPreferences().getBoolean(keyStr, false)) : null;
    }

    public boolean getBoolean(int key, boolean defaultValue) {
        String keyStr = MainApplication.getAppContext().getString(key);
        return getSharedPreferences().getBoolean(keyStr, defaultValue);
    }

    public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
