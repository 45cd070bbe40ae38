package com.ixvevo.android.discover.foliomodel.parser;

import android.net.Uri;

import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Text metadata defaults to empty strings and tags, intents and otherMetadata to empty
 * collections, so unset values read as empty rather than null. The contentId, subFolio,
 * lastUpdated and toc fields start null.
 */
class ContentStack extends FolioDescriptor {
	/**
	 * Serialized forms stay readable across field changes only while this value is unchanged.
	 * Changing it makes previously serialized instances fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The scrolling policy
	 */
	public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;

	/**
	 * The portrait layout policy
	 */
	public LayoutType layout = LayoutType.VERTICAL;
	
	/**
	 * Boolean flagging whether or not overlays should show immediately upon display.
	 * If false, the default state of these overlays must be triggered manually
	 * to show.
	 */
	public boolean alwaysDisplayOverlays = true;
	
	/**
	 * Whether or not zooming is enabled
	 */
	public boolean enableZooming = false;
	
	/**
	 * The id of this content stack
	 */
	public String contentId;

	/**
	 * The sub folio identifier
	 */
	public String subFolio;

	/**
	 * The last updated time
	 */
	public Date lastUpdated;

	/**
	 * The table of contents
	 */
	public Uri toc;

	/**
	 * The title of this content stack
	 */
	public String title = "";

	/**
	 * A description of this content stack
	 */
	public String description = "";
	
	/**
	 * The author of this folio
	 */
	public String author = "";
	
	/**
	 * Kicker text associated with the folio
	 */
	public String kicker = "";

	/**
	 * An array of tags/keywords/categories associated with this content stack
	 */
	public ArrayList<String> tags = new ArrayList<String>();

	/**
	 * An array of intent names identifying what this folio's content is about
	 */
	public ArrayList<String> intents = new ArrayList<String>();
	
	/**
	 * An indicator of whether or not the folio contains a photo
	 */
	public boolean hasPhoto = false;
	
	/**
	 * An indicator of whether or not the folio contains video overlays
	 */
	public boolean hasVideo = false;
	
	/**
	 * An indicator of whether or not the folio contains audio overlays
	 */
	public boolean hasAudio = false;
	
	/**
	 * An indicator of whether or not the folio contains slideshow overlays
	 */
	public boolean hasSlideshow = false;

	/**
	 * A boolean flagging whether or not the folio is an advertisement.
	 * By default, this value is false.
	 */
	public boolean isAdvertisement = false;
	
	/**
	 * Determines whether or not this article should be displayed in the Table of Contents.
	 */
	public boolean hideFromToc = false;
	
	/**
	 * A string key value pair dictionary of content created by the publisher
	 */
	public HashMap<String, String> otherMetadata = new HashMap<String, String>();

	/**
	 * A user readable string that indicates the folio content's section (i.e., news).
	 */
	public String section = "";

	/**
	 * An array of content assets
	 */
	public List<ContentStackAsset> portraitAssets;
	/**
	 * Both asset lists and both overlay lists start null, unlike the other collections here.
	 * Callers must check them before iterating.
	 */
	public List<ContentStackAsset> landscapeAssets;
	
	/**
	 * The portrait content overlays
	 */
	public List<Overlay> portraitOverlays;
	
	/**
	 * The landscape content overlays
	 */
	public List<Overlay> landscapeOverlays;

	/**
	 * Boolean that flags whether or not this article contains trusted
	 * content from the provider
	 */
	public boolean isTrustedContent = false;
}
