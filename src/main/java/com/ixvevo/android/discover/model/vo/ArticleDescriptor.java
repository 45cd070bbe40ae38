package com.ixvevo.android.discover.model.vo;

import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A descriptor object for a single article of a folio.
 */
public class ArticleDescriptor implements Serializable {

    /**
     * Every field starts null, so a boxed null stays distinct from zero or false for any reader
     * that checks it.
     */
    public String id = null;

    // Server Property here
    public String serverId = null;
    public Integer serverVersion = null;
    public Long downloadSize = null;
    public Long uncompressedSize = null;

    public String md5 = null;
    public String section = null;

    /**
     * Null when no priority was set; DownloadPriority.fromString also gives null for null or
     * unknown text.
     */
    public DownloadPriority downloadPriority = null;

    public Integer portraitPages = null;
    public Integer landscapePages = null;

    /**
     * The tile lists start null rather than empty, so check for null before iterating them.
     */
    public List<Tile> portraitTiles = null;
    public List<Tile> landscapeTiles = null;

    public LayoutType portraitLayoutPolicy = null;
    public SupportedOrientations orientations = null;
    public Boolean isPortraitSmoothscrolling = null;

    public LayoutType landscapeLayoutPolicy = null;
    public Boolean isLandscapeSmoothscrolling = null;

    public String title = null;
    public String description = null;
    public String author = null;

    /**
     * The kicker is a string that is placed before articles. Often it is a second, shorter title which precedes
     * a longer title.
     */
    public String kicker = null;

    public Boolean hasPhoto = null;
    public Boolean hasVideo = null;
    public Boolean hasAudio = null;
    public Boolean hasSlideshow = null;
    public Boolean isAdvertisement = null;

    public Boolean hideFromToc = null;

    public TargetDimension targetDimensions = null;

    // This version relates to the version of the folio article we're dealing with.
    public Version formatVersion = null;

    // This is a publisher/creator version more related to the version of the viewer to run the article under.
    public Version targetViewerVersion = null;

	// Names of thumbnails for this article.
    public String portraitThumbnail = null;
    public String landscapeThumbnail = null;
    public String tocThumbnail = null;

    // Actually a timestamp.
    public Date lastUpdated = null;

    // Whether overlay elements should always be displayed as they are.
    public Boolean alwaysDisplayOverlays = null;

    public Boolean enableZooming = null;

    /**
     * ArrayList and HashMap are both Serializable, as this class's serialized form needs.
     */
    public ArrayList<String> tags = null;
    public ArrayList<String> intents = null;

    // Other metadata elements of the article, keyed by name.
    public HashMap<String, String> otherMetadata = null;

    // index of the article, used to support lookups by index in the Folio.
    public Integer index;

    // The root directory for this particular ArticleDescriptor(i.e. root/filename.article/). This may or may not be relevant for
    // some classes.
    public File root = null;

    /**
     * Like the other flags, null here is neither true nor false, and unboxing it directly throws
     * NullPointerException.
     */
    public Boolean isTrustedContent = null;
}
