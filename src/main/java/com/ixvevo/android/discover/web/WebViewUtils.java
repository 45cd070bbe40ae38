package com.ixvevo.android.discover.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class should be used every time a WebView is instantiated, this way all WebViews will have the same one set of common features and configurations activated.
 */
@Singleton
public class WebViewUtils {
    @Inject
    public WebViewUtils() {
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webView) {
        //enable local storage for webViews
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            //enable sql local database for webView. Not allowed beyond API 18
            File databaseDir = webView.getContext().getDir("webdb", 0);
            webView.getSettings().setDatabasePath(databaseDir.getPath());
        }
        webView.getSettings().setDatabaseEnabled(true);


        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
