package com.ixvevo.android.discover.foliomodel.parser;

import android.graphics.Rect;

import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Settings holder filled after construction. Layouts and asset maps start null, while playback
 * flags start at the defaults shown.
 */
class SlideshowOverlay extends Overlay {

	/**
	 * Holds one layout button. The string ids and bounds start null and stopEnabled false until
	 * assigned.
	 */
	static final class Button {
		public String defaultId;
		public String selectedId;
		public Rect bounds;
		public String targetId;
		public boolean stopEnabled;
	}

	/**
	 * If buttons is never assigned, it stays null rather than becoming an empty list.
	 */
	static final class Layout {
		public List<Button> buttons;
		public Rect displayBounds;
	}
	
	public SlideshowOverlay(String id) {
		super(id);
	}

	/**
	 * The slide images for each orientation, keyed by name.
	 */
	public LinkedHashMap<String,Asset> portraitAssets;
	/**
	 * LinkedHashMap keeps slides in the order they were put in. Both maps start null, so check
	 * them before use.
	 */
	public LinkedHashMap<String,Asset> landscapeAssets;
	
	/** The overlay layout for portrait orientations */
	public Layout portraitLayout;
	
	/**
	 * The overlay layout for landscape orientations.
	 */
	public Layout landscapeLayout;
	
	/**
	 * A boolean indicating whether or not the slideshow should cross fade images.
	 * Defaults to true.
	 */
	public boolean crossFadeImages = true;

	/**
	 * A value that affects the timing of the cross fade animation.
	 */
	public float crossFadeImageDelay = 0.5f;
	
	/**
	 * Defaults to true.
	 */
	public boolean defaultSelected = true;
	
	/**
	 * A boolean which defines whether or not the slideshow starts automatically play.
	 * Defaults to false.
	 */
	public boolean autoStart = false;
	
	/** Auto start delay */
	public float autoStartDelay = 0.0f;
	
	/**
	 * A integer which defines how many times the slideshow loops.
	 * Defaults to -1.
	 */
	public int loopCount = -1;
	
	/**
	 * A boolean which defines order of images in the slideshow.
	 * If false, image order is based on the images array.
	 * If true, image order is based on the reverse order of the images array.
	 * Defaults to false.
	 */
	public boolean reverseImageOrder = false;
	
	/** A boolean which defines if touch on the slideshow will stop or resume playback */
	public boolean tapEnabled = true;
	
	/**
	 * Defines whether a change of slide via swiping will 
	 * stop playback. Defaults to false.
	 */
	public boolean swipeStop = false;
	
	/**
	 * Defines the duration (in seconds) of the transition
	 */
	public float autoTransitionDuration = 2.0f;
	
	/**
	 * Defines whether the auto play stops at the last slide.
	 * Defaults to false.
	 */
	public boolean autoPlayStopAtLast = false;
	
	/** If false disables ability to swipe left/right between images */
	public boolean swipeEnabled = true;

}
