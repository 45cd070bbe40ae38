/*
 * Keeps one library issue as a stored ORMLite row, with its metadata guarded by the inherited read
 * and write locks and every edit gated by a modification key. updateWith and the setters record
 * each PropertyChange under the write lock, mark the row unpersisted, and dispatch the changes
 * only after the lock is released. Sections and parts are separate rows loaded lazily from their
 * own DAOs the first time any accessor needs them, with an AtomicBoolean per collection that
 * guards and records the load. reset tears down files, parts and install state, and persist writes
 * the folio before the children it has loaded. postConstruct must run before setScrollPosition,
 * because the scroll signal is created there.
 */
package com.ixvevo.android.discover.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.BaseFolioDownload;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.model.vo.SectionDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.signal.collection.SignalingArrayList;
import com.ixvevo.android.discover.signal.collection.SignalingHashMap;
import com.ixvevo.android.discover.signal.collection.SignalingMap;
import com.ixvevo.android.discover.utils.ModificationKey;
import com.ixvevo.android.discover.utils.Version;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Stored folio row: one issue of the library. Its sections and parts are rows of their own that
 * point back at it, loaded on first use. The articles are kept in index order, reversed for a
 * right-bound folio.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio> {
    /**
     * Static and shared by every Folio; it is used only by getDao to build the shared DAO.
     */
    @Inject static PersistenceManager _persistenceManager;
    /**
     * Stays null until the first getDao call, and is then reused by all instances through
     * getInternalDao.
     */
    static Dao<Folio,String> _dao = null;

    /**
     * Creates the DAO on the first call and reuses it afterward. _persistenceManager must already
     * be injected, or the first call fails.
     */
    public static Dao<Folio,String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Folio.class);
        }

        return _dao;
    }

    /**
     * Orders articles by index, descending for a right-bound folio.
     */
    public static class ArticleComparatorByIndex implements Comparator<Article> {
        private final boolean _isRightBinding;

        public ArticleComparatorByIndex(boolean isRightBinding) {
            _isRightBinding = isRightBinding;
        }

        @Override
        public int compare(Article left, Article right) {
            // Three-way comparison of the indexes. For example, indexes 2 and 5 give -1, so 2
            // sorts first when the binding is not right-to-left.
            int result = left.getIndex() < right.getIndex() ? -1 : (left.getIndex() == right.getIndex() ? 0 : 1);
            // Negating the result reverses the order. With right binding, the same pair gives 1,
            // so index 5 is placed before index 2.
            return _isRightBinding ? -result : result;
        }
    }

    /**
     * Used by updateParts and the descriptor constructor to build sections, articles and other
     * parts that point back at this folio.
     */
    @Inject FolioFactory _folioFactory;
    /**
     * Consulted only by validateKey, so that the library model's key can also edit this folio.
     */
    @Inject LibraryModel _libraryModel;

    @DatabaseField(columnName = "id")
    private String _id;

    @DatabaseField(columnName = "productId")
    private String _productId;

    @DatabaseField(columnName = "issueId")
    private String _issueId;

    @DatabaseField(columnName = "magazineTitle")
    private String _magazineTitle;

    @DatabaseField(columnName = "folioNumber")
    private String _folioNumber;

    @DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
    private String _description;

    @DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
    private String _storeDescription;

    @DatabaseField(columnName = "filter")
    private String _filter;

    /**
     * Non-empty for a folio staged for preview.
     */
    @DatabaseField(columnName = "subpath")
    private String _subpath;

    @DatabaseField(columnName = "date")
    private Date _date;

    /**
     * DataType.SERIALIZABLE stores the value as a Java-serialized blob, so Version must stay
     * serializable for stored rows to load. The same holds for the other SERIALIZABLE columns
     * below.
     */
    @DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
    private Version _formatVersion;

    @DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
    private Version _targetViewerVersion;

    @DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions;

    @DatabaseField(columnName = "orientation")
    private SupportedOrientations _orientation;

    @DatabaseField(columnName = "isRightBinding")
    private boolean _isRightBinding;

    /**
     * A freshly built row starts at -1. updateFields replaces it with any non-null value the
     * descriptor carries.
     */
    @DatabaseField(columnName = "downloadSize")
    private long _downloadSize = -1;

    /**
     * Like the download size, both preview versions start at -1 until a descriptor supplies a
     * non-null value.
     */
    @DatabaseField(columnName = "landscapePreviewVersion")
    private int _landscapePreviewVersion = -1;

    @DatabaseField(columnName = "portraitPreviewVersion")
    private int _portraitPreviewVersion = -1;

    @DatabaseField(columnName = "isFree")
    private boolean _isFree;

    @DatabaseField(columnName = "price")
    private String _price;

    @DatabaseField(columnName = "priceAmountMicros")
    private String _priceAmountMicros;

    @DatabaseField(columnName = "priceCurrencyCode")
    private String _priceCurrencyCode;

    /**
     * How the folio is owned (free, receipt, subscription, ...), or UNSYNCED while a receipt
     * waits to be registered.
     */
    @DatabaseField(columnName = "entitlementType")
    private String _entitlementType;

    /**
     * How the folio was owned when its download started, for analytics.
     */
    @DatabaseField(columnName = "downloadEntitlementType")
    private String _downloadEntitlementType;

    @DatabaseField(columnName = "subscriberId")
    private String _subscriberId;

    @DatabaseField(columnName = "subscriberType")
    private String _subscriberType;

    /**
     * Turned on and off through setViewable. reset turns it off.
     */
    @DatabaseField(columnName = "isViewable")
    private boolean _isViewable;

    /**
     * reset sets it back to BEGINNING directly, without dispatching the scroll signal.
     */
    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    /**
     * Has no DatabaseField annotation, so it is not stored with the row. Its setter neither
     * signals nor marks the row unpersisted.
     */
    private Dimension _scaleHtmlArticlesToFillDimension;

    /**
     * Also serves as the monitor for the lazy section load. It is set back to false when the query
     * fails, so the next access tries again.
     */
    private final AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
    /**
     * Keyed by section name. updateParts and the lazy loader are the only places that add sections
     * here.
     */
    private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();

    private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    /**
     * Holds every part, articles and other parts alike, keyed by part id. _articles holds only the
     * Article entries, sorted with ArticleComparatorByIndex.
     */
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
    private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();

    /**
     * Null until postConstruct creates it.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the database. The DAO then
     * fills in the columns.
     */
    Folio() {}

    /**
     * Sections and parts listed by the descriptor are built at once, so a folio read from a local
     * manifest is complete when the factory returns it.
     */
    Folio(FolioDescriptor descriptor, FolioFactory folioFactory) {
        super(NEW_INSTANCE);

        _folioFactory = folioFactory;
        // Both flags are set first, so the lazy loaders never query the database and add stored
        // rows on top of the parts built from the descriptor.
        _haveLoadedSections.set(true);
        _haveLoadedParts.set(true);
        _root = descriptor.root;
        // The recorded changes are thrown away, because nothing can be listening to a folio that
        // is still being constructed.
        updateFields(descriptor, new ArrayList<PropertyChange<Folio>>());
        // A null key works here because the maps start empty. Every listed section and part is
        // therefore created rather than updated, and no key is checked, unless a name or id
        // repeats in the descriptor.
        updateParts(null, descriptor);
    }

    @Override
    public void postConstruct() {
        addToCache(Folio.class);
        super.postConstruct();
        // getScrollPositionChangedSignal returns this signal, so listeners can only subscribe
        // after this step.
        _scrollPositionChangedSignal = _signalFactory.createSignal();
    }

    @Override
    protected Dao<Folio, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Copies the descriptor's non-null fields. A descriptor that lists sections or articles (the
     * folio manifest) also builds the missing sections and parts, attaching each part to its
     * section by name, updates the known ones, and marks for deletion the parts it no longer lists.
     *
     * @return true if anything changed
     */
    public boolean updateWith(ModificationKey key, FolioDescriptor descriptor) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            // The derived values, such as canPurchase, are captured before any field changes, so
            // getCalculatedChanges can report which of them flipped.
            Queue<Object> oldValues = getCalculatedPropertyValues();
            updateFields(descriptor, changes);
            // The row is marked unpersisted, and derived changes are appended, only when a stored
            // field actually changed.
            if (!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            // Listeners run after the write lock is released. The dispatch sits in the finally
            // block, so it happens even if the update stopped partway.
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }

        // Runs after the field changes have been dispatched and the lock released. Sections and
        // parts then see the new values, such as isRightBinding, when they are updated.
        boolean partsChanged = updateParts(key, descriptor);
        return partsChanged || !changes.isEmpty();
    }

    private void updateFields(FolioDescriptor descriptor, List<PropertyChange<Folio>> changes) {
        // Through updated, a null descriptor value keeps the old value. A descriptor can therefore
        // set fields but never clear them.
        _id = updated(changes, "id", _id, descriptor.id);
        _currentServerVersion = updated(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
        _productId = updated(changes, "productId", _productId, descriptor.productId);
        _issueId = updated(changes, "issueId", _issueId, descriptor.issueId);
        _magazineTitle = updated(changes, "magazineTitle", _magazineTitle, descriptor.magazineTitle);
        _folioNumber = updated(changes, "folioNumber", _folioNumber, descriptor.folioNumber);
        _description = updated(changes, "description", _description, descriptor.description);
        _storeDescription = updated(changes, "storeDescription", _storeDescription, descriptor.storeDescription);
        _filter = updated(changes, "filter", _filter, descriptor.filter);
        _subpath = updated(changes, "subpath", _subpath, descriptor.subpath);
        _date = updated(changes, "date", _date, descriptor.date);
        _formatVersion = updated(changes, "formatVersion", _formatVersion, descriptor.formatVersion);
        _targetViewerVersion = updated(changes, "targetViewerVersion", _targetViewerVersion, descriptor.targetViewerVersion);
        _targetDimensions = updated(changes, "targetDimensions", _targetDimensions, descriptor.targetDimensions);
        _orientation = updated(changes, "orientation", _orientation, descriptor.orientation);
        // A new value re-sorts _articles only when the same descriptor also lists articles,
        // because the sort is inside that branch of updateParts.
        _isRightBinding = updated(changes, "isRightBinding", _isRightBinding, descriptor.isRightBinding);
        _downloadSize = updated(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
        _landscapePreviewVersion = updated(changes, "landscapePreviewVersion", _landscapePreviewVersion, descriptor.landscapePreviewVersion);
        _portraitPreviewVersion = updated(changes, "portraitPreviewVersion", _portraitPreviewVersion, descriptor.portraitPreviewVersion);
        _isFree = updated(changes, "isFree", _isFree, descriptor.isFree);
        _price = updated(changes, "price", _price, descriptor.price);
        _priceAmountMicros = updated(changes, "priceAmountMicros", _priceAmountMicros, descriptor.priceAmountMicros);
        _priceCurrencyCode = updated(changes, "priceCurrencyCode", _priceCurrencyCode, descriptor.priceCurrencyCode);
        _entitlementType = updated(changes, "entitlementType", _entitlementType, descriptor.entitlementType);
        _subscriberId = updated(changes, "subscriberId", _subscriberId, descriptor.subscriberId);
        _subscriberType = updated(changes, "subscriberType", _subscriberType, descriptor.subscriberType);
    }

    /**
     * Runs outside the folio's lock, since sections and parts check keys against this folio. A
     * descriptor part with an index is an article; one without is another part.
     */
    private boolean updateParts(ModificationKey key, FolioDescriptor descriptor) {
        boolean changed = false;
        // _getSections loads the stored sections first, so sections already in the database are
        // updated instead of being created again.
        for (SectionDescriptor sectionDescriptor : descriptor.sectionDescriptors) {
            Section section = _getSections().get(sectionDescriptor.name);
            if (section == null) {
                _writeLock.lock();
                try {
                    // The section is built by the factory while the write lock is held. The lock
                    // is released before any section's updateWith runs.
                    _sections.put(sectionDescriptor.name, _folioFactory.createSection(sectionDescriptor, this));
                } finally {
                    _writeLock.unlock();
                }
                changed = true;
            } else {
                // changed is placed last, so updateWith runs for every section even after an
                // earlier one reported a change.
                changed = section.updateWith(key, sectionDescriptor) || changed;
            }
        }

        // A descriptor with no articles, such as a plain listing entry, leaves the parts
        // untouched. In that case nothing is marked for deletion.
        if (!descriptor.articleDescriptors.isEmpty()) {
            // Starts as the set of all known parts. Each part the descriptor lists is removed from
            // it, so what remains are the parts the manifest dropped.
            Set<FolioPart<?>> unlisted = new HashSet<FolioPart<?>>(_getPartsMap().values());
            for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors) {
                FolioPart<?> part = _getPartsMap().get(articleDescriptor.id);
                if (part == null) {
                    part = articleDescriptor.index != null
                            ? _folioFactory.createArticle(articleDescriptor, this)
                            : _folioFactory.createOtherFolioPart(articleDescriptor, this);
                    // The part is attached only when its section is already in the map, so
                    // sections must be processed before articles, as they are above.
                    Section section = articleDescriptor.section != null ? _getSections().get(articleDescriptor.section) : null;
                    if (section != null) {
                        part.associateSection(section, true);
                    }
                    // addPart appends articles to the end of _articles without sorting. The sort
                    // after this loop puts them back in order.
                    addPart(part);
                    changed = true;
                } else {
                    unlisted.remove(part);
                    // As with sections, changed comes last so that every listed part is updated.
                    changed = part.updateWith(key, articleDescriptor) || changed;
                }
            }
            for (FolioPart<?> part : unlisted) {
                // A dropped part is marked for deletion only when its current server version is
                // not -1. Only those parts count toward the result.
                if (part.getCurrentServerVersion() != -1) {
                    part.markForDeletion(key);
                    changed = true;
                }
            }
            _writeLock.lock();
            try {
                // Example: indexes 3, 1, 2 become 1, 2, 3, or 3, 2, 1 when the folio is
                // right-bound.
                Collections.sort(_articles, new ArticleComparatorByIndex(_isRightBinding));
            } finally {
                _writeLock.unlock();
            }
        }
        return changed;
    }

    /**
     * Returns the new value, recording the change, when it is non-null and differs; otherwise the
     * old value.
     */
    private <V> V updated(List<PropertyChange<Folio>> changes, String propertyName, V oldValue, V newValue) {
        // Uses newValue.equals, so a null newValue never clears a field. For example, old "1.99"
        // with new null stays "1.99". Old "1.99" with new "2.99" records one change and returns
        // "2.99".
        if (newValue == null || newValue.equals(oldValue)) {
            return oldValue;
        }
        changes.add(new PropertyChange<Folio>(this, propertyName, oldValue, newValue));
        return newValue;
    }

    void addPart(FolioPart<?> part) {
        // Loading the stored parts first means a later lazy load cannot replace this instance with
        // the stored copy that has the same id.
        _getPartsMap();
        _writeLock.lock();
        try {
            _partsMap.put(part.getId(), part);
            // put replaces any entry with the same id. The contains check keeps an article from
            // appearing twice in the ordered list.
            if (part instanceof Article && !_articles.contains(part)) {
                _articles.add((Article) part);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns true only when a part with that id was in the map. The article list is cleaned up
     * either way.
     */
    boolean removePart(FolioPart<?> part) {
        _getPartsMap();
        _writeLock.lock();
        try {
            _articles.remove(part);
            return _partsMap.remove(part.getId()) != null;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Back to not downloaded: the parts are dropped from the database and their files deleted,
     * the folio's own directory too, and the folio is no longer installed or viewable. The
     * sections, which the library's list gives, stay as not installed, so a download queues them
     * again.
     */
    public void reset(ModificationKey key) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // The copies keep the parts reachable after _partsMap is cleared below, so they can still
        // be unpersisted.
        List<Section> sections = new ArrayList<Section>(_getSections().values());
        List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>(_getPartsMap().values());
        // Read before _root is set to null, so the folio's directory can still be deleted.
        File root = getRoot();
        for (FolioPart<?> part : parts) {
            File partRoot = part.getRoot();
            if (partRoot != null) {
                // Parts without a root directory have no files to delete.
                _fileUtils.recursiveDelete(partRoot, null);
            }
            part.orphan();
        }
        for (Section section : sections) {
            // Sections stay in the map and in the database. They are only marked as not installed,
            // with version -1.
            section.setInstalled(key, false);
            section.setInstalledVersion(key, -1);
        }
        if (root != null) {
            _fileUtils.recursiveDelete(root, null);
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            Queue<Object> oldValues = getCalculatedPropertyValues();
            // -1 and false are never null, so each of these three fields is set. A change is
            // recorded only when the old value differed.
            _installedVersion = updated(changes, "installedVersion", _installedVersion, -1);
            _isInstalled = updated(changes, "isInstalled", _isInstalled, false);
            _isViewable = updated(changes, "isViewable", _isViewable, false);
            // The scroll position, root and volume are reset without PropertyChange entries. No
            // scroll signal is sent either.
            _scrollPosition = ScrollPosition.BEGINNING;
            _root = null;
            _volumeId = null;
            _partsMap.clear();
            _articles.clear();
            // Marked unpersisted whether or not any recorded property changed, because the map and
            // list were cleared.
            _persisted.set(false);
            changes.addAll(getCalculatedChanges(oldValues));
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }

        try {
            for (FolioPart<?> part : parts) {
                // Parts are removed from the database first. persist then skips them, because the
                // parts map is now empty even though it counts as loaded.
                part.unpersist();
            }
            persist();
        } catch (SQLException e) {
            // A database failure is only logged. The files are already deleted and the in-memory
            // state already reset.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to reset [%s] in the database", this);
        }
    }

    /**
     * Like every getter here, this reads its field under the read lock, so it waits while an
     * update holds the write lock.
     */
    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getProductId() {
        _readLock.lock();
        try {
            return _productId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getIssueId() {
        _readLock.lock();
        try {
            return _issueId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getMagazineTitle() {
        _readLock.lock();
        try {
            return _magazineTitle;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFolioNumber() {
        _readLock.lock();
        try {
            return _folioNumber;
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

    public String getStoreDescription() {
        _readLock.lock();
        try {
            return _storeDescription;
        } finally {
            _readLock.unlock();
        }
    }

    public String getFilter() {
        _readLock.lock();
        try {
            return _filter;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isStage() {
        _readLock.lock();
        try {
            // A null or empty subpath means the folio is not staged.
            return !Strings.isNullOrEmpty(_subpath);
        } finally {
            _readLock.unlock();
        }
    }

    public Date getDate() {
        _readLock.lock();
        try {
            return _date;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getFormatVersion() {
        _readLock.lock();
        try {
            return _formatVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public Version getTargetViewerVersion() {
        _readLock.lock();
        try {
            return _targetViewerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True unless the folio needs a newer viewer than this one.
     */
    public boolean isCompatible() {
        Version targetViewerVersion = getTargetViewerVersion();
        // A folio without a target version counts as compatible, and so does one whose target
        // equals VIEWER_VERSION. Only a strictly newer target makes it incompatible.
        return targetViewerVersion == null || targetViewerVersion.compareTo(MainApplication.VIEWER_VERSION) <= 0;
    }

    public TargetDimension getTargetDimensions() {
        _readLock.lock();
        try {
            return _targetDimensions;
        } finally {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getSupportedOrientations() {
        _readLock.lock();
        try {
            return _orientation;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isRightBinding() {
        _readLock.lock();
        try {
            return _isRightBinding;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        } finally {
            _readLock.unlock();
        }
    }

    public int getLandscapePreviewVersion() {
        _readLock.lock();
        try {
            return _landscapePreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public int getPortraitPreviewVersion() {
        _readLock.lock();
        try {
            return _portraitPreviewVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isFree() {
        _readLock.lock();
        try {
            return _isFree;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPrice() {
        _readLock.lock();
        try {
            return _price;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceAmountMicros() {
        _readLock.lock();
        try {
            return _priceAmountMicros;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPriceCurrencyCode() {
        _readLock.lock();
        try {
            return _priceCurrencyCode;
        } finally {
            _readLock.unlock();
        }
    }

    public String getEntitlementType() {
        _readLock.lock();
        try {
            return _entitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    public String getDownloadEntitlementType() {
        _readLock.lock();
        try {
            return _downloadEntitlementType;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Through updated, a null argument leaves the stored value unchanged and dispatches nothing.
     */
    public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            _downloadEntitlementType = updated(changes, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType);
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public String getSubscriberId() {
        _readLock.lock();
        try {
            return _subscriberId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSubscriberType() {
        _readLock.lock();
        try {
            return _subscriberType;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isViewable() {
        _readLock.lock();
        try {
            return _isViewable;
        } finally {
            _readLock.unlock();
        }
    }

    public void setViewable(ModificationKey key, boolean isViewable) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
        _writeLock.lock();
        try {
            Queue<Object> oldValues = getCalculatedPropertyValues();
            // Setting the current value records nothing. The row stays persisted and no signal is
            // sent.
            _isViewable = updated(changes, "isViewable", _isViewable, isViewable);
            if (!changes.isEmpty()) {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public boolean isDownloading() {
        // False when no operation is running, because instanceof is false for null.
        return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
    }

    /**
     * A folio can be bought while it is not free, not owned in any way and not busy.
     */
    public boolean canPurchase() {
        boolean isAllowed = isNewStateChangingOperationAllowed();
        _readLock.lock();
        try {
            // Example: a paid folio with a null or empty entitlement type can be bought while no
            // other operation blocks it. Any entitlement type, including UNSYNCED, makes the
            // result false.
            return isAllowed && !_isFree && Strings.isNullOrEmpty(_entitlementType);
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Queue<Object> getCalculatedPropertyValues() {
        Queue<Object> oldValues = super.getCalculatedPropertyValues();
        // Adds one value after the superclass's values. getCalculatedChanges must read it back in
        // the same order.
        oldValues.add(canPurchase());
        return oldValues;
    }

    @Override
    protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
        // Takes the canPurchase value queued by getCalculatedPropertyValues, after the superclass
        // has produced its changes.
        boolean oldCanPurchase = (Boolean)oldValues.remove();
        if (oldCanPurchase != canPurchase()) {
            changes.add(new PropertyChange<Folio>(this, "canPurchase", oldCanPurchase, canPurchase()));
        }
        return changes;
    }

    public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
        _writeLock.lock();
        try {
            _scaleHtmlArticlesToFillDimension = dimension;
        } finally {
            _writeLock.unlock();
        }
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
            // The forced option is applied before the comparison, so a forced position is stored
            // with that option and is always dispatched.
            position = position.withOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }
        _writeLock.lock();
        try {
            oldPosition = _scrollPosition;
            _scrollPosition = position;
            // The row is marked unpersisted even when the position is equal and no signal goes
            // out.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Example: moving to an equal position without force sends nothing. A different position,
        // or any forced call, sends the old and new positions with the sender.
        if (force || !position.equals(oldPosition)) {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, sender));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
        // Returns null if called before postConstruct.
        return _scrollPositionChangedSignal;
    }

    /**
     * Keyed by section name. Returns the internal map itself, not a copy.
     */
    public SignalingMap<String, Section> getSections() {
        return _getSections();
    }

    private SignalingHashMap<String, Section> _getSections() {
        // Synchronizing on the flag lets only the first caller run the query. Other callers wait
        // and then see the loaded map. getAndSet marks the load done before the query runs, and
        // the catch block clears the flag again so a later call retries.
        synchronized (_haveLoadedSections) {
            if (!_haveLoadedSections.getAndSet(true)) {
                try {
                    // Finds the section rows whose folioId column refers to this folio, and keys
                    // each one by its name.
                    for (Section section : Section.getDao().queryForEq("folioId", this)) {
                        _sections.put(section.getName(), section);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    _haveLoadedSections.set(false);
                }
            }
        }

        _readLock.lock();
        try {
            // The lock only brackets the return. Callers get the live map and must not rely on it
            // staying unchanged.
            return _sections;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Keyed by part id. Returns the internal map itself, not a copy.
     */
    @Override
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        return _getPartsMap();
    }

    /**
     * Returns the internal list itself, in reading order.
     */
    public SignalingArrayList<Article> getArticles() {
        // Loading the parts fills and sorts _articles, so this never returns an unloaded list.
        _getPartsMap();
        _readLock.lock();
        try {
            return _articles;
        } finally {
            _readLock.unlock();
        }
    }

    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
        synchronized (_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                try {
                    for (Article article : Article.getDao().queryForEq("folioId", this)) {
                        // put returns null only for a new id, so an article already in the map is
                        // not added to the list a second time.
                        if (_partsMap.put(article.getId(), article) == null) {
                            _articles.add(article);
                        }
                    }
                    // Sorted once after loading, using the stored binding direction.
                    Collections.sort(_articles, new ArticleComparatorByIndex(isRightBinding()));

                    for (OtherFolioPart part : OtherFolioPart.getDao().queryForEq("folioId", this)) {
                        // Other parts go into the map only, so they never appear in getArticles.
                        _partsMap.put(part.getId(), part);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                    _haveLoadedParts.set(false);
                }
            }
        }

        _readLock.lock();
        try {
            return _partsMap;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Besides the folio's own key, the library model's key is accepted.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Either key is enough to edit this folio.
        return super.validateKey(key) || _libraryModel.validateKey(key);
    }

    /**
     * Sections and parts that have been loaded are persisted after the folio, outside its lock.
     */
    @Override
    public void persist() throws SQLException {
        // The folio's own row is written first, then its children.
        super.persist();

        List<ContentImpl<?>> children = new ArrayList<ContentImpl<?>>();
        _readLock.lock();
        try {
            // Collections that were never loaded are skipped, so persisting does not trigger a
            // database load of unread sections or parts.
            if (_haveLoadedSections.get()) {
                children.addAll(_sections.values());
            }
            if (_haveLoadedParts.get()) {
                children.addAll(_partsMap.values());
            }
        } finally {
            _readLock.unlock();
        }

        // Children are persisted outside the folio's lock. The first SQLException is thrown on and
        // leaves the later children unwritten.
        for (ContentImpl<?> child : children) {
            child.persist();
        }
    }

    @Override
    public String toString() {
        // getId takes the read lock, so this can block while an update holds the write lock.
        return "[Folio " + getId() + "]";
    }
}
