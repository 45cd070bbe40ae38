package com.ixvevo.android.discover.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Custom WebViewClient which opens all links inside the in app web viewer.
 */
public class InAppBrowserClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
