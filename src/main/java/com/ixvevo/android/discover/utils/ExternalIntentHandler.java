package com.ixvevo.android.discover.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.analytics.UrlDestination;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dependencies come from the application graph in the constructor, not through constructor
 * injection.
 */
@Singleton
public class ExternalIntentHandler {
	
	/**
	 * Package-private so the injection adapter in this package can assign it.
	 */
	@Inject
	TrackerService _trackerService;
	
	/**
	 * Constructs an external intent handler.
	 */
	public ExternalIntentHandler() {
		// Fills _trackerService even when the handler is created with new outside the injector.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

//
// Intent Handling
//
	
	/**
	 * Handles an external content URI, attempting to find an appropriate app
	 * to serve the content to the user.
	 * @param contentUri The URI that may be handled by an external app.
	 * @param product The analytics product that encompasses the URI.
	 * @param overlayType The overlay that encompasses the URI.
	 * 
	 * @return True if the URI was handled by an external app.
	 */
	public boolean handleUriWithAnalytics(Uri contentUri, String product, OverlayType overlayType) {
		// Only HTTP URIs are tracked. Without a current activity, tracking is skipped but the URI
		// is still handled.
		if (UriUtils.isHttpUri(contentUri)) {
			if (MainApplication.getCurrentActivity() != null) {
				_trackerService.trackURLClicks(contentUri.toString(), UrlDestination.IN_DEVICE_BROWSER, product, overlayType);
			}
		} else {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", contentUri);
		}
		return handleUri(contentUri);
	}

	/**
	 * Handles an external content URI, attempting to find an appropriate app
	 * to serve the content to the user.
	 * @param contentUri The URI that may be handled by an external app.
	 * 
	 * @return True if the URI was handled by an external app.
	 */
	public boolean handleUri(Uri contentUri) {
		final String mimeType = UriUtils.getMimeType(contentUri);
		boolean handled = false;
		
		// Matches any MIME type containing "html", e.g. "text/html". Lowercasing with
		// Locale.ENGLISH keeps the check independent of the device locale.
		if (UriUtils.isFileUri(contentUri) && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
			// Local HTML files are opened in either Chrome or the built-in browser.
			final Intent browser = new Intent(Intent.ACTION_VIEW);
			browser.setDataAndType(contentUri, mimeType);
			// Explicit class names: if that package is not installed, the query finds nothing and
			// handleIntent() returns false.
			browser.setClassName("com.android.chrome",
								 "com.android.chrome.Main");
			
			final Intent androidBuiltinBrowser = new Intent(Intent.ACTION_VIEW);
			androidBuiltinBrowser.setDataAndType(contentUri, mimeType);
			androidBuiltinBrowser.setClassName("com.android.browser",
											   "com.android.browser.BrowserActivity");
			
			// Short-circuit: the built-in browser is tried only when Chrome could not take the
			// intent.
			handled = handleIntent(browser) || handleIntent(androidBuiltinBrowser);
		} else {
			final Intent defaultBrowser = new Intent();
			defaultBrowser.setAction(Intent.ACTION_VIEW);
			defaultBrowser.setDataAndType(contentUri, mimeType);
			handled = handleIntent(defaultBrowser);
		}
		
		if (!handled) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", contentUri);
		}
		
		return handled;
	}
	
	/**
	 * Returns whether or not a URI can be used by a device.
	 * 
	 * @param uri The URI to check if it can be used by external Android apps.
	 * 
	 * @return True if the URI is usable.
	 */
	public boolean canHandleUri(Uri uri) {
		boolean canHandle = false;
		if (uri != null) {
			// Without a current activity there is nothing to query, so the result is false.
			final Context context = MainApplication.getCurrentActivity();
			if (context != null) {
				final Intent browser = new Intent(Intent.ACTION_VIEW, uri);
				List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(browser, 0);
				if (resolveInfo != null && !resolveInfo.isEmpty()) {
					canHandle = true;
				}
			}
		}
		return canHandle;
	}
	
	/**
	 * Handles an external intent, attempting to find an appropriate app
	 * to serve the content to the user.
	 * @param externalIntent The Intent that may be handled by an external app.
	 * 
	 * @return True if the Intent was handled by an external app.
	 */
	public boolean handleIntent(Intent externalIntent) {
		boolean handled = false;
		// Intents are started from the current activity; with none, nothing is started and false
		// is returned.
		final Activity context = MainApplication.getCurrentActivity();
		if (context == null) {
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: " + externalIntent.getDataString());
		} else {
			handled = handleIntent(externalIntent, context);
		}
		return handled;
	}
	
	/**
	 * Handles an external intent, attempting to find an appropriate app
	 * to serve the content to the user.
	 * @param externalIntent The Intent that may be handled by an external app.
	 * @param context The context to access the Android package resources.
	 * 
	 * @return True if the Intent was handled by an external app.
	 */
	private boolean handleIntent(Intent externalIntent, Context context) {
		boolean handled = false;
		
		List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(externalIntent, 0);
		if (resolveInfo == null || resolveInfo.isEmpty()) {
			DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + externalIntent.getDataString());
		} else {
			// An activity is started only after at least one matching activity was found.
			try {
				context.startActivity(externalIntent);
				handled = true;
			} catch (ActivityNotFoundException e) {
				DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
			}
		}
		
		return handled;
	}
}
