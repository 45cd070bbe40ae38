/*
 * Stand-in for the analytics measurement SDK (com.adobe.adms.measurement), which cannot be had here.
 * The one shared instance keeps the configuration and variables set on it, as the SDK does, and
 * track() and trackLink() record them as a Hit in sentHits instead of sending them anywhere, so a
 * run can read what was measured.
 */
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_Measurement {

	/**
	 * One track() or trackLink() call with the values in force at that moment. The link fields
	 * are null for track().
	 */
	public static class Hit {
		public String reportSuiteIds;
		public String trackingServer;
		public String charSet;
		public String currencyCode;
		public String visitorId;
		public boolean offlineTrackingEnabled;
		public String activity;
		public String appState;
		public String events;
		public String products;
		public Map<Integer, String> evars;
		public Map<Integer, String> props;
		public String linkUrl;
		public String linkType;
		public String linkName;
		public Map<String, Object> contextData;
		public Map<String, Object> variables;
	}

	public static final List<Hit> sentHits = Collections.synchronizedList(new ArrayList<Hit>());

	private static ADMS_Measurement _sharedInstance = null;

	private String _reportSuiteIds;
	private String _trackingServer;
	private String _charSet;
	private String _currencyCode;
	private String _visitorId;
	private boolean _offlineTrackingEnabled;
	private Activity _activity;
	private String _appState;
	private String _events;
	private String _products;
	private final Map<Integer, String> _evars = new HashMap<Integer, String>();
	private final Map<Integer, String> _props = new HashMap<Integer, String>();

	public static synchronized ADMS_Measurement sharedInstance(Context context) {
		if (_sharedInstance == null) {
			_sharedInstance = new ADMS_Measurement();
		}
		return _sharedInstance;
	}

	public synchronized void startActivity(Activity activity) {
		_activity = activity;
	}

	public synchronized void stopActivity() {
		_activity = null;
	}

	public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer) {
		_reportSuiteIds = reportSuiteIds;
		_trackingServer = trackingServer;
	}

	public synchronized void setCharSet(String charSet) {
		_charSet = charSet;
	}

	public synchronized void setCurrencyCode(String currencyCode) {
		_currencyCode = currencyCode;
	}

	public synchronized void setVisitorID(String visitorId) {
		_visitorId = visitorId;
	}

	public synchronized void setOfflineTrackingEnabled(boolean enabled) {
		_offlineTrackingEnabled = enabled;
	}

	public synchronized void setAppState(String appState) {
		_appState = appState;
	}

	public synchronized void setEvents(String events) {
		_events = events;
	}

	public synchronized void setProducts(String products) {
		_products = products;
	}

	/**
	 * A null value clears the slot.
	 */
	public synchronized void setEvar(int evar, String value) {
		put(_evars, evar, value);
	}

	public synchronized void setProp(int prop, String value) {
		put(_props, prop, value);
	}

	public synchronized void track() {
		record(null, null, null, null, null);
	}

	public synchronized void trackLink(String linkUrl, String linkType, String linkName, Hashtable<String, Object> contextData,
	                                   Hashtable<String, Object> variables) {
		record(linkUrl, linkType, linkName, contextData, variables);
	}

	private static void put(Map<Integer, String> slots, int slot, String value) {
		if (value == null) {
			slots.remove(slot);
		} else {
			slots.put(slot, value);
		}
	}

	private void record(String linkUrl, String linkType, String linkName, Map<String, Object> contextData, Map<String, Object> variables) {
		Hit hit = new Hit();
		hit.reportSuiteIds = _reportSuiteIds;
		hit.trackingServer = _trackingServer;
		hit.charSet = _charSet;
		hit.currencyCode = _currencyCode;
		hit.visitorId = _visitorId;
		hit.offlineTrackingEnabled = _offlineTrackingEnabled;
		hit.activity = _activity != null ? _activity.getLocalClassName() : null;
		hit.appState = _appState;
		hit.events = _events;
		hit.products = _products;
		hit.evars = new HashMap<Integer, String>(_evars);
		hit.props = new HashMap<Integer, String>(_props);
		hit.linkUrl = linkUrl;
		hit.linkType = linkType;
		hit.linkName = linkName;
		hit.contextData = contextData != null ? new HashMap<String, Object>(contextData) : null;
		hit.variables = variables != null ? new HashMap<String, Object>(variables) : null;
		sentHits.add(hit);
	}
}
