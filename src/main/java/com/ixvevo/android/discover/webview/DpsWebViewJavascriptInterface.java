/*
 * Exposes methods that page JavaScript can call: opening a URL in a new window, and passing touch
 * events and scroll queries to a JavascriptEventHandler. The constructor injects the navigation
 * controller, intent handler and thread helper from the application graph, then requires a
 * non-null handler. The overlay id is stored without a check and is used only for analytics on
 * URIs sent to external activities.
 */
package com.ixvevo.android.discover.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class DpsWebViewJavascriptInterface {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    NavigationController _navigationController;

    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    public DpsWebViewJavascriptInterface(JavascriptEventHandler handler, String webOverlayId) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String url) {
        // Null or empty URLs are ignored.
        if (!Strings.isNullOrEmpty(url)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", url);
            final Uri uri = Uri.parse(url);

            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // JavaScript interface methods run on a WebView background thread, so navto and
                // goto handling is posted to the UI thread.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // File and http URIs go to the navigation controller on the calling thread, with
                // true passed as the second argument.
                _navigationController.handleUri(uri, true);
            } else {
                // Any other scheme is offered to external activities; false means none could take
                // it, and that is logged.
                if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", url);
                }
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int x, int y, int viewPortWidth, int viewPortHeight, boolean isScrollEvent) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, x, y, isScrollEvent);
        // Forwarded on the calling thread without switching to the UI thread.
        _handler.onJSEvent(eventType, x, y, viewPortWidth, viewPortHeight, isScrollEvent);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int isLandscape, int xScroll, int yScroll, int currentOverlayIndex) {
        // The handler's answer is returned directly to the calling script.
        return _handler.canScroll(isLandscape, xScroll, yScroll, currentOverlayIndex);
    }
}
