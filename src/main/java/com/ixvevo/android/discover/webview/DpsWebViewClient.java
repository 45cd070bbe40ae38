/*
 * Controls page loading in the app's WebViews. It decides which link URLs the WebView loads itself
 * and which go to the navigation controller, and it runs bundled JavaScript bridge scripts from
 * the app assets when each page starts and finishes. Its two fields are injected from the
 * application graph in the constructor, before any callback can run.
 */
package com.ixvevo.android.discover.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

public class DpsWebViewClient extends WebViewClient {

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    NavigationController _navigationController;

    public DpsWebViewClient() {
        super();
        ((MainApplication) MainApplication.getAppContext()).getApplicationGraph().inject(this);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Starts as true so that an unresolvable URI is blocked; only the last branch lets the
        // WebView load the URL itself.
        boolean consumed = true;

        Uri uri = Uri.parse(url);
        if (!UriUtils.isResolvableUri(uri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
        } else if ("navto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleNavToUri(uri);
        } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
            _navigationController.handleGoToUri(uri);
        } else {
            consumed = false;
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        }
        return consumed;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank is skipped so that blank loads get no bridge script.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            injectJavascript(view, readFile(view, "webview/adobe_event_bridge_early.js"));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        if (!url.equals("about:blank")) {
            // The placeholder becomes "true" below API 16 (JELLY_BEAN) and "false" otherwise; for
            // example, API 15 yields true and API 19 yields false.
            String adobeEventJs = readFile(view, "webview/adobe_event_bridge.js")
                    .replace("VALUE_FROM_JAVA__IS_API_15",
                            Boolean.toString(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN));
            injectJavascript(view, adobeEventJs);

            injectJavascript(view, readFile(view, "webview/adobedps_walk_dom_elements.js"));

            // After this last script is queued, the view's own onPageFinished is called.
            injectJavascript(view, readFile(view, "webview/adobedps_new_windows.js"));

            ((DpsAbstractWebView) view).onPageFinished();
        }

    }

    @SuppressLint("NewApi")
    private void injectJavascript(WebView webView, String javascript) {
        // evaluateJavascript exists only from KITKAT (API 19); older versions run the script by
        // loading it as a javascript: URL.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + javascript);
        } else {
            webView.evaluateJavascript(javascript, null);
        }
    }

    private String readFile(WebView webView, String fileName) {
        // The Closer closes the asset stream in finally whether the read succeeds or throws; a
        // failure while closing is ignored.
        Closer closer = Closer.create();
        try {
            InputStream inputStream = closer.register(webView.getContext().getAssets().open(fileName));
            return CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", fileName);
        } finally {
            try {
                closer.close();
            } catch (IOException ignored) {
            }
        }

        // Reached only after a read failure has been logged, so callers receive null in that case.
        return null;
    }
}
