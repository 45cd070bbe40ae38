package com.ixvevo.android.discover.foliomodel.parser;

import com.ixvevo.android.discover.foliomodel.BindableOverlay;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
		
	enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");
		
		private String _name;
		
		LayoutPolicy(String name) {
			_name = name;
		}
		
		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Case-sensitive exact match against "none" or "snap". Null or any other text throws
		 * IllegalArgumentException instead of falling back to NONE.
		 */
		public static LayoutPolicy fromString(CharSequence layoutPolicy) {
			if (layoutPolicy != null) {
				for (LayoutPolicy scroll : LayoutPolicy.values()) {
					if (scroll.toString().contentEquals(layoutPolicy)) {
						return scroll;
					}
				}
			}
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}

	public ContainerOverlay(String id) {
		super(id);
	}

	/**
	 * The scroll policy
	 */
	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;

	/**
	 * An indication of whether or not scroll indicators should be shown on the overlay viewport.
	 */
	public boolean showScrollIndicators = true;
	
	/**
	 * Whether the overlay stays hidden until it is triggered
	 */
	public boolean hiddenUntilTriggered = false;
	
	/**
	 * true if the contents of this container should scroll as if the contents were
	 * viewed on a cylinder. Defaults to false.
	 */
	public boolean circularViewEnabled = false;
	
	public String defaultState;
	
	public int stateTransitionDuration = 500;
	
	/**
	 * Portrait and landscape children live in separate lists that start empty. The references are
	 * final, but their contents are added later.
	 */
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	
	/**
	 * LinkedHashMap keeps the states in the order they were put in, so iteration follows insertion
	 * order.
	 */
	public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();

	public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
}
