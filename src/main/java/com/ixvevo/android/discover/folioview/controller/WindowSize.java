package com.ixvevo.android.discover.folioview.controller;

/**
 * Keeps track of which window locations a view controller would like to manage.
 * 
 */
public class WindowSize {
	
	/** the center if known */
	private WindowLocation _centerLocation;
	/**
	 * One flag per WindowLocation, indexed by ordinal, so the array always matches the enum's
	 * size.
	 */
	private final boolean[] _locations = new boolean[WindowLocation.values().length];
	
	public WindowSize() {
		setLocationsToDisabled();
	}
	
	public void setCenterLocation(WindowLocation centerLocation) {
		this._centerLocation = centerLocation;
	}
	
	public WindowLocation getCenterLocation() {
		return _centerLocation;
	}
	
	/**
	 * Disable all the windows.
	 */
	public void setLocationsToDisabled() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = false;
		}		
	}
	
	public void setLocationsToInitialValues()
	{
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = location.isEnabled();
		}		
	}
	
	/**
	 * False for a fresh instance, because the constructor disables every location.
	 */
	public boolean containsEnabledWindowLocation() {
		boolean enabled = false;
		for (boolean location : _locations) {
			if (location) {
				enabled = true;
				break;
			}
		}
		return enabled;
	}
	
	public boolean containsEnabledRightSideWindowLocation() {
		return _locations[WindowLocation.NEAR_RIGHT.ordinal()]
				|| _locations[WindowLocation.FAR_RIGHT.ordinal()]; 
	}
	
	public boolean containsEnabledLeftSideWindowLocation() {
		return _locations[WindowLocation.NEAR_LEFT.ordinal()]
				|| _locations[WindowLocation.FAR_LEFT.ordinal()]; 
	}
	
	/**
	 * Copies flags only; the center location is left as it was.
	 */
	public void copyEnabledWindowLocations(WindowSize fromWindow) {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = fromWindow.get(location);
		}		
	}
	
	/**
	 * The center is set to the first enabled right location in declaration order, so NEAR_RIGHT
	 * wins over FAR_RIGHT. It stays null if neither is enabled, and every other location is
	 * cleared.
	 */
	public void copyEnabledRightWindowLocations(WindowSize fromWindow) {
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
			default:
				_locations[location.ordinal()] = false;
				break;
				
			case NEAR_RIGHT: 
			case FAR_RIGHT:
				boolean enabled = fromWindow.get(location);
				if (enabled && null == _centerLocation) {
					_centerLocation = location;
				}
				_locations[location.ordinal()] = enabled;
				break;
			}
		}		
	}

	/**
	 * Mirrors the right-side copy: NEAR_LEFT wins over FAR_LEFT, and the center stays null if
	 * neither is enabled.
	 */
	public void copyEnabledLeftWindowLocations(WindowSize fromWindow) {
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {
			switch (location) {
			default:
				_locations[location.ordinal()] = false;
				break;
				
			case NEAR_LEFT: 
			case FAR_LEFT:
				boolean enabled = fromWindow.get(location);
				if (enabled && null == _centerLocation) {
					_centerLocation = location;
				}
				_locations[location.ordinal()] = enabled;
				break;
			}
		}		
	}


	

	/**
	 * Walks the window in the vertical slice and disables any windows which are not virtically orthoganal, 
	 * or disables or enables all virtically orthoganal windows depending on the center window.  
	 */
	public void consumeVerticalSlice() {
		
		// The center must be set first; a switch on a null enum throws NullPointerException.
		switch (_centerLocation) {
		case IN_VIEW:
			for (int i = 0; i < _locations.length; i++) {
				WindowLocation loc = WindowLocation.values()[i];
				switch (loc) {
				case IN_VIEW: 
				case NEAR_DOWN: 
				case NEAR_UP: 
				case FAR_DOWN: 
				case FAR_UP:
					_locations[i] = true;
					break;
				default:
					_locations[i] = false;
					break;
				}
			}
			break;
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
			// A side center keeps only its own flag, which is left unchanged rather than forced
			// on.
			int locationIdx = _centerLocation.ordinal();
			for (int i = 0; i < _locations.length; i++) {
				if (i != locationIdx) {
					_locations[i] = false;
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}
	
	
	/**
	 * Walks the window in the vertical slice and disables any windows which are not virtically orthoganal
	 * or which fall outside min and max.  The bound size is also set to match the remaining locations.
	 * 
	 * @param bounds the bounds (in) are unused, the bounds (out) min and max contain all of the pages consumed.
	 * @param centerOfSlice the center of the slice
	 * @param min the lowest value allowed
	 * @param max the highest value allowed
	 */
	public void unconsumeAroundVerticalSlice(int[] bounds, int centerOfSlice, int min, int max) {
		
		switch (_centerLocation) {
		case IN_VIEW:
			bounds[0] = centerOfSlice;
			bounds[1] = centerOfSlice;
			// Bounds start at centerOfSlice even if IN_VIEW is disabled or out of range. Flags
			// that are already false stay false.
			for (int i = 0; i < _locations.length; i++) {
				if (_locations[i]) {
					WindowLocation loc = WindowLocation.values()[i];
					switch (loc) {
					case IN_VIEW: 
					case NEAR_DOWN: 
					case NEAR_UP: 
					case FAR_DOWN: 
					case FAR_UP:
						// With centerOfSlice 5, NEAR_UP gives page 4 and FAR_DOWN gives page 7.
						// min and max are both inclusive.
						int page = centerOfSlice + loc.getDistanceFromInView();
						_locations[i] = _locations[i] && page >= min && page <= max;
						if (_locations[i]) {
							// Else-if is enough because both bounds start equal, so a page cannot
							// be both below and above them.
							if (page < bounds[0]) {
								bounds[0] = page;
							} else if (page > bounds[1]) {
								bounds[1] = page;
							}
						}
						break;
					default:
						_locations[i] = false;
						break;
					}
				}
			}
			break;
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
			int locationIdx = _centerLocation.ordinal();
			for (int i = 0; i < _locations.length; i++) {
				if (i == locationIdx) {
					if (_locations[i]) {
						bounds[0] = centerOfSlice;
						bounds[1] = centerOfSlice;
					} else {
						// Bounds of -1 mark a disabled side center. That center's own page is
						// never checked against min and max.
						bounds[0] = -1;
						bounds[1] = -1;
					}
				} else {
					_locations[i] = false;
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
		}
	}

	
	/**
	 * Walks the window in the horizontal slice and disables any windows which are not in it
	 * or which fall outside min and max.  The bound size is also set to match the remaining locations.
	 * 
	 * @param bounds the bounds (in) are unused, the bounds (out) min and max contain all of the pages consumed.
	 * @param centerOfSlice the center of the slice
	 * @param min the lowest value allowed
	 * @param max the highest value allowed
	 */
	public void unconsumeAroundHorizontalSlice(int[] bounds, int centerOfSlice, int min, int max) {
		
		// Only horizontal centers are accepted. NEAR_UP and NEAR_DOWN throw, and so do FAR_UP and
		// FAR_DOWN.
		switch (_centerLocation) {
		case IN_VIEW:
		case NEAR_RIGHT:
		case FAR_RIGHT:
		case NEAR_LEFT:
		case FAR_LEFT:
			bounds[0] = centerOfSlice;
			bounds[1] = centerOfSlice;
			for (int i = 0; i < _locations.length; i++) {
				if (_locations[i]) {
					WindowLocation loc = WindowLocation.values()[i];
					switch (loc) {
					case IN_VIEW:
					case NEAR_RIGHT:
					case FAR_RIGHT:
					case NEAR_LEFT:
					case FAR_LEFT:
						// The page is taken relative to the center location. With center
						// NEAR_RIGHT and centerOfSlice 10, IN_VIEW gives 9, FAR_RIGHT 11 and
						// FAR_LEFT 7.
						int page = centerOfSlice + loc.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
						_locations[i] = _locations[i] && page >= min && page <= max;
						if (_locations[i]) {
							if (page < bounds[0]) {
								bounds[0] = page;
							} else if (page > bounds[1]) {
								bounds[1] = page;
							}
						}
						break;
					default:
						_locations[i] = false;
						break;
					}
				}
			}
			break;
		default:
			throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
		}
	}
	/**
	 * Disables every location that is enabled in the parameter.
	 * @param window the window size whose enabled locations are disabled here
	 */
	public void disableFrom(WindowSize window) {
		// Only clears flags; nothing here ever enables a location.
		for (WindowLocation location : WindowLocation.values()) {
			if (window.get(location)) {
				_locations[location.ordinal()] = false;
			}
		}
	}

	public boolean get(WindowLocation location) {
		return _locations[location.ordinal()];
	}
	
}
