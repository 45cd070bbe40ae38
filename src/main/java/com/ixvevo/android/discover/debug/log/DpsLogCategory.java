/*
 * Lists the log categories that DpsLog checks before writing. Each constant carries a log tag and
 * an enabled flag, and the flag can only be set in the constructors.
 */
package com.ixvevo.android.discover.debug.log;

public enum DpsLogCategory {
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUDIO("AUDIO"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    /**
     * Passing true only restates the default; BITMAP_POOLING stays enabled like the categories
     * given just a tag.
     */
    BITMAP_POOLING("BITMAP POOLING", true),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"), 
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"), 
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    /**
     * PREVIEW_IMAGES and RENDERER pass false, so every DpsLog call for them is dropped.
     */
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SDK("SDK"),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE", true),
    UTILS("UTILS"),
    VIDEO("VIDEO"), 
    WEBVIEW("WEBVIEW"),
    LOGGING("LOGGING"),
    HTML("HTML");

    /** Flag to determine if the current category is enabled */
    private boolean _isEnabled = true;

    /** Tag to be displayed in log messages */
    private final String _tag;

    /**
     * Tags longer than 23 characters are cut to their first 23, keeping tags within Android's tag
     * length limit. "EXTERNAL INTENT HANDLER" is exactly 23 characters and is kept whole, and a
     * null tag becomes "INVALIDTAG".
     */
    private DpsLogCategory(final String tag) {
        if (tag == null) {
            _tag = "INVALIDTAG";
        } else if (tag.length() > 23) {
            _tag = tag.substring(0, 23);
        } else {
            _tag = tag;
        }
    }

    /**
     * this(tag) runs first, then the given value replaces the default of true.
     */
    private DpsLogCategory(final String tag, final boolean isEnabled) {
        this(tag);
        this._isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public String getTag() {
        return _tag;
    }
}
