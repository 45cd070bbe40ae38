/*
 * Stores an article's metadata as a database row. Its page tiles and layout policies, the pages
 * viewed and a pending named anchor are kept in memory only. Descriptors flow in through
 * updateFields, which passes each value through updated with a name and a change list, and back
 * out through fillDescriptor, which writes only the stored fields. Most getters and setters guard
 * fields with FolioPart's read and write locks, and the scroll-position and anchor setters
 * dispatch change signals after releasing the lock. postConstruct must run before those setters,
 * since it creates the signals they dispatch on.
 */
package com.ixvevo.android.discover.model;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.Version;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * Stored article row. The page layout (tiles and layout policies) is not stored: it comes from the
 * article's own manifest, parsed after download, and isArticleManifestLoaded tells when it is there.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {
    /**
     * Injected statically, so it must be set before getDao is first called for any article.
     */
    @Inject static PersistenceManager _persistenceManager;
    /**
     * One DAO shared by every Article instance, set by getDao.
     */
    static Dao<Article,String> _dao = null;

    /**
     * Creates the DAO on the first call and reuses it afterward. _persistenceManager must already
     * be injected, or the first call fails.
     */
    public static Dao<Article,String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Article.class);
        }

        return _dao;
    }

    /**
     * Stored as a serialized object. A new article starts at ScrollPosition.BEGINNING until a
     * position is set.
     */
    @DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    @DatabaseField(columnName = "orientations")
    private SupportedOrientations _orientations;

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;

    @DatabaseField(columnName = "author")
    private String _author;

    @DatabaseField(columnName = "kicker")
    private String _kicker;

    @DatabaseField(columnName = "hasPhoto")
    private boolean _hasPhoto;

    @DatabaseField(columnName = "hasVideo")
    private boolean _hasVideo;

    @DatabaseField(columnName = "hasAudio")
    private boolean _hasAudio;

    @DatabaseField(columnName = "hasSlideshow")
    private boolean _hasSlideshow;

    @DatabaseField(columnName = "isAdvertisement")
    private boolean _isAdvertisement;

    @DatabaseField(columnName = "hideFromToc")
    private boolean _hideFromToc;

    /**
     * -1 means unknown; the tile count stands in for it.
     */
    @DatabaseField(columnName = "portraitPages")
    private int _portraitPages = -1;

    @DatabaseField(columnName = "landscapePages")
    private int _landscapePages = -1;

    @DatabaseField(columnName = "portraitSmoothScrolling")
    private boolean _portraitSmoothScrolling;

    @DatabaseField(columnName = "landscapeSmoothScrolling")
    private boolean _landscapeSmoothScrolling;

    /**
     * Serialized, like the two versions below, so the column holds whole objects rather than plain
     * values.
     */
    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;

    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;

    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;

    /**
     * The portrait and landscape thumbnails are held exactly as the descriptor gives them; only
     * tocThumbnail is resolved into a Uri in this class.
     */
    @DatabaseField(columnName = "portraitThumbnail")
    private String _portraitThumbnail;

    @DatabaseField(columnName = "landscapeThumbnail")
    private String _landscapeThumbnail;

    /**
     * A file name under the article's root.
     */
    @DatabaseField(columnName = "tocThumbnail")
    private String _tocThumbnail;

    @DatabaseField(columnName = "lastUpdated")
    private Date _lastUpdated;

    @DatabaseField(columnName = "alwaysDisplayOverlays")
    private boolean _alwaysDisplayOverlays;

    @DatabaseField(columnName = "enableZooming")
    private boolean _enableZooming;

    /**
     * Position of the article in the folio's reading order.
     */
    @DatabaseField(columnName = "index")
    private int _index = -1;

    @DatabaseField(columnName = "isTrustedContent")
    private boolean _isTrustedContent;

    /**
     * These fields have no column. They are filled by updateFields, and an article read back from
     * the table has them null until a descriptor with tiles is applied.
     */
    private List<Tile> _portraitTiles;
    private List<Tile> _landscapeTiles;
    private LayoutType _portraitLayoutPolicy;
    private LayoutType _landscapeLayoutPolicy;
    /**
     * Once set to true, it is never set back to false in this class.
     */
    private boolean _isArticleManifestLoaded = false;

    /**
     * The pages the reader has seen, filled by analytics. It has no column, so it lasts for the
     * process only.
     */
    private final BitSet _pagesViewed = new BitSet();

    /**
     * Set by setNamedAnchor and cleared when it is read.
     */
    private String _namedAnchor;

    /**
     * Created in postConstruct and null before it runs.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
    private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

    /**
     * No-argument constructor used by ORMLite to build articles from stored rows.
     */
    Article() {}

    Article(ArticleDescriptor descriptor, Folio folio) {
        super(descriptor, folio);
        // The change list is created here and then dropped, so values set at construction are not
        // reported anywhere.
        updateFields(descriptor, new ArrayList<PropertyChange<Article>>());
    }

    @Override
    public void postConstruct() {
        addToCache(Article.class);
        super.postConstruct();
        // Both signals exist only from here on; setScrollPosition and setNamedAnchor dispatch on
        // them.
        _scrollPositionChangedSignal = _signalFactory.createSignal();
        _namedAnchorChangedSignal = _signalFactory.createSignal();
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException {
        // Lets FolioPart's persistence use the one static DAO.
        return getDao();
    }

    /**
     * Tiles in a descriptor mean it comes from the article's own manifest, which marks the manifest
     * as loaded.
     */
    @Override
    protected void updateFields(ArticleDescriptor descriptor, List<PropertyChange<Article>> changes) {
        super.updateFields(descriptor, changes);
        // Each field takes the value returned by updated, which is given the field's name, its
        // current value and the descriptor's value, together with the changes list from the
        // caller.
        _index = updated(changes, "index", _index, descriptor.index);
        _orientations = updated(changes, "orientations", _orientations, descriptor.orientations);
        _title = updated(changes, "title", _title, descriptor.title);
        _description = updated(changes, "description", _description, descriptor.description);
        _author = updated(changes, "author", _author, descriptor.author);
        _kicker = updated(changes, "kicker", _kicker, descriptor.kicker);
        _hasPhoto = updated(changes, "hasPhoto", _hasPhoto, descriptor.hasPhoto);
        _hasVideo = updated(changes, "hasVideo", _hasVideo, descriptor.hasVideo);
        _hasAudio = updated(changes, "hasAudio", _hasAudio, descriptor.hasAudio);
        _hasSlideshow = updated(changes, "hasSlideshow", _hasSlideshow, descriptor.hasSlideshow);
        _isAdvertisement = updated(changes, "isAdvertisement", _isAdvertisement, descriptor.isAdvertisement);
        _hideFromToc = updated(changes, "hideFromToc", _hideFromToc, descriptor.hideFromToc);
        _portraitPages = updated(changes, "portraitPages", _portraitPages, descriptor.portraitPages);
        _landscapePages = updated(changes, "landscapePages", _landscapePages, descriptor.landscapePages);
        _portraitSmoothScrolling = updated(changes, "portraitSmoothScrolling", _portraitSmoothScrolling, descriptor.isPortraitSmoothscrolling);
        _landscapeSmoothScrolling = updated(changes, "landscapeSmoothScrolling", _landscapeSmoothScrolling, descriptor.isLandscapeSmoothscrolling);
        _targetDimensions = updated(changes, "targetDimensions", _targetDimensions, descriptor.targetDimensions);
        _formatVersion = updated(changes, "formatVersion", _formatVersion, descriptor.formatVersion);
        _targetViewerVersion = updated(changes, "targetViewerVersion", _targetViewerVersion, descriptor.targetViewerVersion);
        _portraitThumbnail = updated(changes, "portraitThumbnail", _portraitThumbnail, descriptor.portraitThumbnail);
        _landscapeThumbnail = updated(changes, "landscapeThumbnail", _landscapeThumbnail, descriptor.landscapeThumbnail);
        _tocThumbnail = updated(changes, "tocThumbnail", _tocThumbnail, descriptor.tocThumbnail);
        _lastUpdated = updated(changes, "lastUpdated", _lastUpdated, descriptor.lastUpdated);
        _alwaysDisplayOverlays = updated(changes, "alwaysDisplayOverlays", _alwaysDisplayOverlays, descriptor.alwaysDisplayOverlays);
        _enableZooming = updated(changes, "enableZooming", _enableZooming, descriptor.enableZooming);
        _isTrustedContent = updated(changes, "isTrustedContent", _isTrustedContent, descriptor.isTrustedContent);
        // Tiles and layout policies go through updated like the stored fields, but fillDescriptor
        // never writes them back.
        _portraitTiles = updated(changes, "portraitTiles", _portraitTiles, descriptor.portraitTiles);
        _landscapeTiles = updated(changes, "landscapeTiles", _landscapeTiles, descriptor.landscapeTiles);
        _portraitLayoutPolicy = updated(changes, "portraitLayoutPolicy", _portraitLayoutPolicy, descriptor.portraitLayoutPolicy);
        _landscapeLayoutPolicy = updated(changes, "landscapeLayoutPolicy", _landscapeLayoutPolicy, descriptor.landscapeLayoutPolicy);
        // A descriptor with neither tile list leaves the flag as it was. For example, a later
        // update without tiles does not turn a loaded manifest back off.
        if (descriptor.portraitTiles != null || descriptor.landscapeTiles != null) {
            _isArticleManifestLoaded = updated(changes, "isArticleManifestLoaded", _isArticleManifestLoaded, true);
        }
    }

    @Override
    protected void fillDescriptor(ArticleDescriptor descriptor) {
        // The parent fills its shared fields first.
        super.fillDescriptor(descriptor);
        // Only stored fields are copied, so a filled descriptor carries no tiles, layout policies
        // or manifest flag.
        descriptor.index = _index;
        descriptor.orientations = _orientations;
        descriptor.title = _title;
        descriptor.description = _description;
        descriptor.author = _author;
        descriptor.kicker = _kicker;
        descriptor.hasPhoto = _hasPhoto;
        descriptor.hasVideo = _hasVideo;
        descriptor.hasAudio = _hasAudio;
        descriptor.hasSlideshow = _hasSlideshow;
        descriptor.isAdvertisement = _isAdvertisement;
        descriptor.hideFromToc = _hideFromToc;
        descriptor.portraitPages = _portraitPages;
        descriptor.landscapePages = _landscapePages;
        descriptor.isPortraitSmoothscrolling = _portraitSmoothScrolling;
        descriptor.isLandscapeSmoothscrolling = _landscapeSmoothScrolling;
        descriptor.targetDimensions = _targetDimensions;
        descriptor.formatVersion = _formatVersion;
        descriptor.targetViewerVersion = _targetViewerVersion;
        descriptor.portraitThumbnail = _portraitThumbnail;
        descriptor.landscapeThumbnail = _landscapeThumbnail;
        descriptor.tocThumbnail = _tocThumbnail;
        descriptor.lastUpdated = _lastUpdated;
        descriptor.alwaysDisplayOverlays = _alwaysDisplayOverlays;
        descriptor.enableZooming = _enableZooming;
        descriptor.isTrustedContent = _isTrustedContent;
    }

    /**
     * Each getter takes the read lock only for the field read. The index stays -1 until a
     * descriptor sets it.
     */
    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public String getTitle() {
        _readLock.lock();
        try {
            return _title;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDescription() {
        _readLock.lock();
        try {
            return _description;
        } finally {
            _readLock.unlock();
        }
    }

    public String getAuthor() {
        _readLock.lock();
        try {
            return _author;
        } finally {
            _readLock.unlock();
        }
    }

    public String getKicker() {
        _readLock.lock();
        try {
            return _kicker;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getOrientations() {
        _readLock.lock();
        try {
            return _orientations;
        } finally {
            _readLock.unlock();
        }
    }

    public TargetDimension getTargetDimensions() {
        _readLock.lock();
        try {
            return _targetDimensions;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement() {
        _readLock.lock();
        try {
            return _isAdvertisement;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean hideFromToc() {
        _readLock.lock();
        try {
            return _hideFromToc;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isTrustedContent() {
        _readLock.lock();
        try {
            return _isTrustedContent;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * -1 is returned as is; no fallback to the tile count happens here.
     */
    public int getPortraitPages() {
        _readLock.lock();
        try {
            return _portraitPages;
        } finally {
            _readLock.unlock();
        }
    }

    public int getLandscapePages() {
        _readLock.lock();
        try {
            return _landscapePages;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPortraitSmoothscrolling() {
        _readLock.lock();
        try {
            return _portraitSmoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isLandscapeSmoothscrolling() {
        _readLock.lock();
        try {
            return _landscapeSmoothScrolling;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the article's own list, not a copy.
     */
    public List<Tile> getPortraitTiles() {
        _readLock.lock();
        try {
            return _portraitTiles;
        } finally {
            _readLock.unlock();
        }
    }

    public List<Tile> getLandscapeTiles() {
        _readLock.lock();
        try {
            return _landscapeTiles;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getPortraitLayoutPolicy() {
        _readLock.lock();
        try {
            return _portraitLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    public LayoutType getLandscapeLayoutPolicy() {
        _readLock.lock();
        try {
            return _landscapeLayoutPolicy;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True once any descriptor carrying tiles in either orientation has been applied.
     */
    public boolean isArticleManifestLoaded() {
        _readLock.lock();
        try {
            return _isArticleManifestLoaded;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The thumbnail file under the article's root, or null when there is none.
     */
    public Uri getTocThumbnail() {
        // The field is copied under the lock; getRoot and the Uri are built after the lock is
        // released.
        String thumbnail;
        _readLock.lock();
        try {
            thumbnail = _tocThumbnail;
        } finally {
            _readLock.unlock();
        }
        File root = getRoot();
        return thumbnail != null && root != null ? Uri.fromFile(new File(root, thumbnail)) : null;
    }

    /**
     * The live set; whoever changes it calls pagesViewedWasModified.
     */
    public BitSet getPagesViewed() {
        // Returned without taking any lock, so every caller works on this one mutable BitSet.
        return _pagesViewed;
    }

    public void pagesViewedWasModified() {
        // Clears _persisted, the same flag setScrollPosition clears, so the article reads as not
        // persisted after a page change.
        _persisted.set(false);
    }

    /**
     * The anchor is handed out once; the next call returns null.
     */
    public String getAndResetNamedAnchor() {
        // The write lock is taken because the read also clears the field.
        _writeLock.lock();
        try {
            String anchor = _namedAnchor;
            _namedAnchor = null;
            return anchor;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Listeners get the article as sender, and take the anchor with getAndResetNamedAnchor.
     */
    public void setNamedAnchor(String namedAnchor) {
        String oldAnchor;
        _writeLock.lock();
        try {
            // The old value is captured under the lock, so the message pairs exactly the values
            // that were swapped.
            oldAnchor = _namedAnchor;
            _namedAnchor = namedAnchor;
        } finally {
            _writeLock.unlock();
        }
        // Dispatched outside the lock, even when the anchor did not change, with this article as
        // the sender.
        _namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, namedAnchor, this));
    }

    public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
        return _namedAnchorChangedSignal;
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Listeners get the old and new position with the sender, after the lock is released; an equal
     * position is not dispatched unless forced. Forcing (restoring a saved position) asks the
     * views to reset their scale and update their lifecycle windows.
     */
    public void setScrollPosition(ScrollPosition position, Object sender, boolean force) {
        ScrollPosition oldPosition;
        if (force) {
            // The option is added before storing, so both the saved position and the dispatched
            // one carry it.
            position = position.withOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }
        _writeLock.lock();
        try {
            oldPosition = _scrollPosition;
            _scrollPosition = position;
            // Cleared under the lock together with the swap, even when the new position equals the
            // old one.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Setting an equal position with force false stores it and clears _persisted but sends
        // nothing; with force true a message is always sent.
        if (force || !position.equals(oldPosition)) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        return _scrollPositionChangedSignal;
    }

    @Override
    public String toString() {
        // Shows the id only, for example [Article a1].
        return "[Article " + getId() + "]";
    }
}
