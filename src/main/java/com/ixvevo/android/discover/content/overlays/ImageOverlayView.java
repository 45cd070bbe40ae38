/*
 * View for an image overlay's asset, working in one of two modes. With asset scaling it leaves
 * sizing and drawing to AssetView. Otherwise it keeps its own screen, crop-box and overlay rects,
 * set up from the overlay bounds for the orientation and the asset size. It also sets up the
 * renderer, takes each posted bitmap into _canvasBitmap in onDraw and places it through
 * updateRects. In that second mode the area around the placed image is painted with the overlay's
 * background colour.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.ixvevo.android.discover.content.AbstractRenderer;
import com.ixvevo.android.discover.content.AssetView;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.ImageOverlay;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.foliomodel.ScalingBehavior;
import com.ixvevo.android.discover.image.RefCountedPdfBitmap;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
{
	private final ImageOverlay _overlay;
	private final Article _article;
	
	/**
	 * Fixed at construction; it picks between AssetView's behaviour and the custom rects in
	 * onSizeChanged and onDraw.
	 */
	private final boolean _useAssetScaling;
	
	//The following are only used if _useAssetScaling is false
	private final Rect _screenRect,
				 	   _cropBox,
				 	   _overlayRect;
	/**
	 * Overlay bounds size for the chosen orientation, and the asset's declared size, both fixed at
	 * construction and compared when snapping edges.
	 */
	private final Dimension _overlayDimensions,
					  _assetDimensions;
	/**
	 * Reused on every draw, so background painting allocates no rects or paint.
	 */
	private final Background _background = new Background();

    public ImageOverlayView(final Context context, final Article article, final ImageOverlay overlay, 
    		Asset asset, Orientation orientation, AbstractRenderer renderer, LoadPriority.ContentType contentType, 
    		SignalFactory signalFactory, boolean useAssetScaling)
    { 
    	super(context, asset, renderer, contentType, signalFactory);
   
    	if(article == null)
    		throw new IllegalArgumentException("Article is null");

    	if(overlay == null)
    		throw new IllegalArgumentException("Overlay is null");
    	
        _article = article;
        _overlay = overlay;

        _useAssetScaling = useAssetScaling;
        
        // In asset-scaling mode the custom rects and dimensions stay null and are never read.
        if(_useAssetScaling)
        {
        	_screenRect = null;
        	_cropBox = null;
        	_overlayRect = null;
        	_overlayDimensions = null;
        	_assetDimensions = null;
        }
        else
        {
        	_screenRect = new Rect();
        	_cropBox = new Rect();
        	_overlayRect = new Rect();
        	
	        if(orientation == Orientation.PORTRAIT)
	        {
	        	// This is only a starting value; onSizeChanged replaces the screen rect with the
	        	// view's real size.
	        	_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
	        	_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height()); 
	        }
	        else //Landscape
	        {
	        	_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
	        	_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height()); 
	        }
	        
	        // For a raster asset the crop box comes from the overlay's asset for the orientation.
	        // That asset must declare a size, or construction fails.
	        if(_asset instanceof RasterAsset)
	        {
	            final Asset pdfAsset;
	
	            if (orientation == Orientation.PORTRAIT)
	                pdfAsset = overlay.portraitAsset;
	            else
	                pdfAsset = overlay.landscapeAsset;
	
	            if (pdfAsset.size == null)
	                throw new IllegalArgumentException("pdfAsset size is null");
	
	            _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
	            _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
	        }
	        else
	        {
	        	_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
	        	_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
	        }
	        
	        // The smaller fit ratio keeps the whole asset inside the overlay. For example, overlay
	        // 400x300 and asset 800x400 give min(0.5, 0.75) = 0.5.
	        if(_overlay.scalingBehavior != ScalingBehavior.NONE)
	        	_scalingFactorAdjuster = Math.min((float)_overlayDimensions.width / _assetDimensions.width, (float)_overlayDimensions.height / _assetDimensions.height);
        
	        _renderer.setScalingBehavior(_overlay.scalingBehavior);
	        _renderer.setContentDeclaredSize(_assetDimensions);
	        _renderer.setWindowSize(_overlayDimensions);
	        _renderer.setHorizontalJustification(_overlay.horizontalJustification);
	        _renderer.setVerticalJustification(_overlay.verticalJustification);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if(_useAssetScaling)
            super.onSizeChanged(w, h, oldw, oldh);
        else
        {
        	// The renderer gets the new size as its window, replacing the overlay-bounds size set
        	// in the constructor.
        	_screenRect.set(0, 0, w, h);
        	_renderer.setWindowSize(new Dimension(w, h));
        	DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if(_useAssetScaling)
            super.onDraw(canvas);
        else
        {	                
	        // A newly posted bitmap replaces the one on the canvas; the old one is released first,
	        // so only one is held at a time.
	        if(_postedBitmap != null)
	        {
	        	if(_canvasBitmap != null)
	        	{
	        		_canvasBitmap.release();
	        		_canvasBitmap = null;
	        	}
	        	
	        	_canvasBitmap = _postedBitmap;
	        	_postedBitmap = null;
	        }

	        // In scalable mode a bitmap is drawn only when it was rendered at the current scaling
	        // factor. At the anchor factor, or with no bitmap or viewport, or while a new scale is
	        // in flight, a transparent fill is drawn instead.
	        if(_renderer.isViewportScalable())
	        {	        	
	        	if (_canvasBitmap == null || _canvasBitmap.getViewport() == null || _canvasBitmap.getViewport().isEmpty() || _scalingFactor == _anchorScalingFactor)
	        	{
	        		//Anchor
	        		canvas.drawColor(Color.TRANSPARENT);
	        	}
	        	else if(_canvasBitmap.getScalingFactor() == _scalingFactor)
	        	{
	        		//Scaled
	        		
	        		updateRects(_canvasBitmap.getViewport());
	        		
	        		canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
	        	}
	        	else
	        	{
	        		//In-flight
	        		
		            canvas.drawColor(Color.TRANSPARENT);
	        	}
	        }
	        else
	        {
	        	//Static
	        	
	        	updateRects((_canvasBitmap == null) ? _currentViewport : _canvasBitmap.getViewport());
	            
	            // Fills the area outside the overlay rect, so the image appears inside the
	            // overlay's background colour.
	            paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
	
	            if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null)
	            {
	                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
	            }
	            else
	            {
	                // With no bitmap yet, only the bitmap rect is filled with the PDF background
	                // colour; the clip keeps that fill from covering the background bands.
	                canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
	                canvas.drawColor(_overlay.pdfBackgroundColor);
	            }
	        }
        }
    }

    /**
     * Paints four bands around the rect. Above and bottom span the full canvas width, while left
     * and right cover only the rect's height, so no corner is painted twice. A band is empty when
     * the rect touches that edge, for example above when the rect's top is 0, and is then skipped.
     */
    private void paintBackgroundColor(Canvas canvas, final Rect bitmapRect, int color)
    {
        _background.above.set(0, 0, canvas.getWidth(), bitmapRect.top);
        _background.bottom.set(0, bitmapRect.bottom, canvas.getWidth(), canvas.getHeight());
        _background.left.set(0, bitmapRect.top, bitmapRect.left, bitmapRect.bottom);
        _background.right.set(bitmapRect.right, bitmapRect.top, canvas.getWidth(), bitmapRect.bottom);
        _background.paint.setColor(color);

        if (!_background.above.isEmpty())
            canvas.drawRect(_background.above, _background.paint);
        
        if (!_background.left.isEmpty())
            canvas.drawRect(_background.left, _background.paint);
        
        if (!_background.right.isEmpty())
            canvas.drawRect(_background.right, _background.paint);

        if (!_background.bottom.isEmpty())
            canvas.drawRect(_background.bottom, _background.paint);
    }
    
    private void updateRects(Rect viewport)
	{
		// A PDF bitmap's own crop box, when present and non-empty, replaces the stored one. The
		// replacement stays in _cropBox for later calls.
		Rect bitmapCropBox = ((_canvasBitmap instanceof RefCountedPdfBitmap)
                && _canvasBitmap.getBitmap() != null) ?
                ((RefCountedPdfBitmap)_canvasBitmap).getCropBox() : null;

        if (bitmapCropBox != null && !bitmapCropBox.isEmpty())
            _cropBox.set(bitmapCropBox);

        _overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()),
                                                       new Dimension(_cropBox.width(), _cropBox.height()),
                                                       _overlay.scalingBehavior,
                                                       _scalingFactor,
                                                       _overlay.verticalJustification,
                                                       _overlay.horizontalJustification));

        int calculatedLeft = _overlayRect.left,
            calculatedTop = _overlayRect.top;

        // Keep the calculated origin inside the viewport, if there is one
        if (viewport != null && !viewport.isEmpty())
        {
            // Only the origin is clamped; width and height stay those calculated.
            calculatedLeft = Math.max(calculatedLeft, viewport.left);
            calculatedTop = Math.max(calculatedTop, viewport.top);
        }

        // Scalable PDF bitmaps are drawn at their own size
        if(_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null)
        {
            // A scalable PDF bitmap keeps its pixel size instead of being stretched to the overlay
            // rect.
            _canvasBitmapRect.set(calculatedLeft, calculatedTop, calculatedLeft + _canvasBitmap.getBitmap().getWidth(),
                    calculatedTop + _canvasBitmap.getBitmap().getHeight());
        }
        else
        {
            _canvasBitmapRect.set(calculatedLeft, calculatedTop, calculatedLeft + _overlayRect.width(),
                    calculatedTop + _overlayRect.height());
        }

        // For isomorphic content matching its declared bounds, snap edges that are
        // within 3 pixels of the screen rect to the screen rect
        if(_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions) && 
                Math.abs(_assetDimensions.width - _cropBox.width()) < 3 && 
                Math.abs(_assetDimensions.height - _cropBox.height()) < 3)
        { 
            // For example, a left edge of 2 with a screen left of 0 differs by less than 3, so it
            // becomes 0.
            _canvasBitmapRect.left = (Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3) ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = (Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3) ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = (Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3) ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = (Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3) ? _screenRect.bottom : _canvasBitmapRect.bottom;
            
            // The overlay rect takes the snapped bounds, so the background bands in onDraw meet
            // the drawn image without a gap.
            _overlayRect.set(_canvasBitmapRect);
        }
	}
	
	/**
	 * Holds the four background band rects and the paint reused by paintBackgroundColor.
	 */
	private class Background
    {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();
    }

    @Override
    public ImageOverlay getData()
    {
        return _overlay;
    }
    
    @Override
    public Article getArticle()
    {
        return _article;
    }
}
