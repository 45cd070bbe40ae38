package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.signal.Signal;

import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * TrackerService's default tracker. It gets every event on the tracker thread, and only while
 * analytics is enabled. Activity and overlay events go through the monitors, which dispatch the
 * app start, install and close events and the overlay stops back into onDispatch; every event that
 * has a short name is then sent through the measurement SDK.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {

	@Inject AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
	@Inject AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;

	/**
	 * Created with the monitors' handlers on the first event.
	 */
	private CustomAppMeasurement _measurement;

	@Inject
	public OmnitureTracker() {
	}

	@Override
	public void onDispatch(TrackEvent event) {
		if (_measurement == null) {
			_measurement = new CustomAppMeasurement(MainApplication.getAppContext());
			_appStartCloseMonitor.initWithHandler(this);
			_overlayTrackingMonitor.initWithHandler(this);
		}

		switch (event.eventTypes.get(0)) {
			case ANALYTICS_ENABLED:
				// Analytics was turned on while this activity was showing, so its start was never
				// seen.
				_measurement.startActivity(event.activity);
				_appStartCloseMonitor.monitorActivityStarted(event);
				break;
			case ACTIVITY_START:
				_appStartCloseMonitor.monitorActivityStarted(event);
				break;
			case ACTIVITY_RESUME:
				_measurement.startActivity(event.activity);
				break;
			case ACTIVITY_PAUSE:
				_measurement.stopActivity();
				break;
			case ACTIVITY_STOP:
				_appStartCloseMonitor.monitorActivityStopped(event);
				break;
			case ACTIVITY_DESTROYED:
				if (!event.isChangingConfigurations && "folioview.FolioActivity".equals(event.activityClassName)) {
					_overlayTrackingMonitor.monitorFolioActivityIsFinishing(event);
				}
				break;
			case APP_CLOSE:
				_overlayTrackingMonitor.monitorAppClose(event);
				send(event);
				break;
			case FOLIO_CONTENT_VIEW:
				// Leaving a stack or screen first sends the stops of the overlays started there.
				_overlayTrackingMonitor.monitorContentView(event);
				send(event);
				break;
			case FOLIO_OVERLAY_START:
				if (event.triggeringOverlayId != null) {
					EngagementType engagementType = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
					if (engagementType != null) {
						event.engagementType = engagementType;
					}
				}
				send(event);
				_overlayTrackingMonitor.monitorOverlayStarted(event);
				break;
			case FOLIO_OVERLAY_STOP:
				// A monitored overlay's stop is sent when its monitor dispatches the stop back here.
				if (_overlayTrackingMonitor.shouldSendOverlayStop(event) || !_overlayTrackingMonitor.isOverlayMonitored(event)) {
					send(event);
				}
				_overlayTrackingMonitor.monitorOverlayStopped(event);
				break;
			case FOLIO_VIDEO_START:
			case FOLIO_VIDEO_STOP:
			case FOLIO_VIDEO_PAUSE:
			case FOLIO_VIDEO_RESUME:
				send(_overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event));
				break;
			default:
				send(event);
				break;
		}
	}

	private void send(TrackEvent event) {
		TrackEventType type = event.eventTypes.get(0);
		// Helper events have no short name and are never reported.
		if (type.getShortEventName() == null) {
			return;
		}

		String pageName = AnalyticsEventHelper.getOmniturePageName(event);
		event.eventContext = AnalyticsEventHelper.getEventContext(event);

		_measurement.configureMeasurement(event.reportSuiteId, event.trackerServer);
		_measurement.setCharSet(event.charSet);
		_measurement.setCurrencyCode(event.currencyCode);
		_measurement.setVisitorId(event.visitorId);
		_measurement.setOfflineTrackingEnabled(true);
		_measurement.setAppState(pageName);
		_measurement.setEvents(event.getEventsString());
		_measurement.setProducts(AnalyticsEventHelper.getProductsString(event));

		// Slot n holds the n-th value as both eVar and prop. Every slot is set on every event, so
		// no value of an earlier event stays on the shared measurement.
		String[] variables = { event.eventContext, event.publicationId, event.segmentId, event.viewerVersion, event.applicationVersion,
				event.osVersion, name(event.viewerType), name(event.marketplace), name(event.distributionChannel), name(event.orientation),
				name(event.networkStatus), event.folioName, event.folioFulfillmentId, event.stackTitle, event.adTitle, event.stackId,
				event.screenId, event.overlayName, name(event.overlayType), name(event.engagementType), name(event.purchaseType),
				event.subscriberType, name(event.errorType), name(event.downloadState), event.url, name(event.urlDestination),
				event.custom1, event.custom2, event.custom3, event.custom4, event.custom5, event.custom6, event.custom7,
				event.custom8, event.custom9, event.custom10 };
		for (int i = 0; i < variables.length; i++) {
			_measurement.setEvar(i + 1, variables[i]);
			_measurement.setProp(i + 1, variables[i]);
		}

		// Events whose data the report keeps go as a state hit; the others as a custom link.
		if (AnalyticsEventHelper.isPersistedData(Integer.parseInt(type.getKey().substring("event".length())))) {
			_measurement.track();
		} else {
			_measurement.trackLink(event.url, "o", pageName, null, null);
		}
		DpsLog.d(DpsLogCategory.ANALYTICS, "Tracked %s: %s", pageName, event.getEventsString());
	}

	private static String name(Object value) {
		return Objects.toString(value, null);
	}
}
