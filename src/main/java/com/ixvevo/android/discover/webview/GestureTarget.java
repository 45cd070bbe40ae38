/*
 * Lists three gesture targets: WEBVIEW, CENTRAL and UNKNOWN.
 */
package com.ixvevo.android.discover.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
