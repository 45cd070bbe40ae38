/*
 * Reports analytics events for a single overlay: views, starts and stops, each tagged with the
 * overlay id, type, article (stack) index and screen index. Its collaborators are injected from
 * the application graph during construction and then used to work out which screen of the article
 * the overlay sits on. Trackers can be chained through a parent link, so a user-initiated start of
 * a nested overlay is also reported by every enclosing tracker, with the inner overlay named as
 * the trigger. A per-tracker switch can turn off this tracker's own start and stop events while
 * still passing starts up the chain.
 */
package com.ixvevo.android.discover.analytics.overlays;

import android.graphics.Rect;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.EngagementType;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.model.Article;

import javax.inject.Inject;

public class OverlayTracker {

	@Inject FolioViewUtils _folioViewUtils;
	@Inject protected TrackerService _trackerService;
	
	protected OverlayType _overlayType;
	protected String _overlayName;
	protected int _screenIndex;
	protected int _stackIndex;
	protected OverlayTracker _parent;
	/**
	 * When false, this tracker's own start and stop events are suppressed, but view events and
	 * forwarding to the parent still happen.
	 */
	protected boolean _ownTrackingEnabled;
	
	public OverlayTracker(Overlay overlay, Article currentArticle, OverlayType type)
	{
		_overlayName = overlay.id;
		_overlayType = type;
		_ownTrackingEnabled = true;
		_stackIndex = currentArticle.getIndex();
		
		// Injection has to come before computeScreenIndex, because that method reads
		// _folioViewUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_screenIndex = computeScreenIndex(overlay, currentArticle);
	}

	/**
	 * Returns 0 for smooth-scrolling articles and -1 when the overlay bounds are unknown.
	 * Otherwise it divides the overlay's center by the folio page size along the layout axis,
	 * using integer division. For example, in a vertical layout a centerY of 2500 with a height of
	 * 1024 gives screen 2.
	 */
	protected int computeScreenIndex(Overlay overlay, Article currentArticle) {
		int index = 0;
		
		if (!_folioViewUtils.isCurrentArticleSmoothscrolling(currentArticle)) {
			Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, currentArticle);
			Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(currentArticle.getFolio());
			
			if (overlayBounds == null) {
				DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
				index = -1;
			} else if (_folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle) == LayoutType.VERTICAL) {
				index = overlayBounds.centerY() / folioDimensions.height;
			} else {
				index = overlayBounds.centerX() / folioDimensions.width;
			}
		}
		return index;
	}

	public void trackView()
	{
		_trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
	}
	
	/*
	 * Is called by a nested overlay tracker in order to trigger tracking in all parents of the overlay tracker
	 */
	protected void trackUserInitiatedStartTriggeredByInnerOverlay(String overlayId, OverlayType overlayType) {
		doOwnTrackStart(false, overlayId, overlayType);
		
		if (_parent != null) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(overlayId, overlayType);
		}
	}
	
	/**
	 * Auto-starts stay local. Only a user-initiated start is propagated, and it names this overlay
	 * as the trigger for its parents.
	 */
	public void trackStart(boolean isAutoStart)
	{
		doOwnTrackStart(isAutoStart, null, null);
		if (_parent != null && !isAutoStart) {
			_parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
		}
	}
	
	protected void doOwnTrackStart(boolean isAutoStart, String triggerOverlayId, OverlayType triggerOverlayType) {
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, isAutoStart ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, triggerOverlayId, triggerOverlayType);
		}
		
	}
	
	/**
	 * Stops are never propagated to parent trackers.
	 */
	public void trackStop()
	{
		if (_ownTrackingEnabled) {
			_trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
		}
		
	}
	
	public void setParent(OverlayTracker parent) {
		_parent = parent;
	}
	
	public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
		_ownTrackingEnabled = ownTrackingEnabled; 
	}
}
