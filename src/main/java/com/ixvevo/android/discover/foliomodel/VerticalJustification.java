/*
 * Maps the vertical justification words top, bottom and center to constants; toString gives the
 * word back and fromString parses it.
 */
package com.ixvevo.android.discover.foliomodel;

public enum VerticalJustification {
	TOP("top"),
	BOTTOM("bottom"),
	CENTER("center");
	
	private String _name;
	
	VerticalJustification(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * The match is exact and case-sensitive, and null or unknown text throws
	 * IllegalArgumentException.
	 */
	public static VerticalJustification fromString(CharSequence justification) {
		if (justification != null) {
			for (VerticalJustification just : VerticalJustification.values()) {
				if (just.toString().contentEquals(justification)) {
					return just;
				}
			}
		}
		throw new IllegalArgumentException("Unknown justification value");
	}
}
