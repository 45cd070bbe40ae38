package com.ixvevo.android.discover.model;

import com.j256.ormlite.field.DatabaseField;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.model.vo.ArticleInstallationDescriptor;
import com.ixvevo.android.discover.model.vo.DownloadPriority;
import com.ixvevo.android.discover.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A separately downloaded piece of a folio: an Article or an OtherFolioPart. The id is the server's
 * part id, unique within its folio; the row itself is keyed by the local storage id. The folio and
 * section columns hold only ids, so loaded rows resolve them on first use.
 */
public abstract class FolioPart<T> extends ContentImpl<T> {

    @DatabaseField(columnName = "id")
    protected String _id;

    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    @DatabaseField(columnName = "folioId", foreign = true)
    protected Folio _folio;

    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    @DatabaseField(columnName = "section", foreign = true)
    protected Section _section;

    @DatabaseField(columnName = "downloadSize")
    protected long _downloadSize = -1;

    @DatabaseField(columnName = "uncompressedSize")
    protected long _uncompressedSize = -1;

    @DatabaseField(columnName = "md5")
    protected String _md5;

    @DatabaseField(columnName = "downloadPriority")
    protected DownloadPriority _downloadPriority;

    FolioPart() {}

    /**
     * The section is attached afterwards through associateSection. A descriptor root (a folio read
     * from a local directory) becomes the part's root.
     */
    FolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);

        _folio = folio;
        _id = descriptor.id;
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        _downloadPriority = descriptor.downloadPriority;
        _root = descriptor.root;

        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }

    /**
     * Looks the local storage id up among the articles first, then among the other parts.
     */
    public static FolioPart<?> queryForId(String id) throws SQLException {
        FolioPart<?> part = Article.getDao().queryForId(id);
        if (part == null) {
            part = OtherFolioPart.getDao().queryForId(id);
        }
        return part;
    }

    public String getId() {
        _readLock.lock();
        try {
            return _id;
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

    public String getMd5() {
        _readLock.lock();
        try {
            return _md5;
        } finally {
            _readLock.unlock();
        }
    }

    public DownloadPriority getDownloadPriority() {
        _readLock.lock();
        try {
            return _downloadPriority;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Null for a part of a folio without sections and for an orphaned part.
     */
    public Section getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting section of [%s]", this);
                }
            }
        }

        _readLock.lock();
        try {
            return _section;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Null only for an orphaned part.
     */
    public Folio getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
                try {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Database exception when getting folio of [%s]", this);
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
     * Points this part at the section; with addToSection the section also lists it among its parts.
     */
    public void associateSection(Section section, boolean addToSection) {
        _writeLock.lock();
        try {
            _section = section;
            _haveLoadedSection.set(true);
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }

        if (addToSection) {
            section.addPart(this);
        }
    }

    /**
     * Points this part at the folio, which lists it among its parts (and articles).
     */
    public void associateFolio(Folio folio) {
        _writeLock.lock();
        try {
            _folio = folio;
            _haveLoadedFolio.set(true);
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }

        folio.addPart(this);
    }

    /**
     * Takes this part out of its section and folio and clears both columns, so the next persist
     * stores it detached and later loads of the section or folio no longer find it.
     */
    public void orphan() {
        Section section = getSection();
        if (section != null) {
            section.removePart(this);
        }
        getFolio().removePart(this);

        _writeLock.lock();
        try {
            _section = null;
            _folio = null;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * The installation fields (installed state and version, local storage id) are filled only when
     * asked for; without them the descriptor builds a fresh, not yet installed copy of this part.
     */
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean withInstallation) {
        ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
        Section section = getSection();

        _readLock.lock();
        try {
            descriptor.section = section != null ? section.getName() : null;
            fillDescriptor(descriptor);
            if (withInstallation) {
                descriptor.isInstalled = _isInstalled;
                descriptor.installedVersion = _installedVersion;
                descriptor.localStorageId = _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
        return descriptor;
    }

    protected void fillDescriptor(ArticleDescriptor descriptor) {
        descriptor.id = _id;
        descriptor.serverVersion = _currentServerVersion;
        descriptor.downloadSize = _downloadSize;
        descriptor.uncompressedSize = _uncompressedSize;
        descriptor.md5 = _md5;
        descriptor.downloadPriority = _downloadPriority;
    }

    /**
     * Copies the descriptor's non-null fields; the part id never changes. Listeners get one
     * PropertyChange per changed field, after the lock is released.
     */
    public boolean updateWith(ModificationKey key, ArticleDescriptor descriptor) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            Queue<Object> oldValues = getCalculatedPropertyValues();
            updateFields(descriptor, changes);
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
        return !changes.isEmpty();
    }

    /**
     * Called under the write lock.
     */
    protected void updateFields(ArticleDescriptor descriptor, List<PropertyChange<T>> changes) {
        _currentServerVersion = updated(changes, "currentServerVersion", _currentServerVersion, descriptor.serverVersion);
        _downloadSize = updated(changes, "downloadSize", _downloadSize, descriptor.downloadSize);
        _uncompressedSize = updated(changes, "uncompressedSize", _uncompressedSize, descriptor.uncompressedSize);
        _md5 = updated(changes, "md5", _md5, descriptor.md5);
        _downloadPriority = updated(changes, "downloadPriority", _downloadPriority, descriptor.downloadPriority);
    }

    /**
     * Returns the new value, recording the change, when it is non-null and differs; otherwise the
     * old value.
     */
    protected <V> V updated(List<PropertyChange<T>> changes, String propertyName, V oldValue, V newValue) {
        if (newValue == null || newValue.equals(oldValue)) {
            return oldValue;
        }
        changes.add(new PropertyChange<T>(this, propertyName, oldValue, newValue));
        return newValue;
    }

    /**
     * Besides this part's own key, the keys of its section and of its folio are accepted.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        if (super.validateKey(key)) {
            return true;
        }
        Section section = getSection();
        Folio folio = getFolio();
        return (section != null && section.validateKey(key)) || (folio != null && folio.validateKey(key));
    }
}
