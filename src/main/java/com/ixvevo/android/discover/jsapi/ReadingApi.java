/*
 * Exposes the folio currently open in the folio view to JavaScript as
 * 'readingService.currentFolio'. On first activation it builds its change handler, subscribes to
 * the current folio's signals and to the view model's current-folio signal, and returns the
 * current folio as initialization JSON. When the current folio changes, the signals move from the
 * old folio to the new one and a full update is sent. Changes within the folio go to the
 * currentFolio path.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi extends FolioApiService {
  private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
  private FolioViewModel _folioViewModel;

  @Inject
  public ReadingApi(FolioViewModel folioViewModel) {
    _folioViewModel = folioViewModel;
  }

  @Override
  public String getName() {
    return "readingService";
  }

  /**
   * Returns initialization JSON
   */
  @Override
  protected JSONObject getInitJson() {
    JSONObject folioUpdate = null;

    try {
      // Yields {path: 'readingService', update: {currentFolio: ...}}, or null on a JSONException,
      // which initializeServices then skips.
      folioUpdate = getFolioUpdateJson(getCurrentFolio());
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
    return folioUpdate;
  }

  @Override
  public JSONObject onActivate() {
    // init() creates _currentFolioChanged, so it must run before the handler is added to the
    // signal below.
    init();

    addFolioSignals(getCurrentFolio());
    _folioViewModel.getCurrentFolioChangedSignal().add(_currentFolioChanged);
    return super.onActivate();
  }

  @Override
  protected void sendFolioUpdate(JSONObject folioJson, Folio folio) throws JSONException {
    JSONObject result = new JSONObject();
    result.put("update", folioJson);
    sendUpdate(result, "currentFolio");
  }

  @Override
  protected void init() {
    super.init();

    _currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>() {
      @Override
      public void onDispatch(ChangeSignalMessage<Folio> message) {
        onCurrentFolioChanged(message.getOldValue(), message.getNewValue());
      }
    };
  }

  private Folio getCurrentFolio() {
    return _folioViewModel.getCurrentFolio();
  }

  private void onCurrentFolioChanged(Folio oldValue, Folio newValue) {
    removeFolioSignals(oldValue);
    // When there is no new folio nothing is sent, so the JS side keeps its last currentFolio.
    if (newValue != null) {
      addFolioSignals(newValue);
      try {
        JSONObject update = getFolioUpdateJson(newValue);
        // This is sent without an item path, so the update targets 'readingService' itself and has
        // the same shape as the init JSON.
        sendUpdate(update);
      } catch (JSONException e) {
        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      }
    }
  }

  private JSONObject getFolioUpdateJson(Folio folio) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("path", getName());
    JSONObject update = new JSONObject();
    JSONObject folioJson = getFolioJson(folio);
    update.put("currentFolio", folioJson);
    json.put("update", update);
    return json;
  }
}
