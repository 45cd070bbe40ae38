/*
 * Wraps the Adobe measurement library's tracker object. Callers set variables such as products,
 * events, eVars and props through it, then send them with track or trackLink. Every method
 * forwards its arguments unchanged, so any state lives in the library object, not in this wrapper.
 */
package com.ixvevo.android.discover.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

/**
 * Thin wrapper that forwards calls to the shared {@link ADMS_Measurement} instance.
 */
public class CustomAppMeasurement {
	
	/**
	 * Obtained once, in the constructor. Each method delegates to it.
	 */
	private final ADMS_Measurement _tracker;

	public CustomAppMeasurement(Context context) {
		_tracker = ADMS_Measurement.sharedInstance(context);
	}
	
	public void startActivity(Activity activity) {
		_tracker.startActivity(activity);
	}
	
	public void stopActivity() {
		_tracker.stopActivity();
	}
	
	public void setProducts(String products) {
		_tracker.setProducts(products);
	}
	
	public void setAppState(String appState) {
		_tracker.setAppState(appState);
	}
	
	public void setEvents(String events) {
		_tracker.setEvents(events);
	}
	
	/**
	 * The eVar and prop indexes are passed through unchecked, so range rules are the library's.
	 */
	public void setEvar(int eVar, String value) {
		_tracker.setEvar(eVar, value);
	}
	
	public void setProp(int prop, String value) {
		_tracker.setProp(prop, value);
	}
	
	public void setVisitorId(String visitorId) {
		_tracker.setVisitorID(visitorId);
	}

	public void configureMeasurement(String rsid, String trackLogServer) {
		_tracker.configureMeasurement(rsid, trackLogServer);
	}
	
	public void setCharSet(String charSet) {
		_tracker.setCharSet(charSet);
	}
	
	public void setCurrencyCode(String code) {
		_tracker.setCurrencyCode(code);
	}
	
	public void setOfflineTrackingEnabled(boolean isOfflineTrackingEnabled) {
		_tracker.setOfflineTrackingEnabled(isOfflineTrackingEnabled);
	}
	
	/**
	 * Sends whatever the setters above have put on the tracker.
	 */
	public void track() {
		_tracker.track();
	}
	
	/**
	 * Link tracking call. The two tables pass through unchanged.
	 */
	public void trackLink(String url, String trackLinkType, String linkName, Hashtable<String, Object> params, Hashtable<String, Object> vars){
		_tracker.trackLink(url, trackLinkType, linkName, params, vars);
	}
}
