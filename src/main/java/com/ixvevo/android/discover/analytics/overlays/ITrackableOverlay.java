package com.ixvevo.android.discover.analytics.overlays;

/*
 * Implemented by objects that have an analytics OverlayTracker object
 */
public interface ITrackableOverlay {
	
	/**
	 * Returns the tracker that reports this overlay's analytics events.
	 */
	public OverlayTracker getTracker();

}
