/*
 * Network access states. toString returns the lowercase label given to each constant.
 */
package com.ixvevo.android.discover.analytics;

/**
 * Possible values for network access.
 */
public enum NetworkStatus {
	ONLINE("online"),
	OFFLINE("offline");
	
	String _status;
	
	private NetworkStatus(String tag) { 
		_status = tag; 
	}
	
	public String toString() {
		return _status;
	}
}
