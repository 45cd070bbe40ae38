/*
 * Three URL destination values whose toString gives a camel-case label, e.g. IN_APP_VIEWER gives
 * "InAppViewer".
 */
package com.ixvevo.android.discover.analytics;

public enum UrlDestination {
	IN_APP_VIEWER("InAppViewer"),
	IN_DEVICE_BROWSER("InDeviceBrowser"),
	IN_WEB_VIEWER("InWebViewer");

	private String _destination;

	private UrlDestination(String destination) {
		_destination = destination;
	}

	public String toString() {
		return _destination;
	}
}
