package com.ixvevo.android.discover.model;

/**
 * Stored by name (FolioPreviewRecord), so the constant names must not change.
 */
public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
