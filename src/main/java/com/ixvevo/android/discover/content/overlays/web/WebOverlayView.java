/*
 * Shows one web overlay from folio data inside an article page and reports its analytics through
 * an OverlayTracker. The constructor copies the overlay's settings into superclass fields and
 * builds a lifecycle delegate from the injected factory. It registers the view as a visibility
 * blocker on that delegate. setScalingFactor counter-scales the view against page zoom, so the web
 * content keeps its visual size while the page scales.
 */
package com.ixvevo.android.discover.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.IScalableContent;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory;
import com.ixvevo.android.discover.content.overlays.IOverlayDataStore;
import com.ixvevo.android.discover.content.overlays.IOverlayView;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.WebviewOverlay;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.webview.DpsAbstractWebView;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay,
		IScalableContent, IOverlayView {
	@Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	/**
	 * The tracker is built once per view for this overlay and article, and unloadContent stops it.
	 */
	private final OverlayTracker _tracker;
	private final WebviewOverlay _overlay;
	private final Article _article;
	
	/**
	 * The field starts at 0, so the first call with a nonzero ratio always applies scaling.
	 */
	private float _localScalingFactor;
	/**
	 * These stay 0 until a scale change happens while layout params exist, then hold the unscaled
	 * size; a value below 1 is read again from the layout params on the next change.
	 */
	private int _origHeight, _origWidth;
	
	public WebOverlayView(Context context, Article article, WebviewOverlay folioOverlay, 
			IOverlayDataStore dataStore, ActivityLifecycleService activityLifecycleService,
            SignalFactory signalFactory) {
		super(context, folioOverlay.id, activityLifecycleService);
		_tracker = new OverlayTracker(folioOverlay, article, OverlayType.WEBVIEW);
		
		_overlay = folioOverlay;
		_article = article;
		
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;

		if (_overlay.contentDescriptionForAutomation != null) {
			setContentDescription(_overlay.contentDescriptionForAutomation);
		}
		
		_lifecycleDelegate =
            _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this,
            folioOverlay.autoStart, folioOverlay.autoStartDelay, _backgroundExecutor,
            activityLifecycleService, signalFactory);
		// The view registers itself with the delegate as something that can hold back
		// visibility-driven lifecycle changes.
		_lifecycleDelegate.addVisibilityBlocker(this);

		setReadingApiEnabled(_overlay.isTrustedContent);
		
		// Pivoting at the top-left corner makes setScaleX/Y shrink or grow toward the same corner
		// that the width and height changes extend from, so the scaled view stays anchored.
		setPivotX(0f);
		setPivotY(0f);
	}
	
	public WebviewOverlay getFolioOverlay() {
		return _overlay;
	}
	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}
	@Override
	public void unloadContent() {
		super.unloadContent();
		_tracker.trackStop();
	}
	@Override
	public Overlay getData() {
		return _overlay;
	}
	@Override
	public Article getArticle() {
		return _article;
	}
	@Override
	public void scrollBy(int xPixels, int yPixels) {
		// Scrolls are ignored while the gesture detector reports a pinch in progress, so one
		// gesture never both zooms and moves the content.
		if (!_centralGestureDetector.isScaling()) {
			super.scrollBy(xPixels, yPixels);
		}
	}
	@Override
	public void scrollTo(int xPixels, int yPixels) {
		if (!_centralGestureDetector.isScaling()) {
			super.scrollTo(xPixels, yPixels);
		}
	}
	@Override
	public void setViewportWhenScaled(Rect pageViewportRect, boolean isLivePositionScroller) {
		// do nothing
	}
	@Override
    public void setScalingFactor(float expectedScalingFactor, float currentScalingFactor,
                                 Rect pageViewportRect, boolean isLivePositionScroller) {
		super.setScalingFactor(expectedScalingFactor, currentScalingFactor, pageViewportRect, isLivePositionScroller);
		
		float oldLocalFactor = _localScalingFactor;
		_localScalingFactor = currentScalingFactor / expectedScalingFactor;
		
		// Exact comparison skips the scale and layout work when the ratio has not changed.
		if (Float.compare(_localScalingFactor, oldLocalFactor) != 0) {
			// scale the webview
			setScaleX(_localScalingFactor);
			setScaleY(_localScalingFactor);
			if (getLayoutParams() != null) {
				if (_origHeight < 1) _origHeight = getLayoutParams().height;
				if (_origWidth < 1) _origWidth = getLayoutParams().width;
				
				// Layout size is divided by the scale so that the size on screen stays the
				// original. For example, expected 2 and current 1 give a factor of 0.5, and an
				// original height of 400 becomes 800, which is drawn at 0.5 as 400.
				getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}
}
