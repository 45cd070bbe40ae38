package com.ixvevo.android.discover.jsapi;

import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: plays the script of an HTML page on the JS bridge of a web view. It calls
 * window._adobedps_native_bridge.out(json) as the page does, and reads back what the app pushes
 * into the page with javascript:bridge.input(json,'method'). Tests using it need
 * {@code @Config(shadows = BridgePage.RecordingWebView.class)}.
 */
final class BridgePage {

    /** Keeps every javascript: URL a web view loads, where the stock shadow keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            }
            super.loadUrl(url, headers);
        }
    }

    private static final String BRIDGE = "window.bridge";

    private final JsApiMediator _bridge;
    private final RecordingWebView _shadow;
    private final String _api;

    /** Opens the bridge of the page in the web view, as its script does on load. */
    BridgePage(WebView webView, String api, String id) throws JSONException {
        _shadow = Shadow.extract(webView);
        _bridge = (JsApiMediator) _shadow.getJavascriptInterface("_adobedps_native_bridge");
        assertNotNull("no bridge in " + webView, _bridge);
        _api = api;
        send(new JSONObject().put("type", "BridgeInitialized").put("bridgeLocation", BRIDGE));
        send(new JSONObject().put("type", api + "APIReady").put("version", "2.0").put("id", id));
    }

    JsApiMediator bridge() {
        return _bridge;
    }

    /** Sends one action, e.g. call("settingsService", {method:"displaySettingsDialog"}). */
    void action(String action, String path, JSONObject data) throws JSONException {
        JSONObject json = new JSONObject().put("action", action).put("path", path).put("data", data);
        send(new JSONObject().put("type", _api + "APIActions").put("actions", new JSONArray().put(json)));
    }

    void call(String path, JSONObject data) throws JSONException {
        action("call", path, data);
    }

    void add(String path, JSONObject data) throws JSONException {
        action("add", path, data);
    }

    private void send(JSONObject event) throws JSONException {
        _bridge.out(new JSONObject().put("event", event).toString());
    }

    /** The objects the app has pushed into the page with the given input method, in order. */
    List<JSONObject> received(String method) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        String prefix = "javascript:" + BRIDGE + ".input(";
        String suffix = ",'" + method + "')";
        for (String script : new ArrayList<String>(_shadow.scripts)) {
            if (script.startsWith(prefix) && script.endsWith(suffix)) {
                JSONArray array = new JSONArray(script.substring(prefix.length(), script.length() - suffix.length()));
                for (int i = 0; i < array.length(); i++) {
                    found.add(array.getJSONObject(i));
                }
            }
        }
        return found;
    }

    /** The service's object in the "_initialize" input. */
    JSONObject initialized(String service) throws JSONException {
        for (JSONObject json : received("_initialize")) {
            if (service.equals(json.optString("path"))) {
                return json;
            }
        }
        return null;
    }

    /** The "_update" inputs sent to the path. */
    List<JSONObject> updates(String path) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject json : received("_update")) {
            if (path.equals(json.optString("path"))) {
                found.add(json);
            }
        }
        return found;
    }
}
