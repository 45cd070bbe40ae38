package com.ixvevo.android.discover.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ConfigurationUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.PreferencesService;
import com.ixvevo.android.discover.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles tracking analytics information.
 *
 */
@Singleton
public class TrackerService
		implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {

	/**
	 * Cached result of checkAnalyticsEnabled(). Null means it has not been computed yet or was
	 * cleared by setTrackerEnabled, and the next check recomputes it. Every track method runs that
	 * check first, so nothing is built or queued while it is false.
	 */
	private Boolean               _analyticsEnabled                   = null;
	@Inject PreferencesService    _preferenceService;
	@Inject SignalFactory         _signalFactory;
	@Inject SettingsService       _settingsService;
	private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;
	/**
	 * The thread and handler are created on the first check that finds analytics enabled and are
	 * kept afterwards, even if analytics is later disabled. A non-null _handler marks that
	 * initialization has already run.
	 */
	private HandlerThread         _thread;
	private Handler               _handler;
	/**
	 * Created together with the handler. _defaultTracker is the listener added here, and it
	 * receives each event on the tracker thread.
	 */
	private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
	/**
	 * True from a configuration-change stop of the folio activity until that activity is next
	 * resumed.
	 */
	private boolean               _folioActivityChangingConfiguration;
	@Inject OmnitureTracker       _defaultTracker;
	@Inject DeviceUtils           _deviceUtils;
	@Inject NetworkUtils          _networkUtils;

	/**
	 * These values are copied into each event by getBasicEvent on the calling thread. Only the
	 * dispatch runs on the tracker thread, so changing a value later does not alter events already
	 * queued.
	 */
	private String                    _publicationId;
	private String                    _segmentId;
	private String                    _visitorId;
	private String                    _viewerVersion;
	private String                    _appVersion;
	private String                    _osVersions;
	private AnalyticsMarketPlace      _marketplace;
	private AnalyticsMarketPlace      _distributionChannel;
	private ViewerType                _viewerType;
	private String                    _currencyCode;
	private String                    _charSet;
	private String                    _reportSuiteId;
	private String                    _trackerServer;
	private String                    _folioId;
	private String                    _folioName;
	private PurchaseType              _entitlementCategory;
	private String                    _subscriberId;
	private String                    _subscriberType;
	private String                    _contentTitle;
	private boolean                   _isStackAd;
	/**
	 * Stack and screen indices stay 0 until setArticleInformation or trackFolioContentView sets
	 * them, then persist across events.
	 */
	private int                       _stackIndex;
	private int                       _screenIndex;
	private LayoutType                _folioLayoutType;
	private SupportedOrientations     _folioSupportedOrientations;

	@Inject
	public TrackerService(PreferencesService preferenceService, SignalFactory signalFactory) {
		MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
		_preferenceService = preferenceService;
		_preferenceService.registerOnChangedListener(this);
		_signalFactory = signalFactory;
		// Created here rather than lazily so listeners can subscribe before analytics is ever
		// enabled.
		_trackerEnabledStatusSignal = _signalFactory.createSignal();
	}

	/**
	 * Initializes the tracker component if enabled
	 *
	 * @return true if tracker is enabled
	 */
	private synchronized boolean checkAnalyticsEnabledAndInitIfNeeded() {
		// Settings and preferences are read at most once until the cache is cleared again.
		if (_analyticsEnabled == null) {
			_analyticsEnabled = checkAnalyticsEnabled();
		}
		if (_analyticsEnabled) {
			// Runs only once: later checks reuse the existing thread, handler and properties.
			if (_handler == null) {
				DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");
				_thread = new HandlerThread("TrackerService Thread");
				_thread.start();

				// getLooper() waits until the new thread's looper is ready, so the handler is
				// always bound to a running loop.
				Looper looper = _thread.getLooper();
				_handler = new Handler(looper, this);
				_eventSignal = _signalFactory.createSignal();
				_eventSignal.add(_defaultTracker);
				// Properties are read from settings once, at first enable. Later settings changes
				// are not picked up unless a setter is called.
				initTrackerServiceProperties();
			}
			return true;
		}
		return false;
	}

	/**
	 * called when the tracker enabled preference changes.
	 * <p/>
	 * implementation of OnSharedPreferenceChangeListener.
	 *
	 * @param sharedPreferences recently changed preference instance.
	 * @param key               related key to the preference changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Matching uses contains, so any changed key that includes the tracker preference key
		// triggers a refresh. A missing preference reads as false.
		String trackEnabledKey = MainApplication.getAppContext().getString(R.string.trackerEnabledPref);
		if (key.contains(trackEnabledKey)) {
			// This only clears the cache, plus sends ANALYTICS_ENABLED when true. The value is
			// recomputed below.
			setTrackerEnabled(sharedPreferences.getBoolean(trackEnabledKey, false));
			// getTrackerEnabled recomputes the cleared cache, and may start the tracker thread,
			// before listeners get the new state.
			_trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
		}
	}

	/**
	 * get signal indicating whether tracker is enabled.
	 *
	 * @return signal of whether tracker is enabled.
	 */
	public Signal<Boolean> getTrackerEnabledSignal() {
		return _trackerEnabledStatusSignal;
	}

	/**
	 * Check whether analytics are enabled by the user preference and the settings.
	 *
	 * @return true if analytics are enabled.
	 */
	private Boolean checkAnalyticsEnabled() {

		// Null means the user never answered. Both values are boxed so absence differs from false.
		Boolean enabled = _preferenceService.getBoolean(R.string.trackerEnabledPref);
		Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		// The user preference only matters when the opt-in dialog setting is true. In that case a
		// missing or false preference disables tracking. With the setting absent or false, the
		// preference is ignored.
		if ((showOptInDialog != null && showOptInDialog == true) && (enabled == null || enabled == false)) {
			return false;
		}

		// Without an account id nothing is tracked. The same key also supplies the report suite in
		// initTrackerServiceProperties.
		String accountId = _settingsService.getString("Analytics/AccountId");
		if (accountId == null) {
			return false;
		}
		return true;
	}

	/**
	 * Set tracker service to enabled or not.
	 *
	 * @param enabled true for enabled, false for not.
	 */
	protected void setTrackerEnabled(boolean enabled) {
		// Clearing the cache instead of storing enabled means the opt-in and account-id rules
		// still decide the result.
		synchronized (this) {
			_analyticsEnabled = null;
		}
		if (enabled) {
			trackAnalyticsEnabled();
		}
	}

	/**
	 * queries whether the preference is set to enable tracking or not
	 *
	 * @return true if tracking enabled, false otherwise.
	 */
	public boolean getTrackerEnabled() {
		// The check fills the cache and returns its value.
		return checkAnalyticsEnabledAndInitIfNeeded();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Checked again on the tracker thread, so events queued before analytics was turned off
		// are dropped, not dispatched.
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			// 1 is the only message code; every sender uses obtainMessage(1, event).
			if (msg.what == 1) {
				_eventSignal.dispatch((TrackEvent) msg.obj);
				return true;
			}
		}
		// Returning false leaves unknown messages to the handler's default handling.
		return false;
	}

	private void initTrackerServiceProperties() {
		// Read before the report suite so each event carries the configured marketplace.
		AnalyticsMarketPlace marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());

		String reportSuite = _settingsService.getString("Analytics/AccountId");
		if (reportSuite != null) {
			setReportSuiteId(reportSuite.trim());
		} else {
			// An empty value makes setReportSuiteId keep only the default suite.
			setReportSuiteId("");
		}

		String segmentId = _settingsService.getString("Analytics/SegmentId");
		// The segment id stays null when the setting is absent.
		if (segmentId != null) {
			setSegmentId(segmentId.trim());
		}

		final Context context = MainApplication.getAppContext();

		String publicationId = _settingsService.getString("Analytics/PublicationId");
		if (publicationId == null) {
			// Falls back to the application package name when no publication id is configured.
			publicationId = context.getPackageName();
		}
		setPublicationId(publicationId.trim());

		PackageManager pm = context.getPackageManager();
		// PackageManager returns null when the app was not installed through an installer, and
		// that null is passed on.
		String distributionChannelStr = pm.getInstallerPackageName(context.getPackageName());
		AnalyticsMarketPlace distributionChannel = AnalyticsMarketPlace.getDistributionChannel(distributionChannelStr);

		if (ConfigurationUtils.isDevelopmentBuild(context)) {
			setViewerType(ViewerType.DEVELOPMENT);
		} else {
			setViewerType(ViewerType.DISTRIBUTION);
		}

		setAppVersion(_deviceUtils.getMarketingVersion());
		// Concatenation always yields a non-null String.
		setOsVersion("" + Build.VERSION.RELEASE);
		setDistributionChannel(distributionChannel);
		setMarketplace(marketplace);
		setViewerVersion(MainApplication.VIEWER_VERSION);

		setVisitorId(_deviceUtils.getDeviceId());

		// Static values
		setCharSet("UTF-8");
		// Default currency. Purchase and custom events overwrite event.currencyCode with their own
		// value.
		setCurrencyCode("USD");
		setTrackerServer("metrics.example");
	}

	/**
	 * Track analytics started.
	 *
	 * @return true if sent to thread.
	 */
	private boolean trackAnalyticsEnabled() {
		if (checkAnalyticsEnabledAndInitIfNeeded() == false) {
			return false;
		}
		// Refreshed before getBasicEvent reads isOnline, so the event reflects the current network
		// state.
		_networkUtils.updateNetworkInfo();
		TrackEvent event = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
		// The current activity is dereferenced on the next line and must not be null here.
		event.activity = MainApplication.getCurrentActivity();
		event.activityClassName = event.activity.getLocalClassName();
		Message msg = _handler.obtainMessage(1, event);
		return _handler.sendMessage(msg);
	}

	/**
	 * Track when an activity is started.
	 *
	 * @return true if sent to thread.
	 */
	private boolean trackActivityStarted(Activity activity) {
		if (checkAnalyticsEnabledAndInitIfNeeded()) {
			_networkUtils.updateNetworkInfo();
			// With a null activity the network info is still refreshed, but no event is queued.
			if (activity != null) {
				TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_START);
				event.activity = activity;
				event.activityClassName = activity.getLocalClassName();
				Message msg = _handler.obtainMessage(1, event);
				return _handler.sendMessage(msg);
			}
		}
		return false;
	}

	/**
	 * Track when an activity is paused.
	 *
	 * @return true if sent to thread.
	 */
	private boolean trackActivityPaused(Activity activity) {
		if (checkAnalyticsEnabledAndInitIfNeeded() == false) {
			return false;
		}
		// Pause and resume do not refresh network info, so the online status may come from an
		// earlier refresh.
		TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
		event.activity = activity;
		event.activityClassName = activity.getLocalClassName();
		Message msg = _handler.obtainMessage(1, event);
		return _handler.sendMessage(msg);
	}

	/**
	 * Track when an activity is resumed.
	 *
	 * @return true if sent to thread.
	 */
	private boolean trackActivityResumed(Activity activity) {
		if (checkAnalyticsEnabledAndInitIfNeeded() == false) {
			return false;
		}
		TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
		event.activity = activity;
		event.activityClassName = activity.getLocalClassName();
		Message msg = _handler.obtainMessage(1, event);
		return _handler.sendMessage(msg);
	}

	private boolean trackActivityStopped(String activityName, boolean isChangingConfigurations) {
		if (checkAnalyticsEnabledAndInitIfNeeded() == false) {
			return false;
		}
		TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_STOP);
		// Stop and destroy events carry only the class name and the configuration-change flag,
		// with no activity reference.
		event.activityClassName = activityName;
		event.isChangingConfigurations = isChangingConfigurations;
		Message msg = _handler.obtainMessage(1, event);
		return _handler.sendMessage(msg);
	}

	private boolean trackActivityDestroyed(String activityName, boolean isChangingConfigurations) {
		if (checkAnalyticsEnabledAndInitIfNeeded() == false) {
			return false;
		}
		TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
		event.activityClassName = activityName;
		event.isChangingConfigurations = isChangingConfigurations;
		Message msg = _handler.obtainMessage(1, event);
		return _handler.sendMessage(msg);
	}

	/**
	 * Maps the display rotation to an analytics orientation relative to the device's natural
	 * orientation. Rotations outside the four constants, or a natural orientation that is neither
	 * portrait nor landscape, give OTHER.
	 */
	private AnalyticsOrientation getOrientation(Boolean isFolioEvent) {
		int rotation = _deviceUtils.getCurrentRotation();
		Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();

		AnalyticsOrientation currentOrientation = AnalyticsOrientation.OTHER;
		// True for Amazon devices other than the models "Kindle Fire" and "KFOT". On those devices
		// the two landscape rotations are swapped.
		boolean isKindle = Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire") == false
				&& Build.MODEL.equals("KFOT") == false;

		if (defaultOrientation == Orientation.PORTRAIT) {
			switch (rotation) {
				case Surface.ROTATION_0:
					currentOrientation = AnalyticsOrientation.PORTRAIT;
					break;
				// Example: a portrait-natural phone at ROTATION_90 reports LANDSCAPE, or
				// LANDSCAPE_FLIPPED on a matching Amazon device.
				case Surface.ROTATION_90:
					currentOrientation = isKindle ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					currentOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
					break;
				case Surface.ROTATION_270:
					currentOrientation = isKindle ? AnalyticsOrientation.LANDSCAPE : AnalyticsOrientation.LANDSCAPE_FLIPPED;
					break;
			}
		} else if (defaultOrientation == Orientation.LANDSCAPE) {
			switch (rotation) {
				case Surface.ROTATION_0:
					currentOrientation = AnalyticsOrientation.LANDSCAPE;
					break;
				// Example: a landscape-natural tablet at ROTATION_90 reports PORTRAIT.
				case Surface.ROTATION_90:
					currentOrientation = AnalyticsOrientation.PORTRAIT;
					break;
				case Surface.ROTATION_180:
					currentOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
					break;
				case Surface.ROTATION_270:
					currentOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
					break;
			}
		}
		// Folio events pass the raw orientation through the current folio's supported orientations
		// set by setFolio.
		return isFolioEvent ? AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, currentOrientation) : currentOrientation;
	}

	private boolean sendTrackEvent(TrackEvent event) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}
		// Returns the result of sendMessage, which is false when the looper is no longer accepting
		// messages.
		Message msg = _handler.obtainMessage(1, event);
		return _handler.sendMessage(msg);
	}

	/**
	 * Initialize the basic tracker information with the specified event type. This adds the general information such as orientation to the tracker.
	 *
	 * @param eventType the type of event to set the tracker to
	 * @return the tracker with the basic information filled.
	 */
	TrackEvent getBasicEvent(TrackEventType eventType) {
		// Callers must have passed checkAnalyticsEnabledAndInitIfNeeded first, or the copied
		// fields are still unset.
		TrackEvent event = new TrackEvent(eventType);
		Boolean isFolioEvent = TrackEventType.isFolioRelatedEvent(eventType);

		// All event types use the general information below.
		event.publicationId = _publicationId;
		event.segmentId = _segmentId;
		event.visitorId = _visitorId;
		event.viewerVersion = _viewerVersion;
		event.applicationVersion = _appVersion;
		event.osVersion = _osVersions;
		event.marketplace = _marketplace;
		event.distributionChannel = _distributionChannel;
		event.viewerType = _viewerType;
		event.currencyCode = _currencyCode;
		event.charSet = _charSet;
		event.reportSuiteId = _reportSuiteId;
		event.trackerServer = _trackerServer;
		// Reads the last state from NetworkUtils; only some callers refresh it first.
		event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
		event.orientation = getOrientation(isFolioEvent);

		// Only Folio related events have information after this point.
		if (isFolioEvent) {
			// Indices become strings, e.g. stack index 3 gives stackId "3".
			event.stackId = String.valueOf(_stackIndex);
			event.folioFulfillmentId = _folioId;
			event.folioName = _folioName;
			event.screenId = String.valueOf(_screenIndex);
			event.purchaseType = _entitlementCategory;
			event.subscriberId = _subscriberId;
			event.subscriberType = _subscriberType;
			event.contentTitle = _contentTitle;
			event.folioLayoutType = _folioLayoutType;
			event.folioSupportedOrientations = _folioSupportedOrientations;
			// Ad titles already carry the "AD: " prefix from setArticleInformation. The title goes
			// to exactly one of adTitle or stackTitle.
			if (_isStackAd) {
				event.adTitle = _contentTitle;
			} else {
				event.stackTitle = _contentTitle;
			}
		}

		return event;
	}

	/**
	 * Initialize the basic information for events relating to Overlays.
	 */
	TrackEvent getBasicOverlayEvent(TrackEventType eventType, String overlayName, OverlayType overlayType) {
		TrackEvent event = getBasicEvent(eventType);
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		// Default engagement type. trackFolioOverlayStarted overwrites it with the caller's value.
		event.engagementType = EngagementType.USER_INITIATED;
		return event;
	}

	/**
	 * Sets the publication id passed in each tracking event.
	 *
	 * @param publicationId the id of the publication
	 */
	public void setPublicationId(String publicationId) {
		_publicationId = publicationId;
	}

	/**
	 * Sets the segment id passed in each tracking event.
	 *
	 * @param segmentId the id of the segment.
	 */
	public void setSegmentId(String segmentId) {
		_segmentId = segmentId;
	}

	/**
	 * Sets the visitor id passed in each tracking event.
	 *
	 * @param visitorId the id of the visitor.
	 */
	public void setVisitorId(String visitorId) {
		_visitorId = visitorId;
	}

	/**
	 * Sets the viewer version passed in each tracking event.
	 *
	 * @param version the viewer version.
	 */
	public void setViewerVersion(Version version) {
		_viewerVersion = version.toString();
	}

	/**
	 * Sets the app version passed in each tracking event.
	 *
	 * @param version the application version.
	 */
	public void setAppVersion(String version) {
		_appVersion = version;
	}

	/**
	 * Sets the OS version passed in each tracking event.
	 *
	 * @param version the operating system version.
	 */
	public void setOsVersion(String version) {
		_osVersions = version;
	}

	/**
	 * Sets the distribution channel passed in each tracking event.
	 *
	 * @param distributionChannel the distribution channel
	 */
	public void setDistributionChannel(AnalyticsMarketPlace distributionChannel) {
		_distributionChannel = distributionChannel;
	}

	/**
	 * Sets the market place passed in each tracking event.
	 *
	 * @param marketPlace the market place.
	 */
	public void setMarketplace(AnalyticsMarketPlace marketPlace) {
		_marketplace = marketPlace;
	}

	/**
	 * Sets the viewer type passed in each tracking event.
	 *
	 * @param type the viewer type.
	 */
	public void setViewerType(ViewerType type) {
		_viewerType = type;
	}

	/**
	 * Sets the char set passed in each tracking event.
	 *
	 * @param charSet the characer language set.
	 */
	public void setCharSet(String charSet) {
		_charSet = charSet;
	}

	/**
	 * Sets the currency code passed in each tracking event.
	 *
	 * @param currecyCode the currency code
	 */
	public void setCurrencyCode(String currecyCode) {
		_currencyCode = currecyCode;
	}

	/**
	 * Sets the report suite id; the default suite is always included, followed by the given one if not empty.
	 *
	 * @param reportSuite the additional report suite id.
	 */
	public void setReportSuiteId(String reportSuite) {
		// Always starts from the default suite, so repeated calls replace rather than accumulate.
		// Given "abc", the result is the default id followed by ",abc". Null or "" leaves the
		// default alone.
		_reportSuiteId = "YOUR_REPORT_SUITE_ID";
		if (reportSuite != null && reportSuite.length() > 0) {
			_reportSuiteId += "," + reportSuite;
		}
	}

	/**
	 * Sets the tracker server passed in each tracking event.
	 *
	 * @param trackerServer the tracker server
	 */
	public void setTrackerServer(String trackerServer) {
		_trackerServer = trackerServer;
	}

	/**
	 * Sets the data for which folio will be tracked, this must be updated as any change of folio occur.
	 *
	 * @param folioId       the fulfillment id of the folio.
	 * @param folioName     the folio name.
	 * @param purchaseType  the entitlement category.
	 * @param subscriberId  the id of the subscriber.
	 * @param subscriberType the type of subscription.
	 */
	public void setFolio(String folioId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType,
	                     SupportedOrientations folioSupportedOrientations) {
		// Folio events built after this carry these values until the next call. Article
		// information is not reset here.
		_folioId = folioId;
		_folioName = folioName;
		_entitlementCategory = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_folioSupportedOrientations = folioSupportedOrientations;
	}

	/**
	 * Sets the article information that will be shared for various tracking pings
	 *
	 * @param stackTitle  the title of the name of the stack.
	 * @param isStackAd   set to true when the current stack displaying is an ad or false.
	 * @param currentStack the stack position.
	 */
	public void setArticleInformation(String stackTitle, Boolean isStackAd, int currentStack, LayoutType articleLayoutType) {
		// isStackAd is unboxed and must not be null. Example: an ad stack titled "Cover" gets the
		// content title "AD: Cover".
		if (isStackAd) {
			_contentTitle = "AD: " + stackTitle;
		} else {
			_contentTitle = stackTitle;
		}
		_isStackAd = isStackAd;
		_stackIndex = currentStack;
		_folioLayoutType = articleLayoutType;
	}

	/**
	 * Track the article view.
	 *
	 * @param screenIndex the current screen index in strictly non-pageable stacks.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioContentView(int screenIndex) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		// Stored before getBasicEvent reads it. The index also persists for later events such as
		// overlays started at the current position.
		_screenIndex = screenIndex;
		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);
		// Adds a second event type so the view counts as an ad view or an editorial view.
		if (_isStackAd) {
			event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
		} else {
			event.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
		}
		return sendTrackEvent(event);
	}

	/**
	 * Track an in app purchase of the specified type.
	 *
	 * @param eventType    the specified purchase event to track.
	 * @param purchaseType the IAP purchase type.
	 * @param sku          the product sku.
	 * @param issueId      the folio issue id.
	 * @param publication  the folio publication name.
	 * @param price        the price if given directly. If priceAmountMicros and currencyCode are successfully passed in, the price and currencyCode
	 *                     will be derived from them instead of this.
	 * @param priceAmountMicros the price in microunits based on a multiple of 10^6 in the currency code specified in currencyCode.
	 * @param currencyCode the currency code as specified in ISO 4217, i.e. USD for US dollars, EUR for Euros.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String sku, String issueId, String publication,
	                                  String price, String priceAmountMicros, String currencyCode) {
		// Same as the extra variant with no screen, stack, title or custom values.
		return trackFolioPurchaseExtra(eventType, purchaseType, sku, issueId, publication, price, priceAmountMicros, currencyCode, null,
									   null, null, null, null, null, null, null, null, null, null,
									   null, null);
	}

	/**
	 * Tracks additional information folio purchase information. Tracks information needed to buy the folio and extra information that is wanted to be
	 * passed into tracker.
	 *
	 * @param eventType    the specified purchase event to track.
	 * @param purchaseType the IAP purchase type.
	 * @param sku          the product sku.
	 * @param issueId      the folio issue id.
	 * @param publication  the folio publication name.
	 * @param price        the price if given directly. If priceAmountMicros and currencyCode are successfully passed in, the price and currencyCode
	 *                     will be derived from them instead of this.
	 * @param priceAmountMicros the price in microunits based on a multiple of 10^6 in the currency code specifed in currencyCode.
	 * @param currencyCode the currency code as specified in ISO 4217, i.e. USD for US dollars, EUR for Euros.
	 * @param screenId     the screen id.
	 * @param stackId      the stack id.
	 * @param stackTitle   the stack title.
	 * @param custom1      custom tracker that can vary from folio to folio.
	 * @param custom2      custom tracker that can vary from folio to folio.
	 * @param custom3      custom tracker that can vary from folio to folio.
	 * @param custom4      custom tracker that can vary from folio to folio.
	 * @param custom5      custom tracker that can vary from folio to folio.
	 * @param custom6      custom tracker that can vary from folio to folio.
	 * @param custom7      custom tracker that can vary from folio to folio.
	 * @param custom8      custom tracker that can vary from folio to folio.
	 * @param custom9      custom tracker that can vary from folio to folio.
	 * @param custom10     custom tracker that can vary from folio to folio.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String sku, String issueId, String publication,
	                                       String price, String priceAmountMicros, String currencyCode, String screenId, String stackId,
	                                       String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5,
	                                       String custom6, String custom7, String custom8, String custom9, String custom10) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		// Fields set below override what getBasicEvent copied from the current folio, including
		// with null.
		TrackEvent event = getBasicEvent(eventType);
		event.purchaseType = purchaseType;
		event.productId = sku;
		event.screenId = screenId;
		event.stackId = stackId;
		event.stackTitle = stackTitle;
		event.folioFulfillmentId = issueId;
		event.folioName = publication;

		// Micros are used only when both micros and currency code are non-empty. Otherwise price
		// and currency are both parsed from the formatted price.
		if (!(Strings.isNullOrEmpty(priceAmountMicros) || Strings.isNullOrEmpty(currencyCode))) {
			event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
			event.currencyCode = currencyCode;
		} else {
			event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
			event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
		}

		event.custom1 = custom1;
		event.custom2 = custom2;
		event.custom3 = custom3;
		event.custom4 = custom4;
		event.custom5 = custom5;
		event.custom6 = custom6;
		event.custom7 = custom7;
		event.custom8 = custom8;
		event.custom9 = custom9;
		event.custom10 = custom10;

		return sendTrackEvent(event);
	}

	/**
	 * Track information tracking for custom track points that is of small data.
	 *
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackCustom(TrackEventType eventType, String sku, String issueId, String price, String screenId, String stackId, String stackTitle,
	                           String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7,
	                           String custom8, String custom9, String custom10) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		TrackEvent event = getBasicEvent(eventType);
		event.productId = sku;
		event.screenId = screenId;
		event.stackId = stackId;
		event.stackTitle = stackTitle;
		// Here the issue id goes into folioName. The purchase methods put it into
		// folioFulfillmentId instead.
		event.folioName = issueId;
		// Price and currency always come from the formatted price here; there is no micros path.
		event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
		event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);

		event.custom1 = custom1;
		event.custom2 = custom2;
		event.custom3 = custom3;
		event.custom4 = custom4;
		event.custom5 = custom5;
		event.custom6 = custom6;
		event.custom7 = custom7;
		event.custom8 = custom8;
		event.custom9 = custom9;
		event.custom10 = custom10;

		return sendTrackEvent(event);
	}

	/**
	 * Track when a folio download has started.
	 *
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioDownloadStarted(String folioId, String folioName, PurchaseType purchaseType, String subscriberId, String subscriberType) {
		// A null or empty folio id is rejected, and false is returned without queuing.
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folioId == null || folioId.isEmpty()) {
			return false;
		}

		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
		event.folioFulfillmentId = folioId;
		event.folioName = folioName;
		event.purchaseType = purchaseType;
		event.subscriberId = subscriberId;
		event.subscriberType = subscriberType;
		return sendTrackEvent(event);
	}

	/**
	 * Track when a folio download has failed.
	 *
	 * @param folio a folio that has failed to download.
	 * @param downloadErrorType the error code of the error that occured.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType downloadErrorType) {
		// Both the folio and the error type are required.
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || downloadErrorType == null) {
			return false;
		}

		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
		event.folioFulfillmentId = folio.getId();
		event.folioName = folio.getIssueId();
		event.errorType = downloadErrorType;
		event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
		event.subscriberId = folio.getSubscriberId();
		event.subscriberType = folio.getSubscriberType();
		return sendTrackEvent(event);
	}
	/**
	 * Track when a recoverable error event occurred.
	 *
	 * @param folio a folio that has failed to download.
	 * @param downloadErrorType the error code of the error that occured.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType downloadErrorType) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null || downloadErrorType == null) {
			return false;
		}
		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
		event.folioFulfillmentId = folio.getId();
		event.folioName = folio.getIssueId();
		event.errorType = downloadErrorType;
		event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
		event.subscriberId = folio.getSubscriberId();
		event.subscriberType = folio.getSubscriberType();
		return sendTrackEvent(event);
	}

	/**
	 * Track when a folio download operation is resumed.
	 *
	 * @param folioId the id of a folio being downloaded.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioDownloadResume(String folioId) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folioId == null || folioId.isEmpty()) {
			return false;
		}

		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
		event.folioFulfillmentId = folioId;
		return sendTrackEvent(event);
	}

	/**
	 * Track when a folio download operation is cancelled.
	 *
	 * @param folio the folio that is being downloaded.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioDownloadCancelled(Folio folio) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null) {
			return false;
		}

		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
		event.folioFulfillmentId = folio.getId();
		event.folioName = folio.getIssueId();
		event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
		event.subscriberId = folio.getSubscriberId();
		event.subscriberType = folio.getSubscriberType();

		return sendTrackEvent(event);
	}

	/**
	 * Track when a folio download operation is paused.
	 *
	 * @param folio the folio that is being downloaded.
	 * @param state the state when being paused.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState state) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folio == null) {
			return false;
		}

		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
		event.folioFulfillmentId = folio.getId();
		event.folioName = folio.getIssueId();
		// The state may be null and is passed through unchanged.
		event.downloadState = state;
		event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
		event.subscriberId = folio.getSubscriberId();
		event.subscriberType = folio.getSubscriberType();

		return sendTrackEvent(event);
	}

	/**
	 * Track when a folio download is completed.
	 *
	 * @param folioId the folio id of the folio completing a download.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioDownloadCompleted(String folioId, String folioName, PurchaseType purchaseType, String subscriberId,
	                                           String subscriberType) {
		if (!checkAnalyticsEnabledAndInitIfNeeded() || folioId == null || folioId.isEmpty()) {
			return false;
		}

		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
		event.folioFulfillmentId = folioId;
		event.folioName = folioName;
		event.purchaseType = purchaseType;
		event.subscriberId = subscriberId;
		event.subscriberType = subscriberType;
		return sendTrackEvent(event);
	}

	/**
	 * Overlay view events are not sent; this only initializes the tracker if needed.
	 *
	 * @param overlayName the name of the overlay.
	 * @param overlayType the type of overlay.
	 * @param stackIndex  the index of the stack.
	 * @param screenIndex the current screen index in strictly non-pageable stacks.
	 * @return always false.
	 */
	public boolean trackFolioOverlayView(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex) {
		// The call still triggers lazy initialization, but no event is built or sent.
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		return false;
	}

	/**
	 * Track when an overlay is started at the current stack and screen, initiated by the user.
	 *
	 * @param overlayName the name of the overlay.
	 * @param overlayType the type of overlay.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayName, OverlayType overlayType) {
		// Uses the stack and screen indices last stored by setArticleInformation and
		// trackFolioContentView.
		return trackFolioOverlayStarted(overlayName, overlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
	}

	/**
	 * Track when starting an overlay has occurred.
	 *
	 * @param overlayName the name of the overlay.
	 * @param overlayType the type of overlay.
	 * @param stackIndex  the index of the stack.
	 * @param screenIndex the current screen index in strictly non-pageable stacks.
	 * @param engagementType the event in which the overlay was started.
	 * @param triggeringOverlayId the stack id of the triggering overlay.
	 * @param triggeringOverlayType the overlay type of the triggering overlay.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioOverlayStarted(String overlayName, OverlayType overlayType, int stackIndex, int screenIndex, EngagementType engagementType,
	                                        String triggeringOverlayId, OverlayType triggeringOverlayType) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayName, overlayType);
		// Explicit indices replace the ones getBasicEvent copied from the stored position.
		event.stackId = String.valueOf(stackIndex);
		event.screenId = String.valueOf(screenIndex);
		event.engagementType = engagementType;
		event.triggeringOverlayId = triggeringOverlayId;
		event.triggeringOverlayType = triggeringOverlayType;
		return sendTrackEvent(event);
	}

	/**
	 * Track when stopping an overlay has occurred.
	 *
	 * @param overlayName the name of the overlay.
	 * @param overlayType the type of overlay.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioOverlayStopped(String overlayName, OverlayType overlayType) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayName, overlayType);
		return sendTrackEvent(event);
	}

	/**
	 * Track when starting a video overlay has occurred.
	 *
	 * @param overlayName the name of the overlay.
	 * @param stackIndex  the index of the stack.
	 * @param screenIndex the current screen index in strictly non-pageable stacks.
	 * @param videoLengthMillis the length of the video.
	 * @param videoOffsetMillis the position the video starts from.
	 */
	public void trackFolioVideoOverlayStarted(String overlayName, int stackIndex, int screenIndex, int videoLengthMillis, int videoOffsetMillis) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return;
		}

		TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, overlayName, OverlayType.VIDEO);
		event.stackId = String.valueOf(stackIndex);
		event.screenId = String.valueOf(screenIndex);
		// Integer division truncates to whole seconds: 1999 ms gives 1, and 999 ms gives 0.
		event.videoLength = videoLengthMillis / 1000;
		event.videoOffset = videoOffsetMillis / 1000;
		sendTrackEvent(event);
	}

	/**
	 * Track when stopping a video overlay has occurred.
	 *
	 * @param overlayName the name of the overlay.
	 * @param stackIndex  the index of the stack.
	 * @param screenIndex the current screen index in strictly non-pageable stacks.
	 * @param videoOffsetMillis the position of the video being stopped.
	 */
	public void trackFolioVideoOverlayStopped(String overlayName, int stackIndex, int screenIndex, int videoOffsetMillis) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return;
		}

		TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, overlayName, OverlayType.VIDEO);
		event.stackId = String.valueOf(stackIndex);
		event.screenId = String.valueOf(screenIndex);
		event.videoOffset = videoOffsetMillis / 1000;
		sendTrackEvent(event);
	}

	/**
	 * Track when pausing a video overlay has occurred.
	 *
	 * @param overlayName the name of the overlay.
	 * @param stackIndex  the index of the stack.
	 * @param screenIndex the current screen index in strictly non-pageable stacks.
	 * @param videoOffsetMillis the position of the video being paused.
	 */
	public void trackFolioVideoOverlayPaused(String overlayName, int stackIndex, int screenIndex, int videoOffsetMillis) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return;
		}

		TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, overlayName, OverlayType.VIDEO);
		event.stackId = String.valueOf(stackIndex);
		event.screenId = String.valueOf(screenIndex);
		event.videoOffset = videoOffsetMillis / 1000;
		sendTrackEvent(event);
	}

	/**
	 * Track when resuming a video overlay has occurred.
	 *
	 * @param overlayName the name of the overlay.
	 * @param stackIndex  the index of the stack.
	 * @param screenIndex the current screen index in strictly non-pageable stacks.
	 * @param videoOffsetMillis the position of the video being resumed.
	 */
	public void trackFolioVideoOverlayResumed(String overlayName, int stackIndex, int screenIndex, int videoOffsetMillis) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return;
		}

		TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, overlayName, OverlayType.VIDEO);
		event.stackId = String.valueOf(stackIndex);
		event.screenId = String.valueOf(screenIndex);
		event.videoOffset = videoOffsetMillis / 1000;
		sendTrackEvent(event);
	}

	/**
	 * Track when an overlay or other item has a link clicked on within the folio.
	 *
	 * @param urlClicked      the url that was clicked.
	 * @param urlDestination  the destination of the url.
	 * @param overlayName     the overlay name or the overlay ID which can be null.
	 * @param overlayType the overlay type, which can be null.
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackURLClicks(String urlClicked, UrlDestination urlDestination, String overlayName, OverlayType overlayType) {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		TrackEventType eventType = TrackEventType.FOLIO_URL_CLICK;
		// Only the APPLICATION overlay type switches to the app event. A null type counts as a
		// folio click.
		if (overlayType == OverlayType.APPLICATION) {
			eventType = TrackEventType.APP_URL_CLICK;
		}
		TrackEvent event = getBasicEvent(eventType);
		event.url = urlClicked;
		event.urlDestination = urlDestination;
		event.overlayName = overlayName;
		event.overlayType = overlayType;
		return sendTrackEvent(event);
	}

	/**
	 * Track when the end of an article has been reached.
	 *
	 * @return true if event was added properly to the tracker.
	 */
	public boolean trackFolioEndOfArticleReached() {
		if (!checkAnalyticsEnabledAndInitIfNeeded()) {
			return false;
		}

		TrackEvent event = getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED);
		return sendTrackEvent(event);
	}

	/**
	 * Lets a caller tell a configuration-change recreation of the folio activity from a fresh
	 * start.
	 */
	public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
		return _folioActivityChangingConfiguration;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// The name and flag are read on the calling thread, because only strings and booleans
		// reach the event.
		trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		trackActivityPaused(activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		trackActivityResumed(activity);
		// Matches the class name relative to the application package, so moving or renaming the
		// folio activity stops this flag from updating.
		if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
			_folioActivityChangingConfiguration = false;
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		trackActivityStarted(activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Tracking happens first; the flag is then set only for the folio activity.
		trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());
		if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
			_folioActivityChangingConfiguration = activity.isChangingConfigurations();
		}
	}
}
