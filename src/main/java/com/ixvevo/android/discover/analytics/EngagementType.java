package com.ixvevo.android.discover.analytics;

/**
 * Types of engagement that we currently track.
 */
public enum EngagementType {

	USER_INITIATED("user initiated"),
	AUTO_STARTED("auto-start");
	
	private String _name;
	
	private EngagementType(String name) { 
		_name = name; 
	}
	
	/**
	 * This returns the reporting label, such as "auto-start", not the constant name.
	 */
	public String toString() {
		return _name;
	}
}
