/*
 * Video-specific stop monitor. It lets other events for a video overlay inherit the engagement
 * type of its cached start event, and it builds milestone events from that same cached start.
 */
package com.ixvevo.android.discover.analytics.overlays.monitors;

import com.ixvevo.android.discover.analytics.AnalyticsEventHelper;
import com.ixvevo.android.discover.analytics.TrackEvent;
import com.ixvevo.android.discover.analytics.TrackEventType;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {
	
	public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}
	
	/**
	 * Changes and returns the same event instance. Non-video events, and videos with no cached
	 * start, come back unchanged.
	 */
	public TrackEvent updateEventFromStart(TrackEvent event) {
		if (event.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(event.overlayName)) {
			event.engagementType = _overlayStartEvents.get(event.overlayName).engagementType;
		}
		
		return event;
	}

	/**
	 * Returns the cached start event itself, with its types replaced by trackEventType, and does
	 * not remove it from the map. A later stop dispatch resets the types to FOLIO_OVERLAY_STOP.
	 * Returns null and logs an error when no start was cached.
	 */
	public TrackEvent getMilestoneVideoEvent(String identifier, TrackEventType trackEventType) {
		TrackEvent event = null;
		
		if (!_overlayStartEvents.containsKey(identifier)) {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", identifier);
		} else {
			event = _overlayStartEvents.get(identifier);
			event.eventTypes.clear();
			event.eventTypes.add(trackEventType);
			
			// The event is passed as both the cached and the latest event, so its context is
			// refreshed from its own fields.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, event);
		}

		return event;
	}

}
