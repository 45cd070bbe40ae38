package com.ixvevo.android.discover.foliomodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains data describing a tile within the browse view.
 */
public class Tile {

	
	/**
	 * Stores the given references without copying, so later changes to the caller's Rect show
	 * through bounds. The final overlays list starts empty and is filled after construction.
	 */
	public Tile(int tileIndex, Asset content, Rect bounds, Asset browseThumbnail, Asset scrubberThumbnail) {
		this.index = tileIndex;
		this.content = content;
		this.bounds = bounds;
		this.browseThumbnail = browseThumbnail;
		this.scrubberThumbnail = scrubberThumbnail;
	}
	

	/**
	 * The order of this tile relative to the other tiles on the folio
	 */
	public final int index;
	
	/**
	 * A link to the tile content (the 'tile article').
	 */
	public final Asset content;
	
	/**
	 * The screen bounds of the tile content.
	 */
	public final Rect bounds;
	
	/**
	 * An image that provides visual representation of the folio content pointed to
	 * by {@link #content}.
	 */
	public final Asset browseThumbnail;

	/**
	 * An image that provides visual representation of the folio content pointed to
	 * by {@link #content}, used within the article gallery scrubber UI.
	 */
	public final Asset scrubberThumbnail;
	

	/** a collection of {@link Overlay} objects associated with this tile */
	public final List<Overlay> overlays = new ArrayList<Overlay>();
}
