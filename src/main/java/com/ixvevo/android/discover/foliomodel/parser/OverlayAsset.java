package com.ixvevo.android.discover.foliomodel.parser;

import com.ixvevo.android.discover.foliomodel.Dimension;

class OverlayAsset {

	/**
	 * Defaults to a portrait raster asset. The id, tag, source and size fields stay null until
	 * assigned.
	 */
	public OverlayAsset() {
		type = AssetType.RASTER;
		isLandscape = false;
	}
	
	/** The asset's string id */
	public String id;
	
	/** A string to indicate the asset type */
	public String tag;
	
	/** Source location */
	public String source;
	
	/** The type of asset source (raster, pdf, etc.) */
	public AssetType type;
	
	/** Pixel size of the image */
	public Dimension size;
	
	/** true if the asset is rendered for landscape content */
	public boolean isLandscape;
}
