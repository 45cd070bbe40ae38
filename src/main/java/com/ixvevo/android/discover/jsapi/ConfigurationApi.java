/*
 * Tells JavaScript which app it runs in and whether a URL can be opened on the device. getInitJson
 * reports the application id, the marketing version and the viewer version under the service path.
 * call answers canOpenURL by sending an update that echoes the caller's callbackId next to a
 * boolean result.
 */
package com.ixvevo.android.discover.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationApi extends JsApiService {

	private DeviceUtils _deviceUtils;
	private ExternalIntentHandler _externalIntentHandler;

	@Inject
	public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
		_deviceUtils = deviceUtils;
		_externalIntentHandler = externalIntentHandler;
	}

	@Override
	public String getName() {
		return "configurationService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject init = null;

		try {
			// init is created before any put, so a failure is logged and a partly filled object is
			// returned instead of null.
			init = new JSONObject();
			JSONObject update = new JSONObject();

			init.put("path", this.getName());

			update.put("applicationID", _deviceUtils.getApplicationId());
			update.put("applicationVersion", _deviceUtils.getMarketingVersion());
			update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());

			init.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
		return init;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			String method = action.data.getString("method");
			if (method.equals("canOpenURL")) {
				// getString throws when url or callbackId is missing, which sends control to the
				// catch below. Present but empty values instead fail the check and get no reply at
				// all.
				String url = action.data.getString("url");
				String callbackId = action.data.getString("callbackId");

				if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
					JSONObject json = new JSONObject();
					JSONObject update = new JSONObject();

					// This reply carries no path key, unlike the init payload.
					update.put("callbackId", callbackId);
					update.put("urlCanBeOpened", canUrlBeOpened(url));
					json.put("update", update);
					sendUpdate(json);
				}

			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");

			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Any exception from parsing or from the handler is swallowed and reported as false, so the
	 * reply always holds a boolean.
	 */
	private boolean canUrlBeOpened(String url) {
		boolean canUrlBeOpened = false;

		try {
			Uri uri = Uri.parse(url);
			canUrlBeOpened = _externalIntentHandler.canHandleUri(uri);
		} catch (Exception e) {}

		return canUrlBeOpened;
	}

}
