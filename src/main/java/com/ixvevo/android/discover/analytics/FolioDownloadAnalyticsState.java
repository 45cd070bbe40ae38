/*
 * Download states for analytics. toString gives each constant's label, such as "DownloadPaused".
 */
package com.ixvevo.android.discover.analytics;

public enum FolioDownloadAnalyticsState {
	DOWNLOAD_RUNNING("DownloadRunning"),
	DOWNLOAD_PAUSED("DownloadPaused");
	
	String _downloadState;
	
	private FolioDownloadAnalyticsState(String state) { 
		_downloadState = state; 
	}
	
	public String toString() {
		return _downloadState;
	}
}
