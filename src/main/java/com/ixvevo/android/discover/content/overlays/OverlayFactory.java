/*
 * Turns folio overlay model objects into IOverlayView instances for one article and orientation.
 * contentForOverlay picks a builder from the overlay's runtime type and hands each view only the
 * injected services it needs. Image overlays are assembled from portrait or landscape assets, and
 * any rollover or PDF viewport layer is merged into a CrossfadeOverlayView. Hyperlink overlays are
 * rewritten into a ButtonOverlay whose click binding opens the link. The class is @Singleton, and
 * its fields are filled by field injection after construction.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.RendererFactory;
import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.content.overlays.web.WebOverlayView;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.AudioOverlay;
import com.ixvevo.android.discover.foliomodel.ButtonOverlay;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.HyperlinkOverlay;
import com.ixvevo.android.discover.foliomodel.ImageOverlay;
import com.ixvevo.android.discover.foliomodel.ImagePanOverlay;
import com.ixvevo.android.discover.foliomodel.ImageSequenceOverlay;
import com.ixvevo.android.discover.foliomodel.MultiStateOverlay;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OpenLinkAction;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.foliomodel.ScrollableFrameOverlay;
import com.ixvevo.android.discover.foliomodel.VideoOverlay;
import com.ixvevo.android.discover.foliomodel.WebviewOverlay;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.model.VideoOverlayViewModel;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.MediaUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory {
	
	/**
	 * These fields are assigned only by field injection, so every builder method needs an instance
	 * that came from the object graph.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject FolioViewModel _folioViewModel;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject OverlayBindingActionService _bindingService;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;
	
	/**
	 * The first matching instanceof check wins. Null comes back for an unmatched type, for a null
	 * overlayData (instanceof is false for null), and from the image and hyperlink builders when
	 * the current orientation lacks data, so callers must handle null.
	 */
	public IOverlayView contentForOverlay(final Context context, final Article article, final Overlay overlayData, final IOverlayDataStore dataStore, final Orientation contentOrientation) {
		
		if (overlayData instanceof ImageOverlay) {
			return contentForImageOverlay(context, article, (ImageOverlay)overlayData, contentOrientation);
		} else if (overlayData instanceof HyperlinkOverlay) {
	        return contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlayData, dataStore, contentOrientation);
		} else if (overlayData instanceof MultiStateOverlay) {
	        return contentForContainerOverlay(context, article, (MultiStateOverlay) overlayData, dataStore, contentOrientation);
		} else if (overlayData instanceof ButtonOverlay) {
			return contentForButtonOverlay(context, article, (ButtonOverlay) overlayData, dataStore, contentOrientation);
		} else if (overlayData instanceof WebviewOverlay) {
			return new WebOverlayView(context, article, (WebviewOverlay)overlayData, dataStore, _activityLifecycleService, _signalFactory);
		} else if (overlayData instanceof VideoOverlay) {
			// The video view is built from the view model that FolioViewModel holds for this
			// overlay and article, not from the raw overlay. The cast relies on getOverlay
			// returning a VideoOverlayViewModel for a VideoOverlay.
			VideoOverlayViewModel overlayViewModel = (VideoOverlayViewModel) _folioViewModel.getOverlay(overlayData, article);
			return new VideoOverlayView(context, article, overlayViewModel, contentOrientation, _bindingService, _activityLifecycleService, _signalFactory);
		} else if (overlayData instanceof ScrollableFrameOverlay) {
			return new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay) overlayData, contentOrientation, _signalFactory);
		} else if (overlayData instanceof ImageSequenceOverlay) {
	        return new ImageSequenceOverlayView(article, 
	        		(ImageSequenceOverlay)overlayData, 
	        		context, 
	        		contentOrientation,
	        		_bitmapUtils,
	        		_activityLifecycleService);
		} else if (overlayData instanceof ImagePanOverlay) {
	        return new ImagePanOverlayView(context, article, (ImagePanOverlay) overlayData, contentOrientation, _signalFactory);
		} else if (overlayData instanceof AudioOverlay) {
			return new AudioOverlayView(context, 
					article, 
					(AudioOverlay) overlayData, 
					contentOrientation, 
					_bindingService, 
					_executor, 
					_activityLifecycleService, 
					_threadUtils,
					_mediaUtils,
					_mediaManager,
					_bitmapFactory,
					_bitmapUtils,
					_signalFactory);
		}
	
		return null;

	}
	
	private IOverlayView contentForImageOverlay(Context context, final Article article, ImageOverlay imageOverlayData, final Orientation contentOrientation) {

		Asset rasterAsset;
		Asset rolloverAsset;
		// Any orientation other than PORTRAIT takes the landscape assets and landscape thumbnail.
		if (contentOrientation == Orientation.PORTRAIT) {
			rasterAsset = imageOverlayData.portraitAsset;
			rolloverAsset = imageOverlayData.portraitPdfThumbnail;
		} else {
			rasterAsset = imageOverlayData.landscapeAsset;
			rolloverAsset = imageOverlayData.landscapePdfThumbnail;
		}
		
		// Only a missing main asset stops the build; a missing rollover thumbnail just leaves
		// rolloverView null.
		if (rasterAsset == null) {
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", contentOrientation);
			return null;
		}

		boolean isPdf = (rasterAsset instanceof PdfAsset);
		
		ImageOverlayView rolloverView = null;
		if (rolloverAsset != null) {
			// The rollover view displays the thumbnail asset. For a PDF it is rendered by the
			// thumbnail's own renderer, and for any other asset by the main raster's renderer. The
			// final flag is true only for non-PDF assets.
			rolloverView = new ImageOverlayView(context, article, imageOverlayData, rolloverAsset, contentOrientation, (isPdf ? _rendererFactory.rendererForAsset(article, rolloverAsset) : _rendererFactory.rendererForAsset(article, rasterAsset)), LoadPriority.ContentType.OVERLAY_BACKGROUND, _signalFactory, !isPdf);
		}
		// A PDF main asset gets rendererForPdfAsset with flags (true, false); the viewport view
		// below uses the same call with (true, true).
		ImageOverlayView overlayView = new ImageOverlayView(context, article, imageOverlayData, rasterAsset, contentOrientation, (isPdf ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)rasterAsset, true, false) : _rendererFactory.rendererForAsset(article, rasterAsset)), LoadPriority.ContentType.OVERLAY, _signalFactory, !isPdf);
		
		ImageOverlayView preloadView = null;
		if (isPdf) {
			// PDF assets also get a viewport renderer.
			preloadView  = new ImageOverlayView(context, article, imageOverlayData, rasterAsset, contentOrientation, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)rasterAsset, true, true), LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory, !isPdf);
		}
		
		IOverlayView resultView = null;

		// Example: a raster image with no thumbnail returns overlayView directly. A raster with a
		// thumbnail goes into a crossfade with a null preload view. A PDF asset is always wrapped,
		// because preloadView is always set for PDFs.
		if (preloadView != null || rolloverView != null) {
			CrossfadeOverlayView crossfadeView = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, rolloverView, overlayView, preloadView, _signalFactory, article, imageOverlayData, -1);
			resultView = crossfadeView;
		} else {
			resultView = overlayView;
		}
		
		// When a crossfade is used, the description lands on the crossfade container rather than
		// on the inner image views.
		if (imageOverlayData.contentDescriptionForAutomation != null) {
			resultView.getView().setContentDescription(imageOverlayData.contentDescriptionForAutomation);
		}
		
		return resultView;

	}
	
	private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay hyperlinkOverlayData, IOverlayDataStore dataStore, Orientation contentOrientation) {
		
		// The bounds for the current orientation serve only for the null check and for sizing the
		// state assets built below.
		Rect bounds = null;
		ButtonOverlay buttonOverlayData = null;
		if (contentOrientation == Orientation.PORTRAIT)
			bounds = hyperlinkOverlayData.portraitBounds;
		else
			bounds = hyperlinkOverlayData.landscapeBounds;
		
		// Bounds for the other orientation do not help here; missing bounds for the current one
		// means no view.
		if (bounds == null)
			return null;
        
        // Create a button overlay that wraps both the up & down assets + the binding click.
        buttonOverlayData = new ButtonOverlay(hyperlinkOverlayData.id);
        buttonOverlayData.portraitBounds = hyperlinkOverlayData.portraitBounds;
        buttonOverlayData.landscapeBounds = hyperlinkOverlayData.landscapeBounds;
        buttonOverlayData.contentDescriptionForAutomation = hyperlinkOverlayData.contentDescriptionForAutomation;
        
        // The button gets one click binding that carries the link's URI together with its
        // confirmation and open-in-application flags.
        OnEventOverlayBinding onClickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        onClickBinding.action = new OpenLinkAction(hyperlinkOverlayData.uri, hyperlinkOverlayData.requestNavigationConfirmation, hyperlinkOverlayData.openInApplication);
        
        buttonOverlayData.bindings.add(onClickBinding);
        
        if (hyperlinkOverlayData.upStateAssetUri != null) {
        	// One asset object serves both orientations and is sized from the current
        	// orientation's bounds. For example, 200x50 portrait bounds give a 200x50 asset that
        	// landscape also uses.
        	RasterAsset rasterAsset = new RasterAsset(hyperlinkOverlayData.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        	
        	buttonOverlayData.portraitNormalAsset = rasterAsset;
        	buttonOverlayData.landscapeNormalAsset = rasterAsset;
        }
        
        if (hyperlinkOverlayData.downStateAssetUri != null) {
        	RasterAsset rasterAsset = new RasterAsset(hyperlinkOverlayData.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
        	
        	buttonOverlayData.portraitDownAsset = rasterAsset;
        	buttonOverlayData.landscapeDownAsset = rasterAsset;
        }

        // The wrapping button view does not track on its own behalf.
        ButtonOverlayView view = contentForButtonOverlay(context, article, buttonOverlayData, dataStore, contentOrientation);
        view.getTracker().setOwnTrackingEnabled(false);
        
        return view;

	}
	
	private ButtonOverlayView contentForButtonOverlay(Context context, final Article article, ButtonOverlay buttonOverlayData, IOverlayDataStore dataStore, Orientation contentOrientation) {
		// Button overlays and hyperlink overlays both come through here, so any change to these
		// arguments affects both kinds.
		return new ButtonOverlayView(article, 
				buttonOverlayData, 
				dataStore, 
				context, 
				contentOrientation, 
				_bindingService, 
				_rendererFactory, 
				_signalFactory,
				_threadUtils,
				_bitmapUtils);	
	}
	
	private MultiStateOverlayView contentForContainerOverlay(Context context, final Article article, MultiStateOverlay multiStateOverlayData, IOverlayDataStore dataStore, Orientation orientation) {
		// The container gets this factory itself and a new PlaySlideshowTaskFactory on every call,
		// so slideshow task creation is never shared between containers.
		return new MultiStateOverlayView(article, 
				multiStateOverlayData, 
				dataStore, 
				context, 
				orientation,
				this,
				_activityLifecycleService,
				new MultiStateOverlayView.PlaySlideshowTaskFactory(),
				_signalFactory,
				_threadUtils,
				_bindingService);

	}
	
	/**
	 * Package-private, and it takes the container's tracker. The state view receives this factory
	 * plus the folio view utilities, thread utilities and signal factory.
	 */
	StateView createStateView(Context context, final Article article, MultiStateOverlay.State stateData, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker containerTracker) {
		return new StateView(context, article, stateData, dataStore, orientation, this, _folioViewUtils, _threadUtils, containerTracker, _signalFactory);
	}
	
	RemoteViews getViewForAudioNotification() {
		// The package name comes from the application context, not from a caller's context. Each
		// call returns a new RemoteViews that points at the audio_notification layout.
		RemoteViews view = new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.audio_notification);
		return view;
	}
	
	NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
		// Returns a new builder with nothing set on every call; the caller fills in its content.
		return new NotificationCompat.Builder(context);
	}

}
