package com.ixvevo.android.discover.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.Version;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A JSAPI (JavaScript API) mediator that forwards messages from native code to an html/js
 * app (via a WebView) and passes responses from the JavaScript back to native.
 * <p/>
 * Subclasses should define the getJsApiReadyEventType() and getJsApiActionsEventType() methods,
 * as well as create the JsApiService classes required for that API definition.
 */
public class JsApiMediator {
  /**
   * Chunk size (in characters) for messages sent to the JavaScript bridge.
   */
  public static int MESSAGE_CHUNK_SIZE = 1048576;

  /**
   * Set by the inject call in the constructor, so it is null until that call returns.
   */
  @Inject ThreadUtils _threadUtils;

  /**
   * Keeps insertion order, so services are activated and listed in "_initialize" in the order
   * subclasses put them. The key is the service name that an action's destination must equal
   * exactly.
   */
  protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();
  private String _bridgeLocation = null;
  private Version _apiVersion = null;
  private String _apiId = null;
  private Boolean _canSendPartialInput = null;
  private WebView _webView = null;

  public JsApiMediator(WebView webView) {
    _webView = webView;
    // Injection runs after _webView is set but before any subclass constructor body, so subclass
    // @Inject fields are already filled when that body runs.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  /**
   * Processes out requests from the JavaScript bridge.
   * This method is exposed to JavaScript via an Android JavascriptInterface.
   */
  @JavascriptInterface
  public void out(String json) {
    try {
      // A top-level array is a batch with one processJson call per element, and an object is a
      // single action. Any other JSON value is ignored without a log.
      JSONTokener tokener = new JSONTokener(json);
      Object obj = tokener.nextValue();
      if (obj instanceof JSONArray) {
        JSONArray array = (JSONArray)obj;
        int actions = array.length();
        for (int i = 0; i < actions; ++i) {
          // A JSONException here or in processJson ends the whole batch: earlier elements stay
          // processed and later ones are skipped.
          JSONObject object = array.getJSONObject(i);

          processJson(object);
        }
      } else if (obj instanceof JSONObject) {
        JSONObject json2 = (JSONObject) obj;
        processJson(json2);
      }
    } catch (JSONException e) {
      // Also reached when an action lacks "event" or "type", because processJson throws instead of
      // skipping it.
      DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", json);
    }
  }

  /**
   * Sends an update for a model/object to the JavaScript bridge.
   */
  public void sendJsonUpdate(JSONObject json, String path) {
    // Writes "path" into the caller's object, so the passed JSONObject is changed.
    try {
      // use the update format (analogous to js)
      json.put("path", path);

      // send as an array (analogous to js)
      JSONArray actions = new JSONArray();
      actions.put(json);

      // use the _update callback
      // this is analogous to libraryService.input([a, b, c], "_update")
      sendToBridge(actions, "_update");
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  /**
   * Returns the event type indicating when our client API is ready (when it has called out()
   * with it's id and version).
   * Subclasses should override to provide a non-empty event type.
   */
  protected String getJsApiReadyEventType() { return ""; }

  /**
   * Returns the event type signaling the action event-loop, when actions are requested of this
   * API.
   * Subclasses should override to provide a non-empty event type.
   */
  protected String getJsApiActionsEventType() { return ""; }

  /**
   * Activates all registered services and sends their initialization data to the bridge.
   */
  private void initializeServices() {
    // Services whose activate returns null are left out. The array can be shorter than _services,
    // or empty, and is still sent.
    JSONArray array = new JSONArray();
    for (JsApiService service : _services.values()) {
      JSONObject json = service.activate(this);
      if (json != null) {
        array.put(json);
      }
    }
    sendToBridge(array, "_initialize");
  }

  /**
   * Processes an individual JSON object (action) from the JavaScript bridge.
   * This method interprets the JSON object and interprets the event it represents,
   * then sends that event off to various services.
   * @throws JSONException
   */
  private void processJson(JSONObject json) throws JSONException {
    JSONObject event = json.getJSONObject("event");
    String type = event.getString("type");

    // upon initial initialization, save the location of the javascript bridge
    if (type.equals("BridgeInitialized")) {
      // sendToBridge writes this value into the script as the object whose input() is called. It
      // is read when the queued Runnable runs, not when the send is made.
      _bridgeLocation = event.getString("bridgeLocation");
    } else if (type.equals(getJsApiReadyEventType())) {
      // store the library api version and id, print to the console for debugging
      _apiVersion = Version.fromString(event.getString("version"));
      _apiId = event.getString("id");
      DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
      // Each ready event re-sends initialization. Services that are already active return
      // getInitJson without running onActivate again.
      initializeServices();
    } else if (type.equals(getJsApiActionsEventType())) {
      JSONArray actions = event.getJSONArray("actions");
      int n = actions.length();
      for (int i = 0; i < n; i++) {
        JSONObject invokeJson = actions.getJSONObject(i);

        // build the action object
        JsApiAction action = new JsApiAction(invokeJson);

        // Process the action with the service indicated by the destination.
        if (_services.containsKey(action.getDestination())) {
          // Actions whose destination matches no registered name are dropped without a log.
          _services.get(action.getDestination()).processAction(action);
        }
      }
    }
  }

  /**
   * Returns whether or not partial input can be sent to the javascript bridge
   * (API versions above 1.0).
   */
  private boolean canSendPartialInput() {
    // Cached from the first call, so a later ready event with another version does not change it.
    // For example, 1.0 gives false and 1.1 gives true.
    if (_canSendPartialInput == null)
      _canSendPartialInput = (_apiVersion.compareTo(new Version(1, 0)) <= 0) ? false : true;
    return _canSendPartialInput;
  }

  /**
   * Sends a set of JSON instructions to the JS bridge.
   * This method does NOT wrap the JSON in any callback message or prepare the message in
   * any way other than to convert the json, raw, into the appropriate input string.
   */
  private void sendToBridge(final JSONArray json, final String method) {
    // Serialized on the calling thread, so changes to json after this call do not reach the
    // bridge.
    final String messageString = json.toString();
    if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
      // large messages are not split up; the whole message is sent below
    }
    // WebView calls such as loadUrl must be made on the UI thread.
    _threadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Example: bridgeLocation "bridge" and method "_update" give
        // javascript:bridge.input([...],'_update'), with the JSON text inlined as a literal.
        _webView.loadUrl(String.format(Locale.US, "javascript:%s.input(%s,'%s')",
            _bridgeLocation, messageString, method));
      }
    });
  }

  /**
   * Null until the API ready event has been processed.
   */
  public String getId() {
    return _apiId;
  }
}
