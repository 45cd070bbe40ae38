/*
 * Styles a caption text view from its XML attributes. It loads a font from the assets under
 * fonts/<name>.ttf, using Roboto-Regular when none is set, and resolves three text colors
 * (default, highlight and dark) once during construction. The view starts in the default color,
 * and the three public setters switch between the stored colors.
 */
package com.ixvevo.android.discover.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvevo.android.discover.R;

/**
 * Text view for cover captions with an asset font and default, highlight and dark colors.
 */
public class CoverTextView extends TextView {

	private int _defaultColor;
	private int _highlightColor;
	private int _darkColor;
	
	public CoverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		processAttributes(context, attrs);
	}
	
    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }
    
    private void processAttributes(Context context, AttributeSet attrs) {
    	Resources resources = context.getResources();
    	
    	// Indices below are positions in the CoverTextView styleable: 0 is read as the font name,
    	// and 1 to 3 as color resource ids with the given fallbacks.
    	TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
    	String fontName = attributesArray.getString(0);
    	if (fontName == null) {
    		fontName = "Roboto-Regular";
    	}
    	
    	Typeface bemboTypeFace = Typeface.createFromAsset(context.getAssets(),  "fonts/" + fontName + ".ttf");
    	if (bemboTypeFace != null) {
    		setTypeface(bemboTypeFace);
    	}
    	
    	_defaultColor = resources.getColor(attributesArray.getResourceId(1, R.color.defaultTextColor));
    	_highlightColor = resources.getColor(attributesArray.getResourceId(2, android.R.color.holo_blue_bright));
    	_darkColor = resources.getColor(attributesArray.getResourceId(3, R.color.textLightColor));

        setDefaultColor();
        
        // Recycle only after every value has been read; the array must not be used afterwards.
        attributesArray.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }
    
    public void setDarkColor() {
    	setTextColor(_darkColor);
    }
}
