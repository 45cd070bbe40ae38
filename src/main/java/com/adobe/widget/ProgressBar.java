/*
 * Builds a platform progress bar whose look and starting values come from the app's own
 * ProgressBar attributes. The constructor resolves them against the theme's progressBarStyle and
 * applies any drawables given. For each size, range and progress value it falls back to what the
 * superclass constructor already set.
 */
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ixvevo.android.discover.R;

/**
 * The app's progress bar. Its default style comes from the theme's progressBarStyle, and the
 * attributes of the app's ProgressBar styleable are applied over the platform ones.
 */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.progressBarStyle);

        // Resolved with the same default style attribute as the super call, so values from that
        // style and from the layout both reach the app's attributes.
        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, R.attr.progressBarStyle, 0);

        Drawable drawable = attributesArray.getDrawable(R.styleable.ProgressBar_progressDrawable);
        if (drawable != null) {
            setProgressDrawable(drawable);
        }
        drawable = attributesArray.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
        if (drawable != null) {
            setIndeterminateDrawable(drawable);
        }

        // Each getter is the fallback, so an attribute left unset keeps the value the superclass
        // already read.
        setMinWidth(attributesArray.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, getMinWidth()));
        setMaxWidth(attributesArray.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, getMaxWidth()));
        setMinHeight(attributesArray.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, getMinHeight()));
        setMaxHeight(attributesArray.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, getMaxHeight()));

        // max is set before progress and secondaryProgress because the platform clamps progress to
        // the current max; if progress were set first, a value above the old max would be cut
        // down.
        setMax(attributesArray.getInt(R.styleable.ProgressBar_max, getMax()));
        setProgress(attributesArray.getInt(R.styleable.ProgressBar_progress, getProgress()));
        setSecondaryProgress(attributesArray.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
        setIndeterminate(attributesArray.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));

        // Recycled after the last read; the array must not be touched after this.
        attributesArray.recycle();
    }
}
