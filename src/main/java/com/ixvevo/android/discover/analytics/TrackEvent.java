/*
 * Holds the properties of one analytics event as public fields that callers fill in directly. It
 * also holds a list of event types, and the first type gives the event's name. getEventsString
 * turns that list into a comma-separated key string. The two static duplicate methods start a new
 * event of another type, copying either a basic set of fields or a broader set from an existing
 * event.
 */
package com.ixvevo.android.discover.analytics;

import android.app.Activity;

import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;

import java.util.LinkedList;
import java.util.List;

public class TrackEvent {

	public Activity activity;
	public String activityClassName;
	public String folioName;
	public String adTitle;
	public String contentTitle;
	public String contentType;
	public String stackId;
	public String stackTitle;
	public String screenId;
	public String segmentId;
	public String publicationId;
	public String folioFulfillmentId;
	public String visitorId;
	public String overlayName;
	public OverlayType overlayType;
	public LayoutType folioLayoutType;
	public SupportedOrientations folioSupportedOrientations;
	/**
	 * Starts at -1 rather than 0. Neither duplicate method copies it, so a duplicate always starts
	 * back at -1.
	 */
	public double videoTimePlayed = -1;
	/**
	 * Defaults to 1 and is not copied by either duplicate method.
	 */
	public int units = 1;
	public PurchaseType purchaseType;
	/**
	 * The constructor adds one type, so the list has at least one entry unless a caller removes
	 * it. Callers may append more types to report several events in one hit.
	 */
	public List<TrackEventType> eventTypes = new LinkedList<>();
	public String viewerVersion;
	public boolean isChangingConfigurations;
	public String subscriberId;
	public String subscriberType;
	public String applicationVersion;
	public String osVersion;
	public AnalyticsFolioDownloadErrorType errorType;
	public AnalyticsFolioDownloadPathingState downloadState;
	public String eventContext;
	public String sharingMode;
	public AnalyticsOrientation orientation;
	public NetworkStatus networkStatus;
	public String videoName;
	public String url;
	public UrlDestination urlDestination;
	public double videoLength;
	public double videoOffset;
	public AnalyticsMarketPlace distributionChannel;
	public AnalyticsMarketPlace marketplace;
	public ViewerType viewerType;
	public String broker;
	public String price;
	public String productId;
	public String currencyCode;
	public String charSet;
	public String reportSuiteId;
	public String trackerServer;
	public String pushNotificationId;
	public EngagementType engagementType;
	public String pushNotificationType;
	public String downloadSource;
	public String startupSource;
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;

	public OverlayType triggeringOverlayType;
	public String triggeringOverlayId;

	/**
	 * The given type becomes element 0, which getName reads.
	 */
	public TrackEvent(TrackEventType type) {
		eventTypes.add(type);
	}

	/**
	 * Returns the first type's display name, e.g. "App Startup" for APP_START. Throws if the list
	 * has been emptied.
	 */
	public String getName() {
		return eventTypes.get(0).toString();
	}

	// appends multi-events as comma separated list and adds the viewer specific 'purchase' event
	public String getEventsString() {
		// Each key is appended with a trailing comma. For example, [APP_START] builds "event1,",
		// and [FOLIO_PURCHASE_START, FOLIO_DOWNLOAD_START] builds "event6,event8,".
		boolean containsPurchase = false;
		StringBuffer buf = new StringBuffer();
		for(TrackEventType type : eventTypes) {
			buf.append(type.getKey()).append(',');

			if(type == TrackEventType.FOLIO_PURCHASE_START || type == TrackEventType.FOLIO_PURCHASE_COMPLETE) {
				containsPurchase = true;
			}
		}

		// Without a purchase type, the last comma is cut off, so "event1," becomes "event1". An
		// empty list would give an end index of -1 here and throw.
		if(!containsPurchase) {
			return buf.substring(0, buf.length()-1);
		}

		// With a purchase type, the trailing comma is kept as the separator for the extra literal,
		// e.g. "event6,event8,purchase".
		return buf.append("purchase").toString();
	}

