/*
 * Parses and names asset source types, where HTML is written as "web".
 */
package com.ixvevo.android.discover.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");
	
	private String _name;
	
	AssetType(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Matching ignores case, so "PDF" and "pdf" both give PDF, and unknown text throws
	 * IllegalArgumentException.
	 */
	static AssetType fromString(String assetType) {
		for (AssetType type : AssetType.values()) {
			if (assetType.equalsIgnoreCase(type.toString()))
				return type;
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
