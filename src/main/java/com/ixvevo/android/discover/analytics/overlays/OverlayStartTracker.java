/*
 * Wraps the base overlay tracker so that an overlay's start is reported only once until it is
 * stopped. A shared flag gates both directions: a repeated start is dropped, and a stop is
 * forwarded only if a start was recorded.
 */
package com.ixvevo.android.discover.analytics.overlays;

import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.model.Article;

public class OverlayStartTracker extends OverlayTracker {

	private boolean _isStartAlreadyTracked;
	
	public OverlayStartTracker(Overlay overlay, Article article, OverlayType type) {
		super(overlay, article, type);
	}
	
	/**
	 * The flag is set before delegating, so the base class's user-initiated notification of parent
	 * trackers also fires at most once per start.
	 */
	@Override
	public void trackStart(boolean isAutoStarted) {
		if(!_isStartAlreadyTracked) {
			_isStartAlreadyTracked = true;
			super.trackStart(isAutoStarted);
		}
	}

	/**
	 * Clearing the flag re-arms start tracking, so a start, stop, start sequence reports two
	 * starts and two stops.
	 */
	@Override
	public void trackStop() {
		if(_isStartAlreadyTracked) {
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}

	public boolean isStartAlreadyTracked() {
		return _isStartAlreadyTracked;
	}

	/**
	 * Lets callers mark a start as already reported (or not) without sending an event, which
	 * changes whether the next trackStart or trackStop is forwarded.
	 */
	public void setStartAlreadyTracked(boolean startAlreadyTracked) {
		_isStartAlreadyTracked = startAlreadyTracked;
	}
}
