/*
 * Parses one bridge message into its action, path and data; all three keys are required, and a
 * missing one makes the constructor throw JSONException.
 */
package com.ixvevo.android.discover.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    public final String action;
    public final String path;
    public final JSONObject data;

    private static final Pattern _pathPattern  = Pattern.compile("\\.");

    public JsApiAction(JSONObject json) throws JSONException {
        action = json.getString("action");
        path = json.getString("path");
        data = json.getJSONObject("data");
    }

    public String getDestination() {
        // Returns the part of the path before the first dot, so dialogService.open gives
        // dialogService; a path with no dot is returned whole.
        return _pathPattern.split(path)[0];
    }
}
