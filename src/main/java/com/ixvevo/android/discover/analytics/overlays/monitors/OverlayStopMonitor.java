/*
 * Caches the first start event of each overlay, keyed by overlay name. When the overlay stops, or
 * when all cached overlays are flushed, it reuses that cached event as the outgoing
 * FOLIO_OVERLAY_STOP event. While the handler processes a stop, the overlay's name is held in a
 * field, so callers can ask whether a stop for that overlay is currently being sent. Subclasses
 * reach the map and the handler directly to add their own events.
 */
package com.ixvevo.android.discover.analytics.overlays.monitors;

import com.ixvevo.android.discover.analytics.AnalyticsEventHelper;
import com.ixvevo.android.discover.analytics.EngagementType;
import com.ixvevo.android.discover.analytics.TrackEvent;
import com.ixvevo.android.discover.analytics.TrackEventType;
import com.ixvevo.android.discover.signal.Signal;

import java.util.HashMap;
import java.util.Map;

/*
 * Monitors overlay start events and accumulates them, sending "stop" events when a stop action is issued or a triggering action needs to take place 
 */
public class OverlayStopMonitor {

	/**
	 * Holds at most one start event per overlay name. It is removed when the matching stop is
	 * dispatched.
	 */
	protected Map<String, TrackEvent> _overlayStartEvents;
	protected Signal.Handler<TrackEvent> _handler;
	
	/**
	 * Non-null only while _handler.onDispatch runs for a stop event.
	 */
	private String _currentOverlayBeingStopped;
	
	public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
		_handler = handler;
		_overlayStartEvents = new HashMap<String, TrackEvent>();
	}
	
	public boolean isOverlayMonitored(String overlayName) {
		return _overlayStartEvents.containsKey(overlayName);
	}
	
	public boolean shouldSendOverlayStop(String overlayName) {
		return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
	}
	
	/**
	 * Keys are copied to an array first, because each dispatch removes its entry from the map and
	 * would otherwise change the key set during iteration. An empty map sends nothing.
	 */
	public void dispatchOverlayStoppedEvents(TrackEvent lastEvent) {
		
		for (String key : _overlayStartEvents.keySet().toArray(new String[]{})) {
			dispatchOverlayStoppedEvent(key, lastEvent);
		}
		
	}
	
	/**
	 * Duplicate starts for the same name are dropped, so the earliest start event and its
	 * engagement type are the ones kept.
	 */
	public void monitorOverlayStarted(TrackEvent startEvent) {
		if (!isOverlayMonitored(startEvent.overlayName)) {
			_overlayStartEvents.put(startEvent.overlayName, startEvent);
		}
	}
	
	/**
	 * Stops for overlays with no cached start are ignored.
	 */
	public void monitorOverlayStopped(TrackEvent lastEvent) {
		if (isOverlayMonitored(lastEvent.overlayName)) {
			dispatchOverlayStoppedEvent(lastEvent.overlayName, lastEvent);
		}
	}
	
	/**
	 * The cached start event is changed in place into the stop event: its types are replaced with
	 * FOLIO_OVERLAY_STOP, and its network and orientation context is refreshed from lastEvent.
	 */
	protected void dispatchOverlayStoppedEvent(String identifier, TrackEvent lastEvent) {
		TrackEvent startEvent = _overlayStartEvents.get(identifier);
		if (startEvent != null) {
			startEvent.eventTypes.clear();
			startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			
			// update all the context info
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, lastEvent);
			
			// remove it and notify the signal
			_overlayStartEvents.remove(identifier);
			
			// The name is set around the dispatch so handler code can call shouldSendOverlayStop
			// for this overlay. It is cleared right after.
			_currentOverlayBeingStopped = identifier;
			_handler.onDispatch(startEvent);
			_currentOverlayBeingStopped = null;
		}
	}

	/**
	 * Returns null when the overlay has no cached start event.
	 */
	public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName) {
		EngagementType engagementType = null;
		
		TrackEvent startEvent = _overlayStartEvents.get(overlayName);
		if (startEvent != null) {
			engagementType = startEvent.engagementType;
		}
		
		return engagementType;
	}

	
}
