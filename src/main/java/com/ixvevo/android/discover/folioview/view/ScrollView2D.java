package com.ixvevo.android.discover.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.IScalableContent;
import com.ixvevo.android.discover.folioview.gesture.HasOnDoubleTapListener;
import com.ixvevo.android.discover.folioview.gesture.HasOnGestureListener;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;
import com.ixvevo.android.discover.utils.UiUtils;
import com.ixvevo.android.discover.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Two-dimensional pan and zoom container. Its content is chunkWidth x widthInChunks by
 * chunkHeight x heightInChunks content units, laid out at the current scale in the content view:
 * children are placed by the margins and sizes of their RelativeLayout.LayoutParams, times the
 * scale. Scrolling moves this view's own scroll position; positions taken and reported are in
 * content units. Snapping settles a release or a fling on a chunk boundary along one axis, the last
 * chunk settling at the end of the content.
 * <p/>
 * It consumes no touches itself: the central gesture listener drives it through its gesture,
 * double-tap and scale listeners.
 */
public class ScrollView2D extends FrameLayout implements HasOnGestureListener, HasOnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener
{
    /**
     * Told of every change of scroll position: drags, flings, snaps and calls alike.
     */
    public interface ScrollListener
    {
        void onScrollChanged(View who, int l, int t, int oldl, int oldt);
    }

    public enum SnappingType
    {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /**
     * ELASTIC lets a fling run past the edge and spring back; NONE stops it at the edge.
     */
    public enum OverscrollType
    {
        NONE,
        ELASTIC
    }

    public enum ViewportRegion
    {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        INNER_HORIZONTAL,
        INNER_VERTICAL
    }

    /**
     * Receives the taps on this view before it handles them itself.
     */
    public static class ScrollView2DGestureListener extends OnGestureListener.SimpleOnGestureListener
    {
    }

    /**
     * An edge this close to a chunk boundary, in chunks, counts as on it. It absorbs pixel rounding.
     */
    private static final float CHUNK_EDGE_TOLERANCE = 0.01f;
    // Zoom limits relative to the anchor scale, unless setScalingLimits gives others.
    private static final float MAXIMUM_ZOOM = 4.0f;
    private static final float DOUBLE_TAP_ZOOM = 2.0f;
    // Elastic overscroll distance, as a part of the viewport.
    private static final float ELASTIC_OVERSCROLL = 0.1f;

    @Inject ScrollerFactory _scrollerFactory;

    private final OverScroller _scroller;
    private final ContentView _contentView;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private ScrollView2DGestureListener _gestureListener = null;

    private SnappingType _snappingType = SnappingType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.ELASTIC;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;
    private int _chunkWidth = 1;
    private int _chunkHeight = 1;
    private float _widthInChunks = 0;
    private float _heightInChunks = 0;
    /**
     * The viewport size used until this view is laid out: from setScalingFactor's rect, else one
     * chunk.
     */
    private int _viewportWidth = 0;
    private int _viewportHeight = 0;

    private float _anchorScale = 1.0f;
    private float _scale = 1.0f;
    private float _minScale = 1.0f;
    private float _maxScale = MAXIMUM_ZOOM;
    private float _doubleTapScale = DOUBLE_TAP_ZOOM;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _scrollingEnabled = true;
    private boolean _gestureActive = false;
    private final int[] _locationOnScreen = new int[2];

