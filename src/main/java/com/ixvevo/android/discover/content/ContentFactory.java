/*
 * Turns a folio tile into displayable content, choosing a view stack by the type of the tile's
 * content asset. Raster and PDF content is wrapped in a CrossfadeView with layers: an optional
 * thumbnail background, the asset foreground and, for PDF only, a viewport layer. HTML content
 * becomes an HtmlAssetView. Each layer's renderer comes from the injected RendererFactory, and
 * each view gets the shared SignalFactory. The injected fields are set by
 * ContentFactory$$InjectAdapter after construction, so the create methods must not run before
 * injection.
 */
package com.ixvevo.android.discover.content;

import android.content.Context;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.HtmlAsset;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;
    @Inject ActivityLifecycleService _activityLifecycleService;

    /**
     * Kept empty and public so the inject adapter can construct the object before setting its
     * fields.
     */
    @Inject
    public ContentFactory() {
    }

    /**
     * Returns null when the tile is null or its content is none of the three handled asset types.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        CrossfadeView contentView = null;
        if(tile != null) {
            // The thumbnail is used only when it is a RasterAsset; any other thumbnail type counts
            // as no thumbnail.
            RasterAsset thumbAsset = tile.browseThumbnail instanceof RasterAsset ? (RasterAsset) tile.browseThumbnail : null;

            if(tile.content instanceof RasterAsset) {
                contentView = contentForRasterAsset(article, (RasterAsset) tile.content, thumbAsset, context);
            } else if(tile.content instanceof PdfAsset) {
                contentView = contentForPdfAsset(article, (PdfAsset) tile.content, thumbAsset, context);
            } else if (tile.content instanceof HtmlAsset) {
                // HTML returns right away as IContent because HtmlAssetView is not a CrossfadeView
                // and would not fit contentView.
                return contentForHtmlAsset(article, (HtmlAsset) tile.content, thumbAsset, context);
            }
        }

        return contentView;
    }

    /**
     * Builds a two-layer crossfade: the optional thumbnail renders under TILE_BACKGROUND priority
     * and the full asset under TILE_FOREGROUND, with no third layer.
     */
    private CrossfadeView contentForRasterAsset(Article article, RasterAsset asset, RasterAsset thumbAsset, Context context) {
        AssetView background;
        AssetView foreground;
        // If thumbnail exists, use it as background view for crossfading
        if(thumbAsset != null) {
            AbstractRenderer thumbRenderer = _rendererFactory.rendererForAsset(article, thumbAsset);
            background = new AssetView(context, thumbAsset, thumbRenderer, LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        } else {
            background = null;
        }

        AbstractRenderer assetRenderer = _rendererFactory.rendererForAsset(article, asset);
        foreground = new AssetView(context, asset, assetRenderer, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        // The third view argument is null because raster tiles have no viewport layer, unlike PDF
        // tiles.
        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, background, foreground, null, _signalFactory, -1);
    }

    /**
     * When placeholderThumb is null no placeholder view is built and the background layer is null.
     * PDF tiles get three layers: placeholder, full page and viewport.
     */
    private CrossfadeView contentForPdfAsset(Article article, PdfAsset pdf, RasterAsset placeholderThumb, Context context) {
        // String.valueOf on a possibly null uri logs the text "null" rather than failing when
        // there is no placeholder.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdf.uri.toString(), String.valueOf(placeholderThumb != null ? placeholderThumb.uri : null));

        // placeholder image shown behind the page
        AssetView placeholderImageView = null;
        if(placeholderThumb != null) {
            AbstractRenderer thumbRenderer = _rendererFactory.rendererForAsset(article, placeholderThumb);
            placeholderImageView = new AssetView(context, placeholderThumb, thumbRenderer, LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        }
        // Foreground view renders the pdf asset
        AbstractRenderer pdfRenderer = _rendererFactory.rendererForPdfAsset(article, pdf, false, false);
        AssetView pdfView = new AssetView(context, pdf, pdfRenderer, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

        // Viewport view renders the pdf asset for the visible viewport
        AbstractRenderer viewportRenderer = _rendererFactory.rendererForPdfAsset(article, pdf, false, true);
        AssetView viewportView = new AssetView(context, pdf, viewportRenderer, LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);

        return new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, placeholderImageView, pdfView, viewportView, _signalFactory, -1);
    }
    
    /**
     * The thumbnail parameter is accepted for a uniform signature but is not passed to the HTML
     * view.
     */
    private IContent contentForHtmlAsset(Article article, HtmlAsset htmlAsset, RasterAsset asset, Context context) {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        // getAndResetNamedAnchor consumes the article's pending anchor, so only the first view
        // built after the anchor is set receives it.
        return new HtmlAssetView(context, htmlAsset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);
    }
}
