package com.ixvevo.android.discover.library.settings;

import android.os.Bundle;

import com.ixvevo.android.discover.utils.DpsActivity;

/**
 * Hosts the settings screen.
 */
public class SettingsActivity extends DpsActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
