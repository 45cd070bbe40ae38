/*
 * Bridges the library model to the JavaScript 'libraryService'. On first activation it builds its
 * signal handlers, subscribes them to the folio map's add and remove signals and to each existing
 * folio, then returns a snapshot of all folios as its initialization JSON. Later additions and
 * removals go out as batched add/remove updates at the folioMap path, and changes to a single
 * folio go to that folio's entry. Every update is sent to each mediator this singleton is
 * registered with.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles interaction between the library api (javascript, running
 * in the browser) and the application's library objects.
 * <p/>
 * This class provides folio updates from the library model to the library app.
 */
@Singleton
public class LibraryApi extends FolioApiService {
  private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
  private Signal.Handler<List<Folio>> _folioAddedHandler = null;
  private LibraryModel _libraryModel = null;

  @Inject
  LibraryApi(LibraryModel libraryModel) {
    _libraryModel = libraryModel;
  }

  @Override
  public String getName() {
    return "libraryService";
  }

  @Override
  public JSONObject onActivate() {
    // init() must run first because it creates the two handlers; adding them before that would
    // register null. JsApiService.activate calls onActivate only once, so the handlers are
    // subscribed once even when several mediators activate this singleton.
    init();
    // add folio model signals
    SignalingMap<String, Folio> folios = _libraryModel.getFolios();
    if (folios != null) {
      folios.getAddSignal().add(_folioAddedHandler);
      folios.getRemoveSignal().add(_folioRemovedHandler);
      for (Folio folio : folios.values())
        addFolioSignals(folio);
    }
    return super.onActivate();
  }

  /**
   * Returns initialization JSON
   */
  @Override
  protected JSONObject getInitJson() {
    try {
      // Result shape: {path: 'libraryService', update: {folioMap: [folio, ...]}}. On a
      // JSONException null is returned, and initializeServices then leaves this service out of the
      // _initialize array.
      JSONObject json = new JSONObject();
      json.put("path", getName());
      JSONObject update = new JSONObject();
      JSONArray folioMap = new JSONArray();
      Map<String, Folio> folios = _libraryModel.getFolios().clone();
      if (folios != null) {
        for (Folio folio : folios.values()) {
          JSONObject folioJson = getFolioJson(folio);
          folioMap.put(folioJson);
        }
      }
      update.put("folioMap", folioMap);
      json.put("update", update);
      return json;
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      return null;
    }
  }

  @Override
  protected void init() {
    super.init();

    _folioAddedHandler = new Signal.Handler<List<Folio>>() {
      @Override
      public void onDispatch(List<Folio> message) {
        onFolioAdded(message);
      }
    };
    _folioRemovedHandler = new Signal.Handler<List<Folio>>() {
      @Override
      public void onDispatch(List<Folio> message) {
        onFolioRemoved(message);
      }
    };

  }

  @Override
  protected void sendFolioUpdate(JSONObject folioJson, Folio folio) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("update", folioJson);
    // For a folio with id 'abc' the full path becomes "libraryService.folioMap['abc']", so only
    // that entry is updated on the JS side.
    sendUpdate(result, "folioMap['" + folio.getId() + "']");
  }

  private void sendFolioMapUpdate(JSONObject folioMap) throws JSONException {
    sendUpdate(folioMap, "folioMap");
  }

  private void onFolioAdded(List<Folio> folios) {
    try {
      JSONObject result = new JSONObject();
      JSONArray folioMap = new JSONArray();
      for (Folio folio : folios) {
        // Subscribing each new folio here means its later changes are reported too. A
        // JSONException on any folio drops the whole batch, although the folios before it are
        // already subscribed.
        addFolioSignals(folio);
        JSONObject folioJson = getFolioJson(folio);
        folioMap.put(folioJson);
      }
      result.put("add", folioMap);
      sendFolioMapUpdate(result);
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  private void onFolioRemoved(List<Folio> folios) {
    try {
      JSONObject result = new JSONObject();
      JSONArray folioIds = new JSONArray();
      for (Folio folio : folios) {
        // Unsubscribing first stops a removed folio from sending further updates. Only ids are
        // sent, e.g. {remove: ['abc']} at 'libraryService.folioMap'.
        removeFolioSignals(folio);
        folioIds.put(folio.getId());
      }
      result.put("remove", folioIds);
      sendFolioMapUpdate(result);
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }
}
