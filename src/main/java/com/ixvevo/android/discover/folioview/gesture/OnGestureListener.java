package com.ixvevo.android.discover.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener interface for handling custom gesture events, including scrolling.
 */
public interface OnGestureListener {

    /**
     * Notifies of a scroll event described by the given vectors and scroll descriptor.
     *
     * @param distanceX  first scroll vector
     * @param distanceY  second scroll vector
     * @param scrollDesc descriptor of the scroll
     * @return the resulting vector, or null
     */
    public Vector2D doScroll(Vector2D distanceX, Vector2D distanceY, final ScrollDescriptor scrollDesc);

    public void onLongPress(MotionEvent e);

    public boolean onSingleTapUp(MotionEvent e);

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    public void onShowPress(MotionEvent e);

    public void onCancel();

    public boolean onDown(MotionEvent e);

    /**
     * The platform GestureDetector listener has no onUp; this callback is an addition of this
     * interface.
     */
    public boolean onUp(MotionEvent e);

    /**
     * Returns a {@link com.ixvevo.android.discover.folioview.gesture.OnGestureListener.ScrollDescriptor} that indicates whether or not
     * the {@link com.ixvevo.android.discover.folioview.gesture.OnGestureListener} will consume motion event
     * in the specified direction or not.
     * @param direction {@link com.ixvevo.android.discover.folioview.gesture.OnGestureListener.Vector2D} indicating direction to scroll.
     *
     * @see {@link OnGestureListener#doScroll(Vector2D, Vector2D, ScrollDescriptor)}
     */
    public ScrollDescriptor canScroll(Vector2D direction);

    /**
     * Returns a distance that can be scrolled in the specified direction.  Should return the requested delta, or the maximum allowed distance.
     * @param delta Vector2d of delta that is requested to scroll
     * @return {@link OnGestureListener.Vector2D} containing the maximum values to scroll in (x,y)
     *
     * @see {@link OnGestureListener#doScroll(Vector2D, Vector2D, ScrollDescriptor)}
     */
    public Vector2D allowScroll(Vector2D delta);

    /**
     * Mutable point with public x and y inherited from Point; used for both scroll deltas and
     * directions.
     */
    public class Vector2D extends Point {
        public Vector2D(int x, int y) {
            super(x, y);
        }

        /**
         * Copies the coordinates, so later changes to other leave this vector unchanged.
         */
        public Vector2D(Vector2D other) {
            super(other.x, other.y);
        }
    }

    /**
     * Both vectors start at (0, 0), so neither field is null after construction unless it is
     * reassigned.
     */
    public class ScrollDescriptor {
        public Vector2D consumed;
        public Vector2D delta;

        public ScrollDescriptor() {
            consumed = new Vector2D(0, 0);
            delta = new Vector2D(0, 0);
        }
    }

    /**
     * No-op defaults: every boolean callback returns false, so subclasses override only the
     * gestures they handle.
     */
    public class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public Vector2D doScroll(Vector2D distanceX, Vector2D distanceY, ScrollDescriptor desc) {
            // The default returns null; callers must accept null as "no resulting vector".
            return null;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D direction) {
            // The default gives no descriptor at all, so callers of canScroll must handle a null
            // result.
            return null;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            return false;
        }

        /**
         * Allows the full requested delta.
         * @param delta Vector2d of delta that is requested to scroll
         * @return the requested delta, unchanged
         *
         * @see {@link OnGestureListener#doScroll(Vector2D, Vector2D, ScrollDescriptor)}
         */
        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // Returns the same instance rather than a copy, so mutating the result also mutates
            // the caller's delta.
            return delta;
        }
    }
}
