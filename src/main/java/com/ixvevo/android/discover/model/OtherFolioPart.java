package com.ixvevo.android.discover.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Stored row of a folio part that is not an article; it has only the common part columns.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {
    @Inject static PersistenceManager _persistenceManager;
    static Dao<OtherFolioPart,String> _dao = null;

    /**
     * Creates the DAO on the first call and reuses it afterward. _persistenceManager must already
     * be injected, or the first call fails.
     */
    public static Dao<OtherFolioPart,String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }

        return _dao;
    }

    OtherFolioPart() {}

    OtherFolioPart(ArticleDescriptor descriptor, Folio folio) {
        super(descriptor, folio);
    }

    @Override
    public void postConstruct() {
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Moves the part's root, e.g. to the backup copy kept while an update replaces the part.
     */
    public void setRoot(ModificationKey key, File root) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            _root = root;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public String toString() {
        return "[OtherFolioPart " + getId() + "]";
    }
}
