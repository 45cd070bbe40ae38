/*
 * Orientation values reported to analytics. toString gives each constant's label, and isFlipped
 * picks out the two flipped variants.
 */
package com.ixvevo.android.discover.analytics;

/**
 * Custom orientation type for analytics.
 *
 */
public enum AnalyticsOrientation {
	PORTRAIT("Portrait"),
	PORTRAIT_FLIPPED("PortraitFlipped"),
	LANDSCAPE("Landscape"),
	LANDSCAPE_FLIPPED("LandscapeFlipped"),
	/**
	 * OTHER carries a null label, so its toString returns null.
	 */
	OTHER(null);

	String _orientation;

	private AnalyticsOrientation(String orientation) {
		_orientation = orientation;
	}

	public boolean isFlipped() {
		return ((this == PORTRAIT_FLIPPED) || (this == LANDSCAPE_FLIPPED));
	}

	public String toString() {
		return _orientation;
	}
}
