/*
 * Routes overlay start and stop track events, by overlay type, to one stop monitor per type, and
 * dispatches stop events when the reader leaves the content those overlays were on. Hyperlinks
 * have no monitor. Their start events are kept in a list and later rewritten into
 * FOLIO_OVERLAY_STOP events. A FolioPosition records the folio, stack and screen in view. A
 * content view that changes the stack, or the screen in horizontal layout, makes every monitor
 * except video flush its stop events, as do app close and activity finishing. initWithHandler must
 * run before any other method, because until then the list and monitors are null.
 */
package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.analytics.overlays.monitors.AudioOverlayMonitor;
import com.ixvevo.android.discover.analytics.overlays.monitors.OverlayStopMonitor;
import com.ixvevo.android.discover.analytics.overlays.monitors.VideoOverlayMonitor;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor {

	/**
	 * Stays null until initWithHandler runs. Its being non-null also blocks re-initialisation.
	 */
	private Signal.Handler<TrackEvent> _handler = null;

	/**
	 * Hyperlink start events waiting for a synthetic stop event. Emptied on every flush.
	 */
	private List<TrackEvent> _startOnlyOverlayEvents;
	private OverlayStopMonitor _slideshowMonitor;
	private VideoOverlayMonitor _videoMonitor;
	private OverlayStopMonitor _scrollableFrameMonitor;
	private OverlayStopMonitor _webMonitor;
	private OverlayStopMonitor _imageSequenceMonitor;
	/**
	 * Declared as OverlayStopMonitor but built as an AudioOverlayMonitor.
	 */
	private OverlayStopMonitor _audioMonitor;

	/**
	 * All ids are null until the first overlay start or content view. Replaced with an empty
	 * position on app close and on activity finishing.
	 */
	private FolioPosition _currentPosition = new FolioPosition();

	@Inject
	public AnalyticsOverlayTrackingMonitor() {
	}

	/**
	 * Only the first call takes effect. Later calls, even with a different handler, keep the
	 * original handler and monitors.
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> eventHandler) {
		if (_handler == null) {
			_handler = eventHandler;
			_startOnlyOverlayEvents = new LinkedList<TrackEvent>();
			_slideshowMonitor = new OverlayStopMonitor(_handler);
			_videoMonitor = new VideoOverlayMonitor(_handler);
			_scrollableFrameMonitor = new OverlayStopMonitor(_handler);
			_webMonitor = new OverlayStopMonitor(_handler);
			_imageSequenceMonitor = new OverlayStopMonitor(_handler);
			_audioMonitor = new AudioOverlayMonitor(_handler);
		}
	}

	/**
	 * Returns null if called before initWithHandler.
	 */
	public VideoOverlayMonitor getVideoOverlayMonitor() {
		return _videoMonitor;
	}
	
	/**
	 * Look into monitoring this overlay interaction for engagement tracking.
	 */
	public void monitorOverlayStarted(TrackEvent trackEvent) {
		// Anchors the position only when none is set, so the first start after a reset fixes the
		// screen that later content views are compared against.
		_currentPosition.setPositionIfNeeded(trackEvent);
		switch(trackEvent.overlayType) {
		case HYPERLINK:
			// No monitor exists for hyperlinks, so the event itself is held for
			// dispatchOverlayStoppedEvents to reuse.
			_startOnlyOverlayEvents.add(trackEvent);
			break;
		case VIDEO:
			_videoMonitor.monitorOverlayStarted(trackEvent);
			break;
		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStarted(trackEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStarted(trackEvent);
			break;
		case WEBVIEW:
			_webMonitor.monitorOverlayStarted(trackEvent);
			break;
		case IMAGE_SEQUENCE:
			_imageSequenceMonitor.monitorOverlayStarted(trackEvent);
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStarted(trackEvent);
			break;
		default:
			break;
		}
	}
	
	
	public void monitorOverlayStopped(TrackEvent trackEvent) {
		// HYPERLINK falls to default here, so its stop event can only come from
		// dispatchOverlayStoppedEvents.
		switch(trackEvent.overlayType) {
		case VIDEO:
			_videoMonitor.monitorOverlayStopped(trackEvent);
			break;
		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStopped(trackEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStopped(trackEvent);
			break;
		case WEBVIEW:
			_webMonitor.monitorOverlayStopped(trackEvent);
			break;
		case IMAGE_SEQUENCE:
			_imageSequenceMonitor.monitorOverlayStopped(trackEvent);
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStopped(trackEvent);
			break;
		default:
			break;
		}
	}
	
	public void monitorContentView(TrackEvent trackEvent) {
		// Example: the position is on folio F, stack S, screen 1, and the event is on F, S, screen
		// 2. In vertical layout nothing happens. In HORIZONTAL layout the overlays are stopped and
		// the position moves to screen 2. While the position is unset, the stored ids are null, so
		// the comparison fails and any content view flushes. The event's own ids must be non-null,
		// or equals throws.
		if (!_currentPosition.isSameStackAs(trackEvent) || 
			 (trackEvent.folioLayoutType == LayoutType.HORIZONTAL && 
				 !_currentPosition.isSameScreenAs(trackEvent))){
			dispatchOverlayStoppedEvents(trackEvent);
			_currentPosition.setPositionFrom(trackEvent);
		}
	}
	
	public void monitorAppClose(TrackEvent trackEvent) {
		dispatchOverlayStoppedEvents(trackEvent);
		// A fresh position with null ids lets the next start or content view set it again.
		_currentPosition = new FolioPosition();
	}
	
	public void monitorFolioActivityIsFinishing(TrackEvent trackEvent) {
		dispatchOverlayStoppedEvents(trackEvent);
		_currentPosition = new FolioPosition();		
	}
	
	/**
	 * Called when the viewed content changes, when the app is closing and
	 * when the folio activity is finishing.
	 */
	private void dispatchOverlayStoppedEvents(TrackEvent trackEvent) {
		// Only generate stop events for overlays who do not generate their own stop events
		for (TrackEvent monitoredEvent : _startOnlyOverlayEvents) {
			// The cached start event object is reused and mutated in place into a stop event.
			monitoredEvent.eventTypes.clear();
			monitoredEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			// Passes the current event so the cached one can be updated from it before dispatch.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(monitoredEvent, trackEvent);
			_handler.onDispatch(monitoredEvent);
		}
		// Cleared so the same hyperlink is not stopped twice.
		_startOnlyOverlayEvents.clear();
		
		// Have the other monitors dispatch stop events for the overlays they are monitoring
		_slideshowMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_scrollableFrameMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_webMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_imageSequenceMonitor.dispatchOverlayStoppedEvents(trackEvent);
		_audioMonitor.dispatchOverlayStoppedEvents(trackEvent);
		
	}
	
	public boolean isOverlayMonitored(TrackEvent trackEvent) {
		// HYPERLINK and any other type without a monitor report false.
		boolean isMonitored = false;
		
		switch(trackEvent.overlayType) {
		case VIDEO:
			isMonitored = _videoMonitor.isOverlayMonitored(trackEvent.overlayName);
			break;
		case SLIDESHOW:
			isMonitored = _slideshowMonitor.isOverlayMonitored(trackEvent.overlayName);
			break;
		case SCROLLABLE_FRAME:
			isMonitored = _scrollableFrameMonitor.isOverlayMonitored(trackEvent.overlayName);
			break;
		case WEBVIEW:
			isMonitored = _webMonitor.isOverlayMonitored(trackEvent.overlayName);
			break;
		case IMAGE_SEQUENCE:
			isMonitored = _imageSequenceMonitor.isOverlayMonitored(trackEvent.overlayName);
			break;
		case AUDIO:
			isMonitored = _audioMonitor.isOverlayMonitored(trackEvent.overlayName);
			break;
		default:
			break;
		}
		
		return isMonitored;
	}
	
	/**
	 * Determines if we have already sent a stop event for the provided overlay
	 */
	public boolean shouldSendOverlayStop(TrackEvent trackEvent) {
		// Defaults to true for types without a monitor, hyperlinks included.
		boolean shouldTrack = true;
		
		switch(trackEvent.overlayType) {
		case VIDEO:
			shouldTrack = _videoMonitor.shouldSendOverlayStop(trackEvent.overlayName);
			break;
		case SLIDESHOW:
			shouldTrack = _slideshowMonitor.shouldSendOverlayStop(trackEvent.overlayName);
			break;
		case SCROLLABLE_FRAME:
			shouldTrack = _scrollableFrameMonitor.shouldSendOverlayStop(trackEvent.overlayName);
			break;
		case WEBVIEW:
			shouldTrack = _webMonitor.shouldSendOverlayStop(trackEvent.overlayName);
			break;
		case IMAGE_SEQUENCE:
			shouldTrack = _imageSequenceMonitor.shouldSendOverlayStop(trackEvent.overlayName);
			break;
		case AUDIO:
			shouldTrack = _audioMonitor.shouldSendOverlayStop(trackEvent.overlayName);
			break;
		default:
			break;
		}
		
		return shouldTrack;
		
	}
	
	/**
	 * Get the engagement type associated with the provided overlay.
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent trackEvent) {
		
		// Switches on the triggering overlay's type and id, not on the event's own overlay fields.
		switch(trackEvent.triggeringOverlayType) {
		case HYPERLINK:
			// A hyperlink counts as user initiated only while its start event is still pending,
			// meaning no flush has happened since it started.
			for (TrackEvent monitoredEvent : _startOnlyOverlayEvents) {
				if (monitoredEvent.overlayName != null && 
						monitoredEvent.overlayName.equals(trackEvent.triggeringOverlayId)) {
					return EngagementType.USER_INITIATED;
				}
			}
			break;
		case VIDEO:
			return _videoMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
		case SLIDESHOW:
			return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
		case SCROLLABLE_FRAME:
			return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
		case WEBVIEW:
			return _webMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
		case IMAGE_SEQUENCE:
			return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
		case AUDIO:
			return _audioMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
		default:
			break;
		}
		
		// Reached for an unmatched hyperlink or an unknown type.
		return null;	
	}
	
	private class FolioPosition {
		private String folioFulfillmentId;
		private String stackId;
		private String screenId;
		
		public boolean isSameStackAs(TrackEvent trackEvent) {
			// Uses the event's ids as receivers, so they must be non-null. Null stored ids make
			// this false.
			return (trackEvent.folioFulfillmentId.equals(folioFulfillmentId) &&
					trackEvent.stackId.equals(stackId));
		}
		
		public boolean isSameScreenAs(TrackEvent trackEvent) {
			// The screen id alone is not enough: the stack and folio must also match.
			return (trackEvent.screenId.equals(screenId) && 
					isSameStackAs(trackEvent));
		}
		
		public void setPositionFrom(TrackEvent trackEvent) {
			folioFulfillmentId = trackEvent.folioFulfillmentId;
			stackId = trackEvent.stackId;
			screenId = trackEvent.screenId;
		}
		
		public void setPositionIfNeeded(TrackEvent trackEvent) {
			// A null folioFulfillmentId is what marks the position as unset.
			if (folioFulfillmentId == null) {
				setPositionFrom(trackEvent);
			}
		}
	}
}
