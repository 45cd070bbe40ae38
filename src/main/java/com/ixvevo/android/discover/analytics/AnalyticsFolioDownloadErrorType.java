/*
 * Labels the kinds of download failure for analytics. toString returns the readable label given to
 * each constant instead of the constant's name.
 */
package com.ixvevo.android.discover.analytics;

/**
 * Ad hoc analytic Download error types
 *
 */
public enum AnalyticsFolioDownloadErrorType {
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");


	String _errorType;

	private AnalyticsFolioDownloadErrorType(String errorType) {
		_errorType = errorType;
	}

	public String toString() {
		return _errorType;
	}
}