	/**
	 * Copies only app, session and reporting fields. Content, purchase, video, custom and push
	 * fields stay at their defaults, and the new event's type list holds only the given type.
	 */
	public static TrackEvent duplicateEventWithBasicProperties(TrackEvent originalEvent, TrackEventType type) {
		TrackEvent duplicateEvent = new TrackEvent(type);
		duplicateEvent.publicationId = originalEvent.publicationId;
		duplicateEvent.segmentId = originalEvent.segmentId;
		duplicateEvent.visitorId = originalEvent.visitorId;
		duplicateEvent.viewerVersion = originalEvent.viewerVersion;
		duplicateEvent.applicationVersion = originalEvent.applicationVersion;
		duplicateEvent.osVersion = originalEvent.osVersion;
		duplicateEvent.orientation = originalEvent.orientation;
		duplicateEvent.networkStatus = originalEvent.networkStatus;
		duplicateEvent.distributionChannel = originalEvent.distributionChannel;
		duplicateEvent.marketplace = originalEvent.marketplace;
		duplicateEvent.viewerType = originalEvent.viewerType;
		duplicateEvent.currencyCode = originalEvent.currencyCode;
		duplicateEvent.charSet = originalEvent.charSet;
		duplicateEvent.reportSuiteId = originalEvent.reportSuiteId;
		duplicateEvent.trackerServer = originalEvent.trackerServer;
		return duplicateEvent;
	}

	/**
	 * Adds content, purchase, video, URL, custom and push fields on top of the basic copy. It
	 * still leaves out activity, activityClassName, folioLayoutType, folioSupportedOrientations,
	 * videoTimePlayed, units, isChangingConfigurations, productId, the triggering overlay fields
	 * and any extra event types.
	 */
	public static TrackEvent duplicateEventWithAllProperties(TrackEvent originalEvent, TrackEventType type) {
		TrackEvent duplicateEvent = duplicateEventWithBasicProperties(originalEvent, type);
		duplicateEvent.folioFulfillmentId = originalEvent.folioFulfillmentId;
		duplicateEvent.stackId = originalEvent.stackId;
		duplicateEvent.screenId = originalEvent.screenId;
		duplicateEvent.contentTitle = originalEvent.contentTitle;
		duplicateEvent.overlayName = originalEvent.overlayName;
		duplicateEvent.overlayType = originalEvent.overlayType;
		duplicateEvent.eventContext = originalEvent.eventContext;
		duplicateEvent.folioName = originalEvent.folioName;
		duplicateEvent.adTitle = originalEvent.adTitle;
		duplicateEvent.contentType = originalEvent.contentType;
		duplicateEvent.stackTitle = originalEvent.stackTitle;
		duplicateEvent.purchaseType = originalEvent.purchaseType;
		duplicateEvent.subscriberId = originalEvent.subscriberId;
		duplicateEvent.subscriberType = originalEvent.subscriberType;
		duplicateEvent.errorType = originalEvent.errorType;
		duplicateEvent.downloadState = originalEvent.downloadState;
		duplicateEvent.sharingMode = originalEvent.sharingMode;
		duplicateEvent.videoName = originalEvent.videoName;
		duplicateEvent.url = originalEvent.url;
		duplicateEvent.urlDestination = originalEvent.urlDestination;
		duplicateEvent.videoLength = originalEvent.videoLength;
		duplicateEvent.videoOffset = originalEvent.videoOffset;
		duplicateEvent.broker = originalEvent.broker;
		duplicateEvent.price = originalEvent.price;
		duplicateEvent.custom1 = originalEvent.custom1;
		duplicateEvent.custom2 = originalEvent.custom2;
		duplicateEvent.custom3 = originalEvent.custom3;
		duplicateEvent.custom4 = originalEvent.custom4;
		duplicateEvent.custom5 = originalEvent.custom5;
		duplicateEvent.custom6 = originalEvent.custom6;
		duplicateEvent.custom7 = originalEvent.custom7;
		duplicateEvent.custom8 = originalEvent.custom8;
		duplicateEvent.custom9 = originalEvent.custom9;
		duplicateEvent.custom10 = originalEvent.custom10;
		duplicateEvent.startupSource = originalEvent.startupSource;
		duplicateEvent.pushNotificationId = originalEvent.pushNotificationId;
		duplicateEvent.engagementType = originalEvent.engagementType;
		duplicateEvent.pushNotificationType = originalEvent.pushNotificationType;
		duplicateEvent.downloadSource = originalEvent.downloadSource;

		return duplicateEvent;
	}
}
