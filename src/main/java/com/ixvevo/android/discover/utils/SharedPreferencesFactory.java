/*
 * Hands out SharedPreferences through an injectable singleton rather than direct static calls.
 * Both methods use the application context from MainApplication: one opens a named file with the
 * given mode, the other returns the default preferences.
 */
package com.ixvevo.android.discover.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixvevo.android.discover.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injectable source of SharedPreferences instances.
 */
@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory() {}

    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }

}
