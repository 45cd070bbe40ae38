/*
 * Lays out one row of cover views, one per column, inflated from the portrait cover layout in the
 * constructor and given the shared priority generator. onMeasure splits the available width into
 * equal columns, passes that width to each cover and to the preview provider's portrait cache, and
 * sizes the row to the tallest cover plus vertical spacing. onLayout uses the width stored by
 * onMeasure and places the covers left to right, bottom-aligned.
 */
package com.ixvevo.android.discover.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for portrait cover views, useful for the grid view on the library screen.
 */
public class CoverGroup extends ViewGroup {

	private final int _horizontalSpacing;
	private final int _verticalSpacing;
	private final int _paddingLeft;
	private final int _paddingRight;
	
	private int _numColumns;
	private Dimension _coverDimension = new Dimension(0, 0);
	private int _coverWidth = 0;

    private FolioPreviewProvider _previewProvider;
	private List<CoverView> _coverViews;

	public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator, FolioPreviewProvider previewProvider) {
		super(context);
		
		_numColumns = numColumns;
		_coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;

		_horizontalSpacing = horizontalSpacing;
		_verticalSpacing = verticalSpacing;
		// Side padding equals the horizontal spacing, so the outer margins match the gaps between
		// covers.
		_paddingLeft = horizontalSpacing;
		_paddingRight = horizontalSpacing;
		
		for (int i = 0; i < numColumns; ++i) {
			final CoverView coverView = (CoverView)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.portrait_cover, null);
            coverView.setLoadPriorityGenerator(priorityGenerator);
			_coverViews.add(coverView);
			addView(coverView);
		}
	}
	
	public CoverView getCoverView(final int index) {
		return _coverViews.get(index);
	}

	public int getNumColumns() {
		return _numColumns;
	}
	
	public int getCoverWidth() {
		return _coverWidth;
	}
	
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		int left = _paddingLeft;
		
		for (int i = 0; i < _numColumns; ++i) {
			final CoverView coverView = getCoverView(i);
			// Top is computed from the bottom, so covers shorter than the tallest share a common
			// baseline with _verticalSpacing left below them.
			coverView.layout(left, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing, 
					(left + coverView.getMeasuredWidth()), (getMeasuredHeight() - _verticalSpacing));
			// Advances by the shared column width rather than each cover's measured width; the two
			// match because onMeasure measures every cover EXACTLY at _coverWidth.
			left += (_coverWidth + _horizontalSpacing);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		// Example: width 1000, spacing 20 and 4 columns give (1000 - 60 - 20 - 20) / 4 = 225.
		// Integer division drops any remainder, and numColumns must be positive or this divides by
		// zero.
		_coverWidth = (int)((width - (_horizontalSpacing * (_numColumns - 1)) - _paddingLeft - _paddingRight) / 
				_numColumns);
		
		if (_coverDimension.width != _coverWidth) { // If the width has changed...
			
			// ...change the cached downloads to this new width (for portrait covers only)
			_previewProvider.setPortraitWidthToCache(_coverWidth);
		}
		
		int tallestCoverHeight = 0;
		
		for (int i = 0; i < _numColumns; ++i) {
			final CoverView coverView = getCoverView(i); 
			coverView.setCoverWidth(_coverWidth);
			// forceLayout makes the following measure recompute even when the spec matches the
			// previous pass, so the new cover width is picked up.
			coverView.forceLayout();
			
			// Height is UNSPECIFIED, so each cover reports its natural height for the given width.
			coverView.measure(View.MeasureSpec.makeMeasureSpec(_coverWidth, View.MeasureSpec.EXACTLY), 
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));			
			
			if (coverView.getMeasuredHeight() > tallestCoverHeight) {
				tallestCoverHeight = coverView.getMeasuredHeight();
			}
		}
		
		setMeasuredDimension(width, tallestCoverHeight + _verticalSpacing);
	}
}
