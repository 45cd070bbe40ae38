package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

/**
 * Settings holder that is filled after construction, and uri stays null until assigned. With only
 * an id, it does not autostart, draws an opaque background, allows interaction, does not scale and
 * is not trusted.
 */
public class WebviewOverlay extends Overlay {

	public WebviewOverlay(String id) {
		super(id);
	}

	/**
	 * The media source.
	 */
	public Uri uri;
	
	/**
	 * A boolean used to identify whether or not the web view is a soft bottom 
	 * display item (i.e., if the reader may scroll past the web view).
	 */
	public boolean hasSoftBottom = false;
	
	/** Whether or not the web view should start loading once it's rendered */
	public boolean autoStart = false;
	
	/** The time to wait before instructing the browser to load content */
	public int autoStartDelay = 0;
	
	/**
	 * Whether or not to render the web view with a transparent background
	 */
	public boolean useTransparentBackground = false;
	
	/** Whether or not the reader can interact with content of the web overlay */
	public boolean userInteractionEnabled = true;
	
	/**
	 * Checks if the webview content should scale down
	 */
	public boolean scaleContentToFit = false;
	
	/** Whether or not the content in this web view is trusted by the provider */
	public boolean isTrustedContent = false;
}
