/*
 * Fragment that inflates a fixed layout and, on every resume, asks the tracker utilities to show
 * the usage-tracking opt-in prompt when settings enable it and no opt-in preference is stored yet.
 */
package com.ixvevo.android.discover;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvevo.android.discover.analytics.TrackerServiceUtils;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    /**
     * Constructor
     */
    public HtmlLibraryFragment() {
        // Injection relies on MainApplication having already built its graph; creating the
        // fragment before Application.onCreate has run would fail here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Retained so the instance and its injected services survive activity recreation on
        // configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The setting comes back as a nullable Boolean; a null value counts as false.
        Boolean showDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        // Prompt only when the user has not yet made an opt-in decision
        if (showDialog != null && showDialog.booleanValue() && _preferencesService.getBoolean(2131296256) == null)
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2130903045, container, false);
        return view;
    }
}
