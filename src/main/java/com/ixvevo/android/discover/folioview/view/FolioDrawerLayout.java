/*
 * DrawerLayout subclass that lets a swipe starting within SWIPE_OPEN_THRESHOLD pixels of the
 * screen's left edge drive the drawer. Otherwise it passes touches on unless the left drawer is
 * visible. openDrawer also notifies a DpsDrawerListener, so setDrawerListener must be given one
 * before openDrawer is called.
 */
package com.ixvevo.android.discover.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;

public class FolioDrawerLayout extends android.support.v4.widget.DrawerLayout
{
    // This is the margin for the TOC swipe open event to be handled by the app.
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(
        MainApplication.getAppContext().getResources().getDimension(R.dimen.toc_width_tablet)
    );

    private DpsDrawerListener _drawerListener = null;
    /**
     * Set on an ACTION_DOWN near the left edge and kept for the rest of that gesture, until its UP
     * or CANCEL.
     */
    private boolean _forceConsumeGesture = false;

    public FolioDrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
	public void openDrawer(int gravity)
	{
        super.openDrawer(gravity);
        // Called after every openDrawer, but only on this programmatic path, not when the drawer
        // is swiped open.
        _drawerListener.onDrawerOpening(gravity);
	}

	@Override
    public void setDrawerListener (final android.support.v4.widget.DrawerLayout.DrawerListener listener)
    {
        super.setDrawerListener(listener);
        // Any other listener type makes this cast throw.
        _drawerListener = (FolioDrawerLayout.DpsDrawerListener)listener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // getRawX is in screen coordinates, so the threshold is measured from the screen's edge.
        // Example: with a 320 px threshold, a touch at x=100 claims the whole gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
            _forceConsumeGesture = true;
        }
        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            // The UP or CANCEL event itself is still passed on and consumed, and only then is the
            // flag cleared.
            _forceConsumeGesture = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
            super.onTouchEvent(event);
            return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event)
    {
        // Intercepts only while the left drawer shows, so children get touches first otherwise.
        return isDrawerVisible(Gravity.LEFT) && super.onInterceptTouchEvent(event);
    }

    /**
     * Measures with MeasureSpec.EXACTLY in both dimensions, keeping the given sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The support DrawerLayout rejects specs that are not EXACTLY, so wrap_content or
        // unspecified parents would otherwise make measuring fail.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * Adds an opening callback to SimpleDrawerListener for openDrawer calls.
     */
    public static abstract class DpsDrawerListener extends SimpleDrawerListener
    {
        public abstract void onDrawerOpening(int drawerPosition);
    }
}
