/*
 * Models one named section of a Folio as an ORMLite row, unique on name plus folio. It keeps its
 * parts in a map keyed by part id, loaded lazily from the Article and OtherFolioPart tables on
 * first access. It also tracks the lowest Article index, which compareTo uses to order sections.
 * Reads and writes go through the read and write locks inherited from ContentImpl. Every update
 * must pass a ModificationKey that either this section or its folio accepts, and updates clear the
 * persisted flag so persist writes the row and then every part.
 */
package com.ixvevo.android.discover.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.model.vo.SectionDescriptor;
import com.ixvevo.android.discover.model.vo.SectionInstallationDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.signal.collection.SignalingHashMap;
import com.ixvevo.android.discover.signal.collection.SignalingMap;
import com.ixvevo.android.discover.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section> {
    /**
     * Must be injected before getDao is first called, because the DAO is created from it.
     */
    @Inject static PersistenceManager _persistenceManager;
    static Dao<Section,String> _dao = null;

    /**
     * Creates the DAO on first call and returns the cached instance after that.
     */
    public static Dao<Section,String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Section.class);
        }

        return _dao;
    }

    /**
     * Stays false for rows read from the database until _getPartsMap queries their parts; the
     * descriptor constructor sets it true because a new section has no stored parts.
     */
    private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String,FolioPart<?>>();

    /**
     * Lowest getIndex() among Article parts, or -1 when no article is known; other part types
     * never change it.
     */
    private int _lowestArticleIndex = -1;

    /**
     * Together with the folioId column, makes a name unique within one folio rather than across
     * all folios.
     */
    @DatabaseField(columnName = "name", uniqueCombo = true)
    private String _name = null;

    @DatabaseField(columnName = "landscapePreview")
    private String _landscapePreview = null;

    @DatabaseField(columnName = "portraitPreview")
    private String _portraitPreview = null;

    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    @DatabaseField(columnName="folioId", foreign=true, uniqueCombo=true)
    private Folio _folio = null;

    /**
     * Used by ORMLite and by the injection adapter; both load flags stay false, so parts and the
     * full folio are read lazily later.
     */
    Section() {}

    Section(SectionDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);

        _folio = folio;
        _name = descriptor.name;
        _currentServerVersion = descriptor.serverVersion;

        // Nothing is stored for a new section yet, so setting both flags skips the database
        // lookups in _getPartsMap and _getFolio.
        _haveLoadedParts.set(true);
        _haveLoadedFolio.set(true);
    }

    @Override
    public void postConstruct() {
        // Registers the section in the cache before ContentImpl finishes its own setup.
        addToCache(Section.class);
        super.postConstruct();
    }

    /**
     * A part with the same id replaces the earlier one; if the map is not yet loaded, the call
     * loads it first while holding the write lock. Example: lowest index 5, adding an article at 3
     * makes it 3, adding one at 7 leaves 5.
     */
    void addPart(FolioPart<?> part) {
        _writeLock.lock();
        try {
            _getPartsMap().put(part.getId(), part);

            if (part instanceof Article) {
                int partIndex = ((Article)part).getIndex();
                if (_lowestArticleIndex == -1 || partIndex < _lowestArticleIndex) {
                    _lowestArticleIndex = partIndex;
                }
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Returns true only when a part with that id was in the map.
     */
    boolean removePart(FolioPart<?> part) {
        _writeLock.lock();
        try {
            FolioPart<?> removed = _getPartsMap().remove(part.getId());
            // A rescan is needed only when the removed article held the lowest index. Example:
            // articles at 2, 4 and 9, removing 2 rescans and finds 4; removing the last article
            // leaves -1.
            if (removed instanceof Article && ((Article)removed).getIndex() == _lowestArticleIndex) {
                _lowestArticleIndex = -1;
                for (FolioPart<?> remaining : _partsMap.values()) {
                    if (remaining instanceof Article) {
                        int index = ((Article)remaining).getIndex();
                        if (_lowestArticleIndex == -1 || index < _lowestArticleIndex) {
                            _lowestArticleIndex = index;
                        }
                    }
                }
            }
            return (removed != null);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * The key is checked before any lock is taken, so a rejected key throws without touching
     * state.
     */
    public boolean updateWith(ModificationKey modificationKey, SectionDescriptor descriptor) {
        boolean didChange = false;
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        List<PropertyChange<Section>> changedProperties = new ArrayList<PropertyChange<Section>>();
        // Snapshot of derived values taken before any change, so getCalculatedChanges can report
        // which of them moved.
        Queue<Object> propertyValues = getCalculatedPropertyValues();

        try {
            //Make sure it's meant for this Section
            if (!_name.equals(descriptor.name)) {
                throw new IllegalArgumentException("A Section cannot be updated with an SectionDescriptor that has a different name");
            }

            //make sure server version is present and different
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion) {
                changedProperties.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
            }

            didChange = !changedProperties.isEmpty();
            if (didChange) {
                _persisted.set(false);
                changedProperties.addAll(getCalculatedChanges(propertyValues));
            }
        } finally {
            _writeLock.unlock();
            if (didChange) {
                // The signal is dispatched after the write lock is released, so listeners run
                // without holding it; it fires only when something changed.
                _changedSignal.dispatch(changedProperties);
            }
        }

        return didChange;
    }

    /**
     * Runs updateWith first, then applies the installation fields under a separate lock; a null
     * field means keep the current value. The result is true if either step changed anything, but
     * only changes made by updateWith are dispatched on the change signal.
     */
    public boolean updateInstallationWith(ModificationKey modificationKey, SectionInstallationDescriptor descriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if (descriptor == null) {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        //First update the section fields
        boolean didChange = updateWith(modificationKey, descriptor);

        _writeLock.lock();
        try {
            if (descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion) {
                _installedVersion = descriptor.installedVersion;
                _persisted.set(false);
                didChange = true;
            }
            if (descriptor.localStorageId != null && _localStorageId != descriptor.localStorageId) {
                _localStorageId = descriptor.localStorageId;
                _persisted.set(false);
                didChange = true;
            }

            if (descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled) {
                _isInstalled = descriptor.isInstalled;
                _persisted.set(false);
                didChange = true;
            }

        } finally {
            _writeLock.unlock();
        }

        return didChange;
    }

    /**
     * Returns a snapshot of the current versions and installation state; throws when the section
     * has no name.
     */
    public SectionInstallationDescriptor createSectionInstallationDescriptor() {
        _readLock.lock();
        try {

            if (_name == null) {
                throw new IllegalArgumentException("Invalid section becasue it's name is null");
            }

            SectionInstallationDescriptor descriptor = new SectionInstallationDescriptor();
            descriptor.name = _name;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.installedVersion = _installedVersion;
            descriptor.isInstalled = _isInstalled;
            descriptor.localStorageId = _localStorageId;
            return descriptor;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        return _getPartsMap();
    }

    private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
        // Synchronizing on the flag lets only one thread run the load. The flag is set before
        // querying and cleared again when a query fails, so a later call retries the load. Failures
        // are logged, not thrown.
        synchronized (_haveLoadedParts) {
            if (!_haveLoadedParts.getAndSet(true)) {
                List<Article> articles;
                List<OtherFolioPart> otherParts;
                try {
                    // Both queries match on this section and on its folio, which may itself
                    // trigger the folio load in _getFolio.
                    articles = Article.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query();
                    for (Article article : articles) {
                        _partsMap.put(article.getId(), article);
                        if (_lowestArticleIndex == -1 || article.getIndex() < _lowestArticleIndex) {
                            _lowestArticleIndex = article.getIndex();
                        }
                    }

                    // Other parts go into the map but are not counted toward the lowest article
                    // index.
                    otherParts = OtherFolioPart.getDao().queryBuilder().where().eq("section", this).and().eq("folioId", _getFolio()).query();
                    for (OtherFolioPart part : otherParts) {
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
     * Sums each part's download size; a section with no parts returns 0. The map is fetched before
     * the read lock because fetching it can load the parts.
     */
    @Override
    public long getDownloadSize() {
        Collection<FolioPart<?>> parts = _getPartsMap().values();
        _readLock.lock();
        try {
            long result = 0;
            for (FolioPart<?> part : parts) {
                result += part.getDownloadSize();
            }
            return result;
        } finally {
            _readLock.unlock();
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * On the first call, _folio is replaced by the full row looked up by its local storage id. If
     * that lookup fails, the error is logged, the existing object is kept and the next call retries.
     */
    protected Folio _getFolio() {

        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                    _haveLoadedFolio.set(false);
                }
            }
        }

        _readLock.lock();
        try {
            return _folio;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the field without a lock and without touching the load flag, so if the folio was not
     * yet loaded, the next _getFolio call swaps this object for the row found by its local storage
     * id.
     */
    public void associateFolio(Folio folio) {
        _folio = folio;
    }

    /**
     * True only when new state-changing operations are allowed and at least one part can update; a
     * section with no parts returns false.
     */
    @Override
    public boolean canUpdate() {
        _readLock.lock();
        try {
            if (isNewStateChangingOperationAllowed()) {
                for (FolioPart<?> part : _getPartsMap().values()) {
                    if (part.canUpdate()) {
                        return true;
                    }
                }

                return false;
            }

            return false;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sections with articles come first, ordered by lowest index ascending; sections without
     * articles sort after them and compare equal to each other. Example: 3 vs 7 gives -1, 3 vs
     * none gives -1, none vs none gives 0. The field is read directly, so it is -1 until the parts
     * are loaded.
     */
    @Override
    public int compareTo(Section another) {
        if (_lowestArticleIndex > -1 && another._lowestArticleIndex > -1) {
            if (_lowestArticleIndex < another._lowestArticleIndex) {
                return -1;
            } else if (_lowestArticleIndex > another._lowestArticleIndex) {
                return 1;
            } else {
                return 0;
            }
        } else if (_lowestArticleIndex > -1) {
            return -1;
        } else if (another._lowestArticleIndex > -1) {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * Accepts either this section's own key or its folio's key, so the holder of the folio key may
     * modify every section in it.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        _readLock.lock();
        try {
            return super.validateKey(modificationKey) || _getFolio().validateKey(modificationKey);
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * The section row is written under the read lock, and the parts are copied into a list so that
     * each part can be persisted after the lock is released.
     */
    @Override
    public void persist() throws SQLException {
        List<FolioPart<?>> partsToPersist;
        _readLock.lock();
        try {
            super.persist();

            //Collect the parts to persist
            partsToPersist = new ArrayList<FolioPart<?>>(_getPartsMap().size());
            partsToPersist.addAll(_getPartsMap().values());
        } finally {
            _readLock.unlock();
        }

        //The parts are persisted outside of the lock
        for (FolioPart<?> part : partsToPersist) {
            part.persist();
        }
    }

    @Override
    public String toString() {
        // Goes through getName, so it takes the read lock.
        return "[Section " + getName() + "]";
    }
}
