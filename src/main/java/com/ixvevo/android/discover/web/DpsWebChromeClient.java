/*
 * Routes a WebView's JavaScript console output into the app log and answers page alerts and Web
 * SQL quota requests. Console messages are logged under WEBVIEW at a level matching their
 * severity, with the source and line appended. Alerts are logged under JS_BRIDGE and confirmed
 * automatically unless setJsAlertsEnabled(true) was called.
 */
package com.ixvevo.android.discover.web;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

public class DpsWebChromeClient extends WebChromeClient {

    private boolean _jsAlertsEnabled = false;

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel())) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel())) {
            DpsLog.i(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else if (ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel())) {
            DpsLog.w(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "%s\n    at %s:%s", consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        }

        // Returning true marks the message as handled, so the WebView does not also print it
        // itself.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);

        // Alerts are disabled by default, so the alert is confirmed here and the page's alert()
        // call returns without a dialog; when alerts are enabled, returning false lets the
        // WebView's default handling run.
        boolean consumed = !_jsAlertsEnabled;
        if (consumed) {
            result.confirm();
        }
        return consumed;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the estimated size; for example, a 5 MB estimate gets a 10 MB quota.
        quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
    }

    public void setJsAlertsEnabled(final boolean jsAlertsEnabled) {
        _jsAlertsEnabled = jsAlertsEnabled;
    }
}
