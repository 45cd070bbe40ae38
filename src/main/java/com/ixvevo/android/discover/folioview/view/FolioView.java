package com.ixvevo.android.discover.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The main content of the folio drawer layout. It holds the folio scroll view and tells its
 * listener when its size is known or changes.
 */
public class FolioView extends FrameLayout
{
    public interface OnSizeChangedListener
    {
        void onSizeChanged(int width, int height);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener)
    {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener adds views and sets their layout params, so it runs after this layout pass.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (_onSizeChangedListener != null)
                {
                    _onSizeChangedListener.onSizeChanged(w, h);
                }
            }
        });
    }
}
