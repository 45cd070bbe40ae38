/*
 * Native service behind the JS API path settingsService. It reports whether analytics tracking is
 * enabled, opens the settings screen when the page asks, and pushes analytics changes back to the
 * page. getInitJson builds the starting state, and call dispatches actions by their method field.
 * onActivate subscribes to the tracker's enabled signal so that later changes go out through
 * sendUpdate.
 */
package com.ixvevo.android.discover.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.settings.SettingsActivity;
import com.ixvevo.android.discover.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService {

    private TrackerService _trackerService;

    /**
     * Null until onActivate runs; it then holds the listener added to the tracker's enabled
     * signal.
     */
    private Signal.Handler<Boolean> _changeHandler = null;

    @Inject
    public SettingsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        return "settingsService";
    }

    @Override
    protected JSONObject getInitJson(){
        // Produces {path: settingsService, update: {analytics: {update: {isEnabled: tracker flag,
        // isSupported: true}}}}. Any JSONException is logged and null is returned instead of a
        // partial object.
        JSONObject	initJson = null;
        try {
            initJson = new JSONObject();
            JSONObject trackerService;
            JSONObject providers;
            JSONObject analyticsObject;

            initJson.put("path", getName());

            analyticsObject = new JSONObject();
            analyticsObject.put("isEnabled", _trackerService.getTrackerEnabled());
            analyticsObject.put("isSupported", true);
            trackerService = new JSONObject();
            trackerService.put("update", analyticsObject);

            providers = new JSONObject();
            providers.put("analytics", trackerService);

            initJson.put("update", providers);

        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            initJson = null;
        }
        return initJson;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // A missing method key throws JSONException, which is logged as a warning below. Only
            // displaySettingsDialog is handled; any other name just logs a warning.
            String method = action.data.getString("method");

            if (method.equals("displaySettingsDialog")) {
                Activity activity = MainApplication.getCurrentActivity();
                Intent intent = new Intent(activity, SettingsActivity.class);
                // REORDER_TO_FRONT brings an already running SettingsActivity forward instead of
                // starting another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, 0);
            }else{
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    @Override
    public JSONObject onActivate() {
        // Listen for changes to the tracker enabled property
        _changeHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isEnabled) {
                JSONObject json = new JSONObject();
                JSONObject update = new JSONObject();
                try{
                    // Each change sends {path: settingsService, update: {isEnabled: value}} tagged
                    // analytics, which is flatter than the analytics branch of getInitJson.
                    json.put("path", SettingsApi.this.getName());
                    update.put("isEnabled", isEnabled);
                    json.put("update",update);
                    SettingsApi.this.sendUpdate(json, "analytics");
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

            }
        };

        _trackerService.getTrackerEnabledSignal().add(_changeHandler);

        // The result comes from JsApiService; this override only adds the listener first.
        return super.onActivate();
    }
}
