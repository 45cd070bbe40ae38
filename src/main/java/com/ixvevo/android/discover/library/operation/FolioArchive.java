/*
 * An operation, stored as a database row, that archives a folio. Running it stores the row, tells
 * the download and playback managers about the folio, resets the folio, and, in the Adobe content
 * viewer when no user is signed in, removes the folio from the library. A row read from the
 * database holds only the folio's id, so _getFolio loads the full folio on first use. When the
 * operation completes, the row is deleted unless the run ended FAILED with a failure that is not
 * terminal. _unpersisted makes that deletion one-way, so any later persist call is skipped, and
 * _persistenceLock serializes the DAO writes.
 */
package com.ixvevo.android.discover.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.exceptions.OperationException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.persistence.Persistable;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable {

    private static Dao<FolioArchive, String> _dao = null;

    /**
     * The DAO is created on first call from the static _persistenceManager and then reused, so
     * static injection must already have run.
     */
    public static Dao<FolioArchive, String> getDao() throws SQLException {
        if (null == _dao) {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }

        return _dao;
    }

    /**
     * As an ORMLite foreign field, only the folio's id is stored in this row, so a FolioArchive
     * read back from the database starts with a folio that holds little more than its id.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    /**
     * Stays false until setFolio runs or _getFolio has loaded the full folio from the database.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    FileUtils _fileUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    DownloadManager _downloadManager;

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    SettingsService _settingsService;

    private final Object _persistenceLock = new Object();
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    protected FolioArchive() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // An archive that is in the PAUSED state when setup finishes is resumed right away.
        if (getState().equals(OperationState.PAUSED)) {
            resume();
        }
    }

    public void setFolio(Folio folio) {
        _folio = folio;
        // Marking the folio as loaded stops _getFolio from replacing this object with a database
        // copy.
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    public void persist() throws SQLException {
        // Once unpersist has run, this check turns persist into a no-op, so a deleted row is not
        // written again.
        if(!_unpersisted.get()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
            synchronized (_persistenceLock) {
                // createOrUpdate inserts the row or updates the row that has the same id.
                getDao().createOrUpdate(this);
            }
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet makes the delete happen at most once, even across threads, and also blocks any
        // later persist.
        if(!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getDao().delete(this);
            }
        }
    }

    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            // The flag is set before the query runs, so if the query throws, the folio is not
            // loaded again and _folio stays the id-only object.
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    // The stored id is read from the id-only object, and setFolio replaces it with
                    // the full folio and sets it as the owner.
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }


    @Override
    protected void doWork() throws Throwable {

        // The log call inside persist calls _getFolio, so the full folio is loaded before the
        // steps below read _folio directly.
        persist();

        _downloadManager.informOfArchive(_folio);

        _mediaPlaybackManager.informOfArchive(_folio);
        _folio.reset(_key);

        // In the Adobe content viewer, remove the folio from the library when not signed in.
        if ( _settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated() ) {
            // The folio is wrapped in a list because removeFolios takes a list.
            List<Folio> folios = new ArrayList<Folio>();
            folios.add(_folio);
            _libraryModel.removeFolios(_key, folios);
            // The library's folio list is saved after the folio's own row is deleted.
            _folio.unpersist();
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean success) throws OperationException {
        super.triggerCompletion(success);
        // This runs after the base completion handling, so getState shows the state that handling
        // produced. The row is deleted on success, on any state other than FAILED, or when the
        // failure is terminal. For example, FAILED with a non-terminal failure keeps the row.
        if (success || OperationState.FAILED != getState() || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                // A failed delete is only logged, so completion still finishes.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", FolioArchive.this);
            }
        }
    }
}
