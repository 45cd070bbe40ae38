/*
 * Builds a pan-and-zoom overlay view: it picks the asset and starting viewport for the given
 * orientation, wraps the asset in a single AssetView for raster assets or a CrossfadeView of two
 * AssetViews for PDF assets, and places that content inside a ScrollView2D sized to the overlay's
 * on-page bounds. Scale limits and a starting scroll offset are derived from the asset size, the
 * overlay bounds, the initial viewport and the overlay's anchor point. The overlay starts disabled
 * with its content hidden; a single tap on hidden content enables scrolling and zooming, and a
 * double tap on visible content disables it again. Disabling resets the scale and scroll position.
 * A custom lifecycle delegate passes visibility events on to the content view and disables the
 * overlay when it loses focus.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.AssetView;
import com.ixvevo.android.discover.content.CrossfadeView;
import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.content.RendererFactory;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.ImagePanOverlay;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.folioview.view.ScrollView2D;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView
{
    /**
     * These three fields are filled by the application graph inside the constructor, so they stay
     * null until that inject call runs.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;
    
    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final boolean _scalingEnabled;
    private final IContent _contentView;
    private final ScrollView2D _scrollView;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * The scroll offset the overlay returns to each time it is disabled, worked out once in the
     * constructor.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;

    /**
     * Throws if context, article, overlay or orientation is null; signalFactory is not checked and
     * is passed on as given.
     */
    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay, Orientation orientation, SignalFactory signalFactory)
    {
        if (context == null || article == null || overlay == null || orientation == null)
        {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }
        
        // Injection must happen first because the renderer factory, view factory and folio
        // utilities are all used further down in this constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        // Store article and overlay.
        _article = article;
        _overlay = overlay;
        
        // Get the asset and viewport for the requested orientation.
        Asset asset;
        Rect initialViewport;
        if (orientation == Orientation.LANDSCAPE)
        {
            asset = _overlay.landscapeAsset;
            // A missing viewport falls back to the whole asset, so an 800x600 asset gets Rect(0,
            // 0, 800, 600).
            initialViewport = _overlay.landscapeInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.landscapeInitialViewport;
        }
        else if (orientation == Orientation.PORTRAIT)
        {
            asset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) : _overlay.portraitInitialViewport;            
        }
        else
        {
            // Only LANDSCAPE and PORTRAIT are handled; any other orientation value is rejected.
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        // Create the appropriate content view for the asset type.
        if (asset instanceof RasterAsset)
        {
            _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
        }
        else if (asset instanceof PdfAsset)
        {
            AssetView baseView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset), LoadPriority.ContentType.OVERLAY, signalFactory);
            // PDF assets get a second view of the same asset, with its own PDF renderer and the
            // OVERLAY_VIEWPORT load priority, stacked over the base view in a crossfade.
            AssetView viewportView = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);

            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, baseView, viewportView, signalFactory, 200);
        }
        else
        {
            throw new IllegalArgumentException("Unhandled asset type " + asset);
        }

        // Make a custom lifecycle delegate that forwards the visibility lifecycle messages to the content view.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }
            
            @Override
            public void onNear(int direction, WindowLocation windowLocation)
            {
                super.onNear(direction, windowLocation);
                _contentView.getLifecycleDelegate().onNear(direction, windowLocation);
            }
            
            @Override
            public void onFar(int direction, WindowLocation windowLocation)
            {
                super.onFar(direction, windowLocation);
                _contentView.getLifecycleDelegate().onFar(direction, windowLocation);
            }
            
            @Override
            public void onOutside()
            {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }
            
            @Override
            public void onExitFar()
            {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }
            
            @Override
            public void onFocus()
            {
                super.onFocus();
            }
            
            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Losing focus hides the content and snaps the scroller back to its default scale
                // and starting offset.
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                // Always reports FULL, whatever the content view's own readiness is.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(context);

        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        
        // Get the scroll view ready for content, based on orientation.
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        // The match scales are overlay bounds divided by asset size, and the contentToBounds
        // values are their reciprocals. For example, 400x300 bounds with an 800x600 asset give 0.5
        // match scales and 2.0 content-to-bounds ratios.
        float contentMatchScaleX = (float)overlayBounds.width() / (asset.size.width * 1.0f);
        float contentMatchScaleY = (float)overlayBounds.height() / (asset.size.height * 1.0f);
        float contentToBoundsScaleX = asset.size.width / (float)overlayBounds.width();
        float contentToBoundsScaleY = asset.size.height / (float)overlayBounds.height();
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), contentToBoundsScaleX, overlayBounds.height(), contentToBoundsScaleY);
        
        // Compute additional scaling necessary to match the magnified viewport.
        float viewportMatchScaleX = (float)overlayBounds.width() / (float)initialViewport.width();
        float viewportMatchScaleY = (float)overlayBounds.height() / (float)initialViewport.height();
        
        // Set up scaling parameters.
        float unmagnifiedScaleFactor = Math.min(Math.max(contentMatchScaleX, contentMatchScaleY), 1.0f);
        float magnifiedScaleFactor = Math.min(Math.max(unmagnifiedScaleFactor, Math.max(viewportMatchScaleX, viewportMatchScaleY)), 1.0f);

        // Size the content view and add it to the scroller.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(asset.size.width, asset.size.height);
        _scrollView.addView(_contentView.getView(), 0, lp);

        // Set the initial scaling parameters and scroll to the anchor position.
        _scalingEnabled = unmagnifiedScaleFactor != 1.0f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(unmagnifiedScaleFactor, 1.0f, magnifiedScaleFactor, true);
        _scrollView.setDoubletapEnabled(false);
        // Because the magnified scale is at most 1.0, the anchor term moves the start offset up or
        // left from the viewport corner. For example, left 100, width 400, anchor x 0.5 and scale
        // 0.667 give 100 - 66.7 = 33.3, and the int cast truncates this to 33.
        _initialScrollX = (int)((float)initialViewport.left + ((float)overlayBounds.width() * _overlay.anchorPoint.x * (magnifiedScaleFactor - 1.0f)));
        _initialScrollY = (int)((float)initialViewport.top + ((float)overlayBounds.height() * _overlay.anchorPoint.y * (magnifiedScaleFactor - 1.0f)));
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);
        
        // Hook up gesture listener.
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event)
            {
                // A tap is consumed only when the content is hidden, in which case it enables the
                // overlay; otherwise false is returned and the tap is not handled here.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE)
                {
                    setOverlayEnabled(true);
                    return true;
                }
                else
                {
                    return false;
                }
            }
            
            @Override
            public boolean onDoubleTap(MotionEvent event)
            {
                // A double tap is consumed only while the content is visible, and it turns the
                // overlay off.
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE)
                {
                    setOverlayEnabled(false);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        
        // Start with the overlay disabled.
        setOverlayEnabled(false);
    }

    // Shows or hides the content and toggles scrolling/zooming; disabling also resets the scale and scroll position.
    private void setOverlayEnabled(boolean enabled)
    {
        if (enabled)
        {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            // Re-enabling restores scaling only when the constructor found it useful, so assets
            // that need no zoom never become scalable.
            _scrollView.setScalingEnabled(_scalingEnabled);
        }
        else
        {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            // The scale is reset and any running animation finished before the scroll, so the
            // stored starting offset is applied after the scale reset.
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }

    @Override
    public View getView()
    {
        // Callers get the scroll view rather than the content view, since the scroller owns
        // gestures, scaling and position.
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // Layer type and memory estimates are both taken from the wrapped content view, so the
        // scroller itself adds nothing to the reported memory figure.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState targetLifecycleState)
    {
        return _contentView.getMemoryEstimate(targetLifecycleState);
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }
}
