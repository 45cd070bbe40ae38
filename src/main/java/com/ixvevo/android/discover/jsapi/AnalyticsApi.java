/*
 * Turns analytics requests sent from JavaScript into TrackerService calls. call reads a method
 * name, an event object and that event's variables object from the action data. It then records
 * one of three things: a purchase start, a purchase completion, or one of ten numbered custom
 * events, copying each variable string into the matching tracker argument. getInitJson announces
 * only the service name as its path.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.analytics.PurchaseType;
import com.ixvevo.android.discover.analytics.TrackEventType;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {

	/**
	 * Set once by the constructor and used by every tracking branch of call.
	 */
	TrackerService _trackerService;
	
	@Inject
	AnalyticsApi(TrackerService trackerService){
		_trackerService = trackerService;
	}
	
	@Override
	public String getName() {
		return "analyticsService";
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject init = null;

		try {
			// The object exists before put runs, so if put throws, the error is logged and an
			// empty object, not null, is returned.
			init = new JSONObject();
			init.put("path", this.getName());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
		return init;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			// Each of these three getters throws JSONException on a missing key. An action without
			// method, event or event.variables therefore ends in the catch below and nothing is
			// tracked, even when the method name is unsupported.
			String method = action.data.getString("method");
			JSONObject eventObj = action.data.getJSONObject("event");

			JSONObject var = eventObj.getJSONObject("variables");
			// optString turns each missing variable into an empty string, so the tracker gets a
			// non-null string for every variable field; only the two literal null arguments are
			// passed as null.
			if (method.equals("trackPurchaseStart")) {

				// The sixth argument is an empty string here, while the completion branch fills
				// that slot with purchasePrice.
				_trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START,
						PurchaseType.fromString(var.optString("entitlementCategory")),
						var.optString("productId"),
						"",
						var.optString("folioManifestId"),
						"",
						null,
						null,
						var.optString("screenId"),
						var.optString("stackId"),
						var.optString("stackTitle"),
						var.optString("customVariable1"),
						var.optString("customVariable2"),
						var.optString("customVariable3"),
						var.optString("customVariable4"),
						var.optString("customVariable5"),
						var.optString("customVariable6"),
						var.optString("customVariable7"),
						var.optString("customVariable8"),
						var.optString("customVariable9"),
						var.optString("customVariable10")
				);

			} else if (method.equals("trackPurchaseComplete")) {

				_trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE,
						PurchaseType.fromString(var.optString("entitlementCategory")),
						var.optString("productId"),
						"",
						var.optString("folioManifestId"),
						var.optString("purchasePrice"),
						null,
						null,
						var.optString("screenId"),
						var.optString("stackId"),
						var.optString("stackTitle"),
						var.optString("customVariable1"),
						var.optString("customVariable2"),
						var.optString("customVariable3"),
						var.optString("customVariable4"),
						var.optString("customVariable5"),
						var.optString("customVariable6"),
						var.optString("customVariable7"),
						var.optString("customVariable8"),
						var.optString("customVariable9"),
						var.optString("customVariable10")
				);

			} else if (method.equals("trackCustomEvent")) {

				// analyticsEvent is read from the event object itself, not from variables. For
				// example, "customEvent3" maps to CUSTOM_EVENT3, while "customEvent11" or a
				// missing key yields null, and the event is dropped without any log.
				TrackEventType eventType = getCustomEventType(eventObj.optString("analyticsEvent"));

				if (eventType != null) {
					_trackerService.trackCustom(eventType,
							var.optString("productId"),
							var.optString("folioManifestId"),
							var.optString("purchasePrice"),
							var.optString("screenId"),
							var.optString("stackId"),
							var.optString("stackTitle"),
							var.optString("customVariable1"),
							var.optString("customVariable2"),
							var.optString("customVariable3"),
							var.optString("customVariable4"),
							var.optString("customVariable5"),
							var.optString("customVariable6"),
							var.optString("customVariable7"),
							var.optString("customVariable8"),
							var.optString("customVariable9"),
							var.optString("customVariable10")
					);

				}

			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Maps the exact names customEvent1 through customEvent10 to the matching TrackEventType using
	 * case-sensitive equals. Any other name, or null, returns null.
	 */
	private TrackEventType getCustomEventType(String event){

		TrackEventType eventType = null;

		if (event != null) {
			if (event.equals("customEvent1")) {
				eventType = TrackEventType.CUSTOM_EVENT1;
			} else if (event.equals("customEvent2")) {
				eventType = TrackEventType.CUSTOM_EVENT2;
			} else if (event.equals("customEvent3")) {
				eventType = TrackEventType.CUSTOM_EVENT3;
			} else if (event.equals("customEvent4")) {
				eventType = TrackEventType.CUSTOM_EVENT4;
			} else if (event.equals("customEvent5")) {
				eventType = TrackEventType.CUSTOM_EVENT5;
			} else if (event.equals("customEvent6")) {
				eventType = TrackEventType.CUSTOM_EVENT6;
			} else if (event.equals("customEvent7")) {
				eventType = TrackEventType.CUSTOM_EVENT7;
			} else if (event.equals("customEvent8")) {
				eventType = TrackEventType.CUSTOM_EVENT8;
			} else if (event.equals("customEvent9")) {
				eventType = TrackEventType.CUSTOM_EVENT9;
			} else if (event.equals("customEvent10")) {
				eventType = TrackEventType.CUSTOM_EVENT10;
			}
		}

		return  eventType;
	}

}
