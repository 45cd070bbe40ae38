package com.ixvevo.android.discover.analytics;

/**
 * Two viewer types whose toString returns a capitalised label such as "Development".
 */
public enum ViewerType {
	DEVELOPMENT("Development"),
	DISTRIBUTION("Distribution");

	String _type;

	private ViewerType(String type) {
		_type = type;
	}

	public String toString() {
		return _type;
	}
}
