package com.ixvevo.android.discover.foliomodel.parser;

import android.net.Uri;

import com.ixvevo.android.discover.foliomodel.Dimension;

/**
 * Fields source, type and size start null until assigned. The two PDF flags default to false for
 * every type.
 */
class AssetRendition {
	/** The location at which the asset resides */
	public Uri source;
	
	/** The type of source (raster, PDF or web) */
	public AssetType type;

	/** The document dimension */
	public Dimension size;

	/**
	 * If type is AssetType.PDF, we can use this to determine if overlays
	 * have been included in the received source file.
	 */
	public boolean includesOverlays = false;
	
	/**
	 * If type is AssetType.PDF, indicates if the PDF should be swipe paginated.
	 */
	public boolean paginated = false;
}
