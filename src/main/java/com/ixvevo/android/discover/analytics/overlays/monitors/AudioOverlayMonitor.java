/*
 * Extends the stop monitor so that audio overlays produce extra audio-started and audio-stopped
 * events. These are sent through the same handler alongside the generic overlay start and stop
 * bookkeeping.
 */
package com.ixvevo.android.discover.analytics.overlays.monitors;

import com.ixvevo.android.discover.analytics.TrackEvent;
import com.ixvevo.android.discover.analytics.TrackEventType;
import com.ixvevo.android.discover.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor {
	
	public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
		super(handler);
	}

	@Override
	public void monitorOverlayStarted(TrackEvent event) {
		// Membership has to be checked before calling super, because super adds the overlay to the
		// map, and after that the overlay would always look monitored.
		boolean isNewOverlayInstance = !isOverlayMonitored(event.overlayName);
		super.monitorOverlayStarted(event);
		
		// Only the first start of an overlay instance yields AUDIO_STARTED. Later starts while it
		// is monitored are ignored.
		if (isNewOverlayInstance) {
			// dispatch audio-started event
			TrackEvent trackEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
			_handler.onDispatch(trackEvent);
		}
	}

	@Override
	public void dispatchOverlayStoppedEvent(String identifier, TrackEvent stopEvent) {
		// The start event is read before super removes it from the map. It decides whether
		// AUDIO_STOPPED is sent after the generic stop has been dispatched.
		TrackEvent startEvent = _overlayStartEvents.get(identifier);
		
		super.dispatchOverlayStoppedEvent(identifier, stopEvent);
		
		if (startEvent != null) {
			// dispatch audio-stopped event
			TrackEvent trackEvent = TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STOPPED);
			_handler.onDispatch(trackEvent);
		}
	}
}
