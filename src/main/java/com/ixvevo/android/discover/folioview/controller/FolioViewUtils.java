/*
 * Works out which orientation a folio or article is shown in, then picks the matching portrait or
 * landscape variant of overlay bounds, tiles, page counts, layout policy, smoothscrolling and
 * dimensions. The device orientation is consulted only when the folio supports both orientations.
 * That lookup goes through the statically injected DeviceUtils, which must be set before that case
 * is reached. Every article method defers to its folio's orientation.
 */
package com.ixvevo.android.discover.folioview.controller;

import android.graphics.Rect;

import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.HtmlAsset;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {
	/**
	 * Static, so it is filled by static injection rather than the constructor, and all instances
	 * share it.
	 */
	@Inject static DeviceUtils _deviceUtils;

	@Inject
	public FolioViewUtils() {}

	public Orientation getCurrentFolioOrientation(Folio folio) {
		// Portrait covers portrait-only folios and any value other than BOTH or LANDSCAPE_ONLY.
		Orientation result = Orientation.PORTRAIT;

		if(folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
			result = _deviceUtils.getCurrentOrientation();
		}
		else if(folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
			result = Orientation.LANDSCAPE;
		}

		return result;
	}
	
	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
		return orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds; 
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
		Orientation articleOrientation = getArticleOrientation(article);
		return getCurrentOverlayBounds(overlay, articleOrientation);
	}

	/**
	 * An article has no orientation of its own; it follows its folio.
	 */
	public Orientation getArticleOrientation(Article article) {
		return getCurrentFolioOrientation(article.getFolio());
	}

	public boolean articleIsPortrait(Article article) {
		return getArticleOrientation(article) == Orientation.PORTRAIT;
	}

	/**
	 * Portrait puts the narrow side first and landscape the wide side first. Example: narrow 768
	 * and wide 1024 give Dimension(768, 1024) in portrait and Dimension(1024, 768) in landscape.
	 */
	public Dimension getCurrentFolioDimensions(Folio folio) {
		TargetDimension targetDimensions = folio.getTargetDimensions();
		Dimension dimension;
		if(getCurrentFolioOrientation(folio) == Orientation.PORTRAIT) {
			dimension = new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension);
		}
		else {
			dimension = new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
		}

		return dimension;
	}

	public List<Tile> getCurrentArticleTiles(Article article) {
		List<Tile> tiles;
		if(articleIsPortrait(article))
			tiles = article.getPortraitTiles();
		else
			tiles = article.getLandscapeTiles();
		return tiles;
	}

	public int getCurrentArticleNumberOfPages(Article article) {
		int pages;
		if(articleIsPortrait(article)) {
			pages = article.getPortraitPages();
			// -1 marks an unset page count, so the tile count is used instead. If there are no
			// tiles either, -1 is returned.
			if(pages == -1) {
				List<Tile> portraitTiles = article.getPortraitTiles();
				if(portraitTiles != null)
					pages = portraitTiles.size();
			}
		}
		else {
			pages = article.getLandscapePages();
			if(pages == -1) {
				List<Tile> landscapeTiles = article.getLandscapeTiles();
				if(landscapeTiles != null)
					pages = landscapeTiles.size();
			}
		}

		return pages;
	}

	public LayoutType getCurrentArticleLayoutPolicy(Article article) {
		LayoutType result;
		if(articleIsPortrait(article))
			result = article.getPortraitLayoutPolicy();
		else
			result = article.getLandscapeLayoutPolicy();

		return result;
	}

	public boolean isCurrentArticleSmoothscrolling(Article article) {
		boolean result;
		if(articleIsPortrait(article))
			result = article.isPortraitSmoothscrolling();
		else
			result = article.isLandscapeSmoothscrolling();

		return result;
	}

	public Dimension getCurrentArticleDimensions(Article article) {
		TargetDimension targetDimensions = article.getTargetDimensions();
		Dimension result;
		if(articleIsPortrait(article)){
			result = new Dimension(targetDimensions.narrowDimension, targetDimensions.wideDimension);
		}
		else {
			result = new Dimension(targetDimensions.wideDimension, targetDimensions.narrowDimension);
		}

		return result;
	}

	/**
	 * Returns true as soon as one tile holds an HtmlAsset, and false for a null or empty tile
	 * list.
	 */
	public boolean isCurrentArticleHTML(Article article) {
		boolean result = false;
		List<Tile> tiles = getCurrentArticleTiles(article);

		if(tiles != null) {
			for(Tile tile : tiles) {
				if(tile.content instanceof HtmlAsset) {
					result = true;
					break;
				}
			}
		}

		return result;
	}
}
