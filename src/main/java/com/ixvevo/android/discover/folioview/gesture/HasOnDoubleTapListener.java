package com.ixvevo.android.discover.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view whose taps the central gesture listener delivers to the returned listener.
 */
public interface HasOnDoubleTapListener {
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