    public ScrollView2D(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ContentView(context);
        // Added past the redirecting addView below; every later child goes into the content view.
        super.addView(_contentView, -1, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private final OnGestureListener.SimpleOnGestureListener _onGestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // A finger on the content stops a fling or snap where it is.
            _scroller.forceFinished(true);
            _gestureActive = true;
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e)
        {
            endGesture();
            return false;
        }

        @Override
        public void onCancel()
        {
            endGesture();
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D direction)
        {
            if (!_scrollingEnabled)
            {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(direction);
            descriptor.consumed = new Vector2D(
                clamp(getScrollX() + direction.x, getMaxScrollX()) - getScrollX(),
                clamp(getScrollY() + direction.y, getMaxScrollY()) - getScrollY());
            return descriptor;
        }

        /**
         * Scrolls by the horizontal part and the vertical part, and returns what was scrolled.
         */
        @Override
        public Vector2D doScroll(Vector2D distanceX, Vector2D distanceY, ScrollDescriptor scrollDesc)
        {
            int oldX = getScrollX();
            int oldY = getScrollY();
            scrollToPixels(oldX + distanceX.x, oldY + distanceY.y);
            return new Vector2D(getScrollX() - oldX, getScrollY() - oldY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // The content moves against the finger.
            return fling(-velocityX, -velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        /**
         * Unless the gesture listener takes it, a double tap toggles between the default and the
         * magnified scale around the tapped point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            boolean handled = _gestureListener != null && _gestureListener.onDoubleTap(e);
            if (!handled && _doubletapEnabled && _scalingEnabled)
            {
                getLocationOnScreen(_locationOnScreen);
                applyScale(_scale == _anchorScale ? _doubleTapScale : _anchorScale,
                    e.getX() - _locationOnScreen[0], e.getY() - _locationOnScreen[1], true);
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Moves the scroll position a step at a time while the scroller runs. Positions are not
     * clamped, so an elastic fling can pass the edge.
     */
    private final Runnable _animationStep = new Runnable()
    {
        @Override
        public void run()
        {
            if (_scroller.computeScrollOffset())
            {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                postOnAnimation(this);
            }
            else
            {
                updateScalableChildren(false, true);
            }
        }
    };

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _onGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _onGestureListener;
    }

    public void setGestureListener(ScrollView2DGestureListener gestureListener)
    {
        _gestureListener = gestureListener;
    }

    public void addScrollListener(ScrollListener listener)
    {
        _scrollListeners.add(listener);
    }

    public ViewGroup getContentView()
    {
        return _contentView;
    }

    public void setHorizontalOverscrollType(OverscrollType type)
    {
        _horizontalOverscrollType = type;
    }

    public void setVerticalOverscrollType(OverscrollType type)
    {
        _verticalOverscrollType = type;
    }

    public void setScalingEnabled(boolean enabled)
    {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled)
    {
        _doubletapEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled)
    {
        _scrollingEnabled = enabled;
    }

    public boolean isGestureActive()
    {
        return _gestureActive;
    }

    /**
     * The content is chunkWidth x widthInChunks by chunkHeight x heightInChunks content units.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float widthInChunks, int chunkHeight, float heightInChunks)
    {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _widthInChunks = widthInChunks;
        _chunkHeight = chunkHeight;
        _heightInChunks = heightInChunks;
        if (_viewportWidth == 0)
        {
            _viewportWidth = Math.round(chunkWidth * _scale);
            _viewportHeight = Math.round(chunkHeight * _scale);
        }
        _contentView.requestLayout();
    }

    /**
     * Sets the default scale and the current one; the zoom limits follow the default scale. The
     * rect is the scaled viewport, which stands for this view's size until it is laid out.
     */
    public void setScalingFactor(float anchorScale, float currentScale, Rect scaledRect, boolean force)
    {
        _anchorScale = anchorScale;
        _minScale = anchorScale;
        _maxScale = anchorScale * MAXIMUM_ZOOM;
        _doubleTapScale = anchorScale * DOUBLE_TAP_ZOOM;
        if (getWidth() == 0 && scaledRect != null)
        {
            _viewportWidth = scaledRect.width();
            _viewportHeight = scaledRect.height();
        }
        applyScale(currentScale, 0, 0, force);
    }

    /**
     * Zooming stays between the minimum and maximum scale; the default scale is where
     * setScaleToDefault returns to. With apply, the view goes to it at once.
     */
    public void setScalingLimits(float minimumScale, float maximumScale, float defaultScale, boolean apply)
    {
        _minScale = minimumScale;
        _maxScale = maximumScale;
        _anchorScale = defaultScale;
        if (apply)
        {
            applyScale(defaultScale, 0, 0, true);
        }
    }

    public void setScaleToDefault()
    {
        if (_scale != _anchorScale)
        {
            applyScale(_anchorScale, 0, 0, true);
        }
    }

    /**
     * Scrolls to a position in content units, within the scroll range.
     */
    public void scrollToScaledPosition(int x, int y)
    {
        scrollToPixels(Math.round(x * _scale), Math.round(y * _scale));
    }

    /**
     * Ends a running fling or snap at its final position.
     */
    public void finishAnimation()
    {
        if (!_scroller.isFinished())
        {
            _scroller.abortAnimation();
            scrollToPixels(_scroller.getCurrX(), _scroller.getCurrY());
        }
    }

    /**
     * The chunk under an edge of the viewport, or under its centre for the inner regions, within
     * 0..count-1. An edge on a chunk boundary belongs to the chunk it bounds inside the viewport.
     */
    public int getChunkIndex(ViewportRegion region)
    {
        float left = getScrollX() / (_scale * _chunkWidth);
        float right = (getScrollX() + getViewportWidth()) / (_scale * _chunkWidth);
        float top = getScrollY() / (_scale * _chunkHeight);
        float bottom = (getScrollY() + getViewportHeight()) / (_scale * _chunkHeight);
        switch (region)
        {
            case LEFT:
                return clampChunk((int) Math.floor(left + CHUNK_EDGE_TOLERANCE), _widthInChunks);
            case RIGHT:
                return clampChunk((int) Math.ceil(right - CHUNK_EDGE_TOLERANCE) - 1, _widthInChunks);
            case TOP:
                return clampChunk((int) Math.floor(top + CHUNK_EDGE_TOLERANCE), _heightInChunks);
            case BOTTOM:
                return clampChunk((int) Math.ceil(bottom - CHUNK_EDGE_TOLERANCE) - 1, _heightInChunks);
            case INNER_HORIZONTAL:
                return clampChunk((int) Math.floor((left + right) / 2), _widthInChunks);
            default:
                return clampChunk((int) Math.floor((top + bottom) / 2), _heightInChunks);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        _contentView.addView(child, index, params);
        if (child instanceof IScalableContent)
        {
            updateScalableChild(child, getViewport(), true, true);
        }
    }

    @Override
    public void removeView(View view)
    {
        _contentView.removeView(view);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return _scalingEnabled;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        getLocationOnScreen(_locationOnScreen);
        applyScale(_scale * detector.getScaleFactor(),
            detector.getFocusX() - _locationOnScreen[0], detector.getFocusY() - _locationOnScreen[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
        updateScalableChildren(true, true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScrollListeners(oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The range and the chunks in view follow the size. Listeners may add views, so they hear
        // of it after this layout pass.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                int x = getScrollX();
                int y = getScrollY();
                scrollToPixels(x, y);
                notifyScrollListeners(x, y);
            }
        });
    }

    private void notifyScrollListeners(int oldl, int oldt)
    {
        updateScalableChildren(false, !_gestureActive && _scroller.isFinished());
        for (ScrollListener listener : _scrollListeners)
        {
            listener.onScrollChanged(this, Math.round(getScrollX() / _scale), Math.round(getScrollY() / _scale),
                Math.round(oldl / _scale), Math.round(oldt / _scale));
        }
    }

    private void endGesture()
    {
        _gestureActive = false;
        if (_scroller.isFinished())
        {
            int x = getScrollX();
            int y = getScrollY();
            int targetX = _snappingType == SnappingType.HORIZONTAL_ONLY ? nearestSnap(x, _chunkWidth * _scale, _widthInChunks, getMaxScrollX()) : clamp(x, getMaxScrollX());
            int targetY = _snappingType == SnappingType.VERTICAL_ONLY ? nearestSnap(y, _chunkHeight * _scale, _heightInChunks, getMaxScrollY()) : clamp(y, getMaxScrollY());
            if (targetX != x || targetY != y)
            {
                _scroller.startScroll(x, y, targetX - x, targetY - y);
                postOnAnimation(_animationStep);
            }
            else
            {
                updateScalableChildren(false, true);
            }
        }
    }

    /**
     * Flings along the axis of the larger velocity, to the next chunk boundary when that axis
     * snaps. Returns false when the content can't move that way, leaving the fling to the views
     * around it.
     */
    private boolean fling(float velocityX, float velocityY)
    {
        if (!_scrollingEnabled)
        {
            return false;
        }
        int x = getScrollX();
        int y = getScrollY();
        boolean horizontal = Math.abs(velocityX) >= Math.abs(velocityY);
        boolean snapping = _snappingType == (horizontal ? SnappingType.HORIZONTAL_ONLY : SnappingType.VERTICAL_ONLY);
        int targetX = horizontal ? flingTarget(x, velocityX, getMaxScrollX(), snapping ? _chunkWidth * _scale : 0, _widthInChunks) : x;
        int targetY = horizontal ? y : flingTarget(y, velocityY, getMaxScrollY(), snapping ? _chunkHeight * _scale : 0, _heightInChunks);
        if (targetX == x && targetY == y)
        {
            return false;
        }

        if (snapping)
        {
            _scroller.startScroll(x, y, targetX - x, targetY - y);
        }
        else
        {
            int overX = _horizontalOverscrollType == OverscrollType.ELASTIC ? Math.round(getViewportWidth() * ELASTIC_OVERSCROLL) : 0;
            int overY = _verticalOverscrollType == OverscrollType.ELASTIC ? Math.round(getViewportHeight() * ELASTIC_OVERSCROLL) : 0;
            _scroller.fling(x, y, horizontal ? Math.round(velocityX) : 0, horizontal ? 0 : Math.round(velocityY),
                0, getMaxScrollX(), 0, getMaxScrollY(), overX, overY);
        }
        postOnAnimation(_animationStep);
        return true;
    }

    /**
     * Where a fling from position ends: the next chunk boundary that way when chunkSize is set,
     * else the end of the range that way.
     */
    private static int flingTarget(int position, float velocity, int max, float chunkSize, float chunks)
    {
        if (chunkSize <= 0)
        {
            return velocity > 0 ? max : 0;
        }
        float chunk = position / chunkSize;
        return snapPosition(velocity > 0 ? (int) Math.floor(chunk + CHUNK_EDGE_TOLERANCE) + 1 : (int) Math.ceil(chunk - CHUNK_EDGE_TOLERANCE) - 1,
            chunkSize, chunks, max);
    }

    private static int nearestSnap(int position, float chunkSize, float chunks, int max)
    {
        int below = snapPosition((int) Math.floor(position / chunkSize), chunkSize, chunks, max);
        int above = snapPosition((int) Math.ceil(position / chunkSize), chunkSize, chunks, max);
        return position - below <= above - position ? below : above;
    }

    /**
     * The boundary of a chunk. The last chunk settles at the end of the scroll range, so the end of
     * the content is in view even when it is not a whole number of chunks.
     */
    private static int snapPosition(int chunk, float chunkSize, float chunks, int max)
    {
        return chunk > 0 && chunk >= clampChunk(Integer.MAX_VALUE, chunks) ? max : Math.max(0, Math.min(max, Math.round(chunk * chunkSize)));
    }

    private static int clampChunk(int index, float chunks)
    {
        int count = Math.max(1, (int) Math.ceil(chunks - CHUNK_EDGE_TOLERANCE));
        return Math.max(0, Math.min(count - 1, index));
    }

    private static int clamp(int value, int max)
    {
        return Math.max(0, Math.min(max, value));
    }

    private void scrollToPixels(int x, int y)
    {
        scrollTo(clamp(x, getMaxScrollX()), clamp(y, getMaxScrollY()));
    }

    /**
     * Changes the scale keeping the point at focusX, focusY (view coordinates) in place.
     */
    private void applyScale(float scale, float focusX, float focusY, boolean finished)
    {
        scale = Math.max(_minScale, Math.min(_maxScale, scale));
        float ratio = scale / _scale;
        _scale = scale;
        _contentView.requestLayout();

        int x = getScrollX();
        int y = getScrollY();
        scrollToPixels(Math.round((x + focusX) * ratio - focusX), Math.round((y + focusY) * ratio - focusY));
        updateScalableChildren(true, finished);
        if (x == getScrollX() && y == getScrollY())
        {
            notifyScrollListeners(x, y);
        }
    }

    private int getViewportWidth()
    {
        return getWidth() > 0 ? getWidth() : _viewportWidth;
    }

    private int getViewportHeight()
    {
        return getHeight() > 0 ? getHeight() : _viewportHeight;
    }

    private int getMaxScrollX()
    {
        return Math.max(0, Math.round(_chunkWidth * _widthInChunks * _scale) - getViewportWidth());
    }

    private int getMaxScrollY()
    {
        return Math.max(0, Math.round(_chunkHeight * _heightInChunks * _scale) - getViewportHeight());
    }

    private Rect getViewport()
    {
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(), getScrollY() + getViewportHeight());
    }

    /**
     * Gives each IScalableContent child the scale, or only the viewport, in its own coordinates.
     */
    private void updateScalableChildren(boolean scaleChanged, boolean finished)
    {
        Rect viewport = getViewport();
        for (int i = 0; i < _contentView.getChildCount(); i++)
        {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent)
            {
                updateScalableChild(child, viewport, scaleChanged, finished);
            }
        }
    }

    private void updateScalableChild(View child, Rect viewport, boolean scaleChanged, boolean finished)
    {
        Rect childViewport = new Rect();
        UiUtils.setChildViewportRectRelativeToParentViewportRect(getChildRect(child), viewport, childViewport);
        if (scaleChanged)
        {
            ((IScalableContent) child).setScalingFactor(_anchorScale, _scale, childViewport, finished);
        }
        else
        {
            ((IScalableContent) child).setViewportWhenScaled(childViewport, !finished);
        }
    }

    /**
     * A child's frame in the content view: its margins and size times the scale. A child without
     * a size spans the content.
     */
    private Rect getChildRect(View child)
    {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        int width = params.width >= 0 ? params.width : Math.round(_chunkWidth * _widthInChunks);
        int height = params.height >= 0 ? params.height : Math.round(_chunkHeight * _heightInChunks);
        return new Rect(Math.round(params.leftMargin * _scale), Math.round(params.topMargin * _scale),
            Math.round((params.leftMargin + width) * _scale), Math.round((params.topMargin + height) * _scale));
    }

    /**
     * Lays its children out at the scale of the scroll view, the size of the scaled content.
     */
    private class ContentView extends RelativeLayout
    {
        ContentView(Context context)
        {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                Rect frame = getChildRect(getChildAt(i));
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(Math.round(_chunkWidth * _widthInChunks * _scale), Math.round(_chunkHeight * _heightInChunks * _scale));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE)
                {
                    Rect frame = getChildRect(child);
                    child.layout(frame.left, frame.top, frame.right, frame.bottom);
                }
            }
        }
    }
}
