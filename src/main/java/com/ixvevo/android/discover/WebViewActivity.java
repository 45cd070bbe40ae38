package com.ixvevo.android.discover;

/**
 * The in-app browser under the name that the JavaScript dialog service opens.
 */
public class WebViewActivity extends InAppBrowserActivity {
}
