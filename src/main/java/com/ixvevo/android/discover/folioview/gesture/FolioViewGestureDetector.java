package com.ixvevo.android.discover.folioview.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one entry point for touches on the folio. Events are in screen coordinates: the activity
 * passes the touches no view consumed, and web views pass theirs after moving them to raw
 * coordinates. Gestures go to the central FolioViewGestureListener, which routes them to the views
 * under the finger.
 */
@Singleton
public class FolioViewGestureDetector {
    private final FolioViewGestureListener _listener;
    private final GestureDetector _gestureDetector;
    private final ScaleGestureDetector _scaleGestureDetector;

    /**
     * Set by a web view while it owns the pointer, from its down to its up or cancel.
     */
    private boolean _dpsHandlingPointer = false;

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener listener) {
        _listener = listener;
        // The listener also receives the double-tap callbacks, because it implements them.
        _gestureDetector = new GestureDetector(context, listener);
        _scaleGestureDetector = new ScaleGestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = _scaleGestureDetector.onTouchEvent(event);
        handled = _gestureDetector.onTouchEvent(event) || handled;

        // The platform detectors report no up or cancel; they go out after any fling the up
        // caused, so a scroller that started flinging does not settle as well.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                handled = _listener.onUp(event) || handled;
                break;
            case MotionEvent.ACTION_CANCEL:
                _listener.onCancel();
                break;
            default:
                break;
        }
        return handled;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean dpsHandlingPointer) {
        _dpsHandlingPointer = dpsHandlingPointer;
    }

    public boolean isScaling() {
        return _scaleGestureDetector.isInProgress();
    }
}
