package com.ixvevo.android.discover.model;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * A scroll position: the pixel offset, the visible first..last index window and the focused index.
 * Stored serialized in the article and folio rows. The options only tell listeners how to react to
 * the change and take no part in equality.
 */
public class ScrollPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    public enum ScrollPositionOptions {
        NONE,
        FORCE_LIFECYCLE_UPDATE,
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    private final int _pixelOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    private final ScrollPositionOptions _options;

    public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
        this(pixelOffset, firstIndex, lastIndex, focusIndex, ScrollPositionOptions.NONE);
    }

    ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex, ScrollPositionOptions options) {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
        _options = options;
    }

    /**
     * A copy of this position carrying the given options.
     */
    ScrollPosition withOptions(ScrollPositionOptions options) {
        return new ScrollPosition(_pixelOffset, _firstIndex, _lastIndex, _focusIndex, options);
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    /**
     * Compares the first..last window only.
     */
    public boolean equalsIntervalIndexWindow(ScrollPosition other) {
        return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ScrollPosition) {
            ScrollPosition other = (ScrollPosition) o;
            return _pixelOffset == other._pixelOffset && _firstIndex == other._firstIndex
                    && _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_pixelOffset, _firstIndex, _lastIndex, _focusIndex);
    }

    @Override
    public String toString() {
        return "ScrollPosition{pixelOffset=" + _pixelOffset + ", first=" + _firstIndex + ", last=" + _lastIndex
                + ", focus=" + _focusIndex + ", options=" + _options + "}";
    }
}
