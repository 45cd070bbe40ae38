/*
 * Holds the download states reported to analytics, each with the label that toString returns.
 * fromString turns a label back into its constant.
 */
package com.ixvevo.android.discover.analytics;

/**
 * Analytics Pathing State implementation being used to report Download events
 *
 */
public enum AnalyticsFolioDownloadPathingState {

	USER_STARTED("user started"),
	PAUSED_BY_ERROR("paused by error"),
	PAUSED_BY_USER("user paused"),
	PAUSED_BY_DOWNLOAD("paused by another download"),
	FAILED("terminated"),
	CANCELLED("cancelled"),
	COMPLETED("completed"),
	/**
	 * These four labels are the same as those of AnalyticsFolioDownloadErrorType, so an error
	 * type's toString output can be passed to fromString.
	 */
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");

	String _downloadStatus;
	
	private AnalyticsFolioDownloadPathingState(String pathingState){
		_downloadStatus = pathingState;
	}
	
	public String toString(){
		return _downloadStatus;
	}

	public static AnalyticsFolioDownloadPathingState fromString(String val) {
		//Matches the status string case-insensitively
		if (val != null) {
			for (AnalyticsFolioDownloadPathingState pathingState : AnalyticsFolioDownloadPathingState.values()) {
				if (val.equalsIgnoreCase(pathingState.toString())) {
					return pathingState;
				}
			}
		}

		// This is reached for null and for any string that matches no label, such as "done".
		// Callers get an exception, never null.
		throw new IllegalArgumentException("Unknown Pathing State");
	}
}
