/*
 * Serves the JavaScript bridge under the name dialogService. call reads a method and a url from
 * the action data, then either opens the url in the in-app WebViewActivity or hands it to the
 * ExternalIntentHandler. getInitJson tells the bridge the service path, and failures are logged
 * rather than thrown.
 */
package com.ixvevo.android.discover.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.WebViewActivity;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {

    ExternalIntentHandler _externalIntentHandler;

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "dialogService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject initJsonObject;
        try {
            initJsonObject = new JSONObject();
            initJsonObject.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            return null;
        }
        return initJsonObject;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // Both keys are read with getString, so an action missing either one throws before any
            // method check and is only logged below, even when the method is unsupported.
            String method = action.data.getString("method");
            String url = action.data.getString("url");

            if (method.equals("open"))
                openUrl(url);
            else if (method.equals("openExternal")) {
                _externalIntentHandler.handleUri(Uri.parse(url));
            } else
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /* Opens the url in a webview activity */
    private void openUrl(String url) {
        // The intent needs a live Activity as its context; when none is current, the url is
        // dropped and only an error is logged.
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, WebViewActivity.class);
            intent.putExtra("url", url);
            // With this flag an existing WebViewActivity in the task is brought to the front
            // instead of a new one being stacked on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(intent);
        } else
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
}
