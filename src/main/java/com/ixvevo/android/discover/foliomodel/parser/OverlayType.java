/*
 * Overlay kinds paired with the exact words that name them, converted both ways through toString
 * and fromString.
 */
package com.ixvevo.android.discover.foliomodel.parser;

/**
 * The enumeration for the overlay type
 */
public enum OverlayType {

	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	/**
	 * This name contains a space, so the parsed text must include it.
	 */
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");

	private String _name;

	OverlayType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}

	/**
	 * The match is exact and case-sensitive, so "Video" is rejected, and null or unknown names
	 * throw IllegalArgumentException.
	 */
	public static OverlayType fromString(String overlayType) {
		if (overlayType != null) {
			for (OverlayType type : OverlayType.values()) {
				if (overlayType.equals(type.toString())) {
					return type;
				}
			}
		}
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
