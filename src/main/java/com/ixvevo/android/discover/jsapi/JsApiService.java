package com.ixvevo.android.discover.jsapi;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * A base class for services that operate on API actions passed (via mediator) from JavaScript.
 */
public abstract class JsApiService {
  /**
   * Whether this service is currently active (has been activated by a mediator)
   */
  protected boolean _active = false;
  /**
   * The mediators that this service is communicating with
   */
  protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

  /**
   * Called on first activation; returns the json object used to initialize this service
   * on the JavaScript side.
   * Subclasses should override as needed.
   */
  public JSONObject onActivate() {
    return getInitJson();
  }

  /**
   * Registers the mediator with this service, activates the service if it is not yet active,
   * and returns the service's initialization json.
   */
  public JSONObject activate(JsApiMediator mediator) {
    // A set, so activating again with the same mediator adds no duplicate. The copy-on-write set
    // lets sendUpdate iterate while mediators are added.
    _mediators.add(mediator);

    JSONObject retval = null;
    // onActivate runs once per service instance, for the first mediator only. Later mediators get
    // getInitJson alone, so hooks set up in onActivate are not repeated.
    if (!_active) {
      _active = true;
      retval = onActivate();
    } else
      retval = getInitJson();

    return retval;
  }

  /**
   * Processes the method passed from the mediated API.
   * This method calls other methods in this class to handle the operation (add or call).
   */
  public void processAction(JsApiAction action) {
    // Exact, case-sensitive match; anything other than "add" or "call" is logged and dropped.
    if (action.action.equals("add"))
      add(action);
    else if (action.action.equals("call"))
      call(action);
    else
      DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action);
  }

  /**
   * Processes an API "add" action. Does nothing by default, intended to be overridden.
   */
  protected void add(JsApiAction action) {
    // to be overridden by subclasses
  }

  /**
   * Processes an API "call" action. Does nothing by default, intended to be overridden.
   */
  protected void call(JsApiAction action) {
    // to be overridden by subclasses
  }

  /**
   * Returns the name of this service in the JS api (ex: 'libraryService')
   */
  public abstract String getName();

  /**
   * Returns json initialization information for this service
   */
  protected abstract JSONObject getInitJson();

  /**
   * Sends an update for this service without a specific item path (indicating the update is for
   * the service itself rather than a data item in the service)
   */
  protected void sendUpdate(JSONObject json) {
    // A null item path makes the path just the service name.
    sendUpdate(json, null);
  }

  /**
   * Sends an update for the given item path.
   * This method automatically prefixes the item path with the service name. If the itemPath
   * is null or empty, only the service name will be used. Otherwise, the service name will be pre-
   * fixed to the item path. So for example, sendUpdate(json, "foo") will use the item path
   * '<servicename>.foo'.
   */
  protected void sendUpdate(JSONObject json, String itemPath) {
    // Updates made before activation are dropped, not queued.
    if (_active) {
      String path = getName();
      if (!Strings.isNullOrEmpty(itemPath)) {
        // Example: getName "libraryService" and itemPath "folioMap" give
        // "libraryService.folioMap".
        path += "." + itemPath;
      }
      for (JsApiMediator mediator : _mediators) {
        // The same JSONObject goes to every mediator, and each sendJsonUpdate writes "path" into
        // it.
        mediator.sendJsonUpdate(json, path);
      }
    }
  }
}
