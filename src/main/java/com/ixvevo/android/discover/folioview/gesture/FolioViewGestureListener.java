package com.ixvevo.android.discover.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Routes the gestures of FolioViewGestureDetector to the views under the finger. On each down the
 * views under the root that implement HasOnGestureListener, HasOnDoubleTapListener or
 * OnScaleGestureListener are collected, innermost first; those whose listener accepts the down
 * receive the rest of the gesture.
 * <ul>
 * <li>Down, up, cancel, show press and long press go to every target.</li>
 * <li>Taps go innermost first and stop at the first target that consumes them; a tap whose
 * onSingleTapUp was consumed is not confirmed again. Taps no target consumes go to the unhandled
 * listener.</li>
 * <li>A scroll is offered innermost first: canScroll tells how much of what is left a target takes
 * (null: no opinion), the inner targets may limit that through allowScroll, and doScroll returns
 * what was scrolled. The rest goes on outwards.</li>
 * <li>A fling and a pinch go to the first target that takes them.</li>
 * </ul>
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {
    private static final int SINGLE_TAP = 0;
    private static final int DOUBLE_TAP = 1;
    private static final int DOUBLE_TAP_EVENT = 2;

    private View _root = null;
    private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

    /**
     * The targets of the current gesture, innermost first.
     */
    private final List<View> _targets = new ArrayList<View>();
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    private boolean _tapHandled = false;
    // fractions of a pixel left over from earlier scroll steps
    private float _scrollRemainderX = 0;
    private float _scrollRemainderY = 0;

    @Inject
    public FolioViewGestureListener() {
    }

    public void setRoot(View root) {
        _root = root;
    }

    public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        _unhandledOnDoubleTapListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        List<View> hits = new ArrayList<View>();
        if (_root != null) {
            collectTargets(_root, e.getX(), e.getY(), hits);
        }

        _targets.clear();
        _tapHandled = false;
        _scrollRemainderX = 0;
        _scrollRemainderY = 0;
        for (View view : hits) {
            if (!(view instanceof HasOnGestureListener) || ((HasOnGestureListener) view).getOnGestureListener().onDown(e)) {
                _targets.add(view);
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "onDown at [%f, %f]: %d targets", e.getX(), e.getY(), _targets.size());
        return !_targets.isEmpty();
    }

    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : getGestureListeners()) {
            handled = listener.onUp(e) || handled;
        }
        return handled;
    }

    public void onCancel() {
        for (OnGestureListener listener : getGestureListeners()) {
            listener.onCancel();
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : getGestureListeners()) {
            listener.onShowPress(e);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : getGestureListeners()) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        for (OnGestureListener listener : getGestureListeners()) {
            if (listener.onSingleTapUp(e)) {
                _tapHandled = true;
                break;
            }
        }
        return _tapHandled;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return _tapHandled || dispatchTap(e, SINGLE_TAP);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return dispatchTap(e, DOUBLE_TAP);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return dispatchTap(e, DOUBLE_TAP_EVENT);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A pinch moves its focus too; that movement belongs to the scale.
        if (_scaleTarget != null) {
            return true;
        }

        float totalX = distanceX + _scrollRemainderX;
        float totalY = distanceY + _scrollRemainderY;
        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D((int) totalX, (int) totalY);
        _scrollRemainderX = totalX - remaining.x;
        _scrollRemainderY = totalY - remaining.y;

        boolean scrolled = false;
        List<OnGestureListener> listeners = getGestureListeners();
        for (int i = 0; i < listeners.size() && (remaining.x != 0 || remaining.y != 0); i++) {
            OnGestureListener listener = listeners.get(i);
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(remaining);
            if (descriptor == null) {
                continue;
            }

            OnGestureListener.Vector2D allowed = new OnGestureListener.Vector2D(descriptor.consumed);
            for (int j = 0; j < i; j++) {
                allowed = listeners.get(j).allowScroll(allowed);
            }
            OnGestureListener.Vector2D done = listener.doScroll(new OnGestureListener.Vector2D(allowed.x, 0),
                    new OnGestureListener.Vector2D(0, allowed.y), descriptor);
            if (done != null) {
                remaining = new OnGestureListener.Vector2D(remaining.x - done.x, remaining.y - done.y);
                scrolled = scrolled || done.x != 0 || done.y != 0;
            }
        }
        return scrolled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        for (OnGestureListener listener : getGestureListeners()) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _scaleTarget = null;
        for (View view : _targets) {
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener
                    && ((ScaleGestureDetector.OnScaleGestureListener) view).onScaleBegin(detector)) {
                _scaleTarget = (ScaleGestureDetector.OnScaleGestureListener) view;
                break;
            }
        }
        return _scaleTarget != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }

    /**
     * Adds the gesture views at the screen point, children before their parent and the topmost
     * child first. Hidden views are skipped with their children, unless they act visible.
     */
    private void collectTargets(View view, float x, float y, List<View> targets) {
        boolean visible = view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
        if (visible && UiUtils.childViewHitTest(view, x, y)) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    collectTargets(group.getChildAt(i), x, y, targets);
                }
            }
            if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener
                    || view instanceof ScaleGestureDetector.OnScaleGestureListener) {
                targets.add(view);
            }
        }
    }

    private List<OnGestureListener> getGestureListeners() {
        List<OnGestureListener> listeners = new ArrayList<OnGestureListener>();
        for (View view : _targets) {
            if (view instanceof HasOnGestureListener) {
                listeners.add(((HasOnGestureListener) view).getOnGestureListener());
            }
        }
        return listeners;
    }

    private boolean dispatchTap(MotionEvent e, int tap) {
        for (View view : _targets) {
            if (view instanceof HasOnDoubleTapListener && dispatchTap(((HasOnDoubleTapListener) view).getOnDoubleTapListener(), e, tap)) {
                return true;
            }
        }
        return _unhandledOnDoubleTapListener != null && dispatchTap(_unhandledOnDoubleTapListener, e, tap);
    }

    private static boolean dispatchTap(GestureDetector.OnDoubleTapListener listener, MotionEvent e, int tap) {
        switch (tap) {
            case SINGLE_TAP:
                return listener.onSingleTapConfirmed(e);
            case DOUBLE_TAP:
                return listener.onDoubleTap(e);
            default:
                return listener.onDoubleTapEvent(e);
        }
    }
}
