package com.ixvevo.android.discover.folioview.gesture;

/**
 * A view whose touches, scrolls and flings the central gesture listener delivers to the returned
 * listener.
 */
public interface HasOnGestureListener {
    public OnGestureListener getOnGestureListener();
}
