package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

/**
 * Plain settings holder that is filled after construction. The uri stays null until assigned, and
 * an overlay built from only an id keeps the defaults shown.
 */
public class VideoOverlay extends Overlay {
		
	public VideoOverlay(String id) {
		super(id);
	}
	

	/**
	 * The media source.
	 */
	public Uri uri;
	
	
	/**
	 * If false, there is an expectation that the video will be played in a modal
	 * context (e.g., modal web browser or fullscreen).
	 */
	public boolean playInContext = true;
	
	/**
	 * A boolean property indicating whether the video player controls should display by
	 * default. Defaults to false.
	 */
	public boolean showControlsByDefault = false;

	/**
	 * Whether or not the video should start playing when it comes into view
	 */
	public boolean autoStart = false;
	
	/**
	 * The delay before the video starts automatically
	 */
	public int autoStartDelay = 0;
	
	/**
	 * Whether or not the video should hide upon finishing
	 */
	public boolean hideWhenFinishedPlaying = true;

	/**
	 * Whether or not the user can pause and resume playback
	 */
	public boolean allowPause = true;
}
