/*
 * Hosts the bundled HTML library page in a web view. The constructor injects its helpers from the
 * application graph, applies viewer settings and enables wide viewport, overview and pinch zoom.
 * After inflation the view attaches the library bridge on API 17 and up, loads the page, disables
 * long press and installs its clients. File and http(s) links load inside the view, other schemes
 * go to ExternalIntentHandler, and page alerts are shown.
 */
package com.ixvevo.android.discover.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.jsapi.LibraryApiMediator;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.web.DpsWebChromeClient;
import com.ixvevo.android.discover.web.WebViewUtils;

import javax.inject.Inject;

/**
 * WebView that hosts the HTML library loaded from the bundled library assets.
 */
public class HtmlLibraryView extends WebView {

    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject WebViewUtils _webViewUtils;

    @SuppressLint("NewApi")
    public HtmlLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        _webViewUtils.applyViewerConfig(this);

        // The universal file access setter only exists from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        getSettings().setLoadWithOverviewMode(true);
        // With wide viewport the page's viewport width is honoured, and overview mode zooms out on
        // load so that width fits the screen.
        getSettings().setUseWideViewPort(true);
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        getSettings().setDisplayZoomControls(false);
    }

    /**
     * Runs only when the view is inflated from XML, so a view built in code loads no page and gets
     * no clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate() {
        // Set up javascript interface. Below 17 page script can reach every public method of a
        // bridge by reflection, and http(s) pages load in this view, so no bridge is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
        }

        // Load the HTML
        loadUrl("file:///android_asset/library/index.html");

        // Disable long press
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        setLongClickable(false);

        // Inject our custom client
        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri urlUri = Uri.parse(url);

                // Returning false lets the web view load the URL itself.
                if (UriUtils.isFileUri(urlUri) || UriUtils.isHttpUri(urlUri)) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
                    return false;
                } else if (_externalIntentHandler.handleUri(urlUri)) {
                    // The handler took the URL, so returning true stops the web view from loading
                    // it as well.
                    DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
                    return true;
                }
                // Reached when the handler declines a URL that is neither file nor http; returning
                // false leaves the web view to attempt the load.
                DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
                return false;
            }
        });

        // Inject our custom chrome client with JS alerts enabled
        final DpsWebChromeClient webChromeClient = new DpsWebChromeClient();
        webChromeClient.setJsAlertsEnabled(true);

        setWebChromeClient(webChromeClient);
    }


}
