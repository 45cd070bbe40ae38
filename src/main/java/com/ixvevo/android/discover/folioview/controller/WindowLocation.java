package com.ixvevo.android.discover.folioview.controller;

import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle.LifecycleState;

/**
 * The positions in a graph window.  These are both the indices in an array and their
 * display positions.
 */
public enum WindowLocation {

	/**
	 * Arguments are the initial state, the signed distance from in view, the sub-priority and the
	 * enabled flag. Right and down are positive, left and up negative. Sub-priority orders
	 * locations that share a distance.
	 */
	IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),
	NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),
	NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),
	NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),
	NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),
	FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),
	FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),
	FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),
	FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true),
	;
	
	/** the initial lifecycle state of the location */
	private final LifecycleState _initialState;
	
	/** the lifecycle state the location will be in */
	private LifecycleState _state;
	/** 
	 * how far this location is from the in view location, used to calculate path transitions
	 * 
	 *  <pre>
	 *  inview = 0
	 *  near up/down = +/- 1 
	 *  left/right = +/- 1
	 *  far left/right = +/- 2
	 *  </pre>
	 */
	private final int _distanceFromCenter;
	/**
	 * The priority of the location within its window.
	 */
	private final int _subPriorityWithinWindow;
	
	/** whether the location is enabled initially */
	private final boolean _enabled;
	
	private WindowLocation(
			LifecycleState initialState,
			final int distanceFromInView,
			final int subPriorityWithinWindow,
			final boolean enabled
	) {
		_initialState = initialState;
		// _state is mutable on a shared enum constant, so a change is seen by every user of that
		// constant until reset.
		_state = initialState;
		_distanceFromCenter = distanceFromInView;
		_subPriorityWithinWindow = subPriorityWithinWindow;
		_enabled = enabled;
	}

	public LifecycleState getLifecycleState() {
		return _state;
	}
	
	public void setLifecycleState(LifecycleState state) {
		this._state = state;
	}
	
	public int getDistanceFromInView() {
		return _distanceFromCenter;
	}
	
	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Restores only the lifecycle state; the other fields are final.
	 */
	public void reset() {
		_state = _initialState;
	}
	
}
