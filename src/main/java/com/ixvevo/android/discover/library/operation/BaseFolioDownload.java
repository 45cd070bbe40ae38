/*
 * Runs the download of a whole folio as a pausable operation that is stored in a database and can
 * be resumed. doWork checks the network and folio compatibility, stores the download, and queues
 * the folio's sections. It then loops: preDownload checks quota, entitlement, format version and
 * free space, and fetches the manifest and metadata on the background executor. processQueue moves
 * one section at a time from the priority queue into the active set and starts or resumes that
 * section's operation. The section's progress and done signals update this object's summed
 * progress and wake the loop through _workLock. The queue and the active set are serialized into a
 * database column and reloaded lazily, so a restored download carries on with the sections it had
 * left.
 */
package com.ixvevo.android.discover.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.distribution.EntitlementVerificationResponse;
import com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.library.operation.exceptions.FolioDownloadException;
import com.ixvevo.android.discover.library.operation.exceptions.ManifestRetrievalFailedException;
import com.ixvevo.android.discover.library.operation.exceptions.MetadataRetrievalFailedException;
import com.ixvevo.android.discover.library.operation.exceptions.NetworkUnavailableException;
import com.ixvevo.android.discover.library.operation.exceptions.OperationException;
import com.ixvevo.android.discover.library.operation.exceptions.SectionDownloadException;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Section;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.persistence.Persistable;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.persistence.PostConstruct;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.AlertUtils;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.NotificationHelper;
import com.ixvevo.android.discover.utils.PreferencesService;
import com.ixvevo.android.discover.utils.StorageLocation;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.factories.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the entity type of the subclass's DAO. persist and unpersist cast this instance to T, so a
 * concrete subclass must itself be a T.
 */
public abstract class BaseFolioDownload<T>
        extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {

    /**
     * This field is static, so it is filled by the static injection class, not per instance, and
     * it is shared by every download.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * These fields are package-visible so the inject adapter can assign them. They are null until
     * members injection has run, so every method that uses them requires injection first.
     */
    @Inject AlertUtils _alertUtils;
    @Inject BackgroundExecutor _executor;
    @Inject BitmapFactory _bitmapFactory;
    @Inject DistributionService _distributionService;
    @Inject DownloadManager _downloadManager;
    @Inject FileUtils _fileUtils;
    @Inject FolioPreviewProvider _folioPreviewProvider;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject LoggingService _loggingService;
    @Inject NetworkUtils _networkUtils;
    @Inject NotificationHelper _notificationHelper;
    @Inject OperationFactory _operationFactory;
    @Inject PersistenceUtils _persistenceUtils;
    @Inject PreferencesService _preferencesService;
    @Inject SettingsService _settingsService;
    @Inject StorageUtils _storageUtils;
    @Inject StreamFactory _streamFactory;
    @Inject TrackerService _trackerService;

    /**
     * ORMLite stores only the folio's id in this foreign column. After a restore, _folio may hold
     * only that id until _getFolio loads the full row.
     */
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    /**
     * Holds the Base64 text of the section queue and the active set. persist writes it and
     * loadSerializedPersistenceData reads it once.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /**
     * A PriorityBlockingQueue polls sections in their natural order, so Section must be
     * Comparable.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<>();
    /**
     * The capacity of one caps the number of active sections at one. processQueue adds only while
     * the size is below 1, because add on a full ArrayBlockingQueue throws IllegalStateException.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<>(1);

    /**
     * These flags make the lazy restore of the queues and of the folio run once each, and each
     * also serves as the monitor for its load. Neither flag is a database field, so both start
     * false on a restored object.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Keeps the last progress snapshot per section operation. The progress handler subtracts this
     * snapshot from the new values to find how much to add to the folio totals.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress
            = new ConcurrentHashMap<>();

    /**
     * Holds the last section failure, or the marker set by the network handler. It is stored as a
     * serialized column. checkForFailure rethrows it, resume clears it, and pause skips tracking
     * while it is set.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;
    /**
     * doWork waits on this lock between passes. The done handler, cancel and resume wake it.
     */
    private final Object _workLock = new Object();
    /**
     * Makes sure a createOrUpdate and a delete running on the executor never overlap.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once unpersist sets this flag, persist does nothing, so a queued persist cannot re-create a
     * deleted row.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Set by preDownloadExtra and cleared by resume, so the pre-download checks run again after
     * every resume.
     */
    protected boolean _preDownloadComplete = false;
    protected EntitlementVerificationResponse _er;
    private WifiManager.WifiLock _wifiLock = null;
    /**
     * The done handler and checkForFailure synchronize on this lock when they touch
     * _executionException.
     */
    private final Object _exceptionLock = new Object();

    public BaseFolioDownload() {
        // The flags mark this operation as cancelable, pausable, and determinate, meaning progress
        // carries byte totals.
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    @Override
    public void postConstruct() {
        // For a restored download whose stored state is CANCELLED, the cancellation is finished
        // off the calling thread: the folio is reset, then triggerCompletion(true) runs, and with
        // clearListeners true that also unpersists the row.
        super.postConstruct();

        if(this.getState().equals(OperationState.CANCELLED)) {
            // a cancelled download was restored, so reset the folio and complete the cancellation
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);

                    try {
                        BaseFolioDownload.this.triggerCompletion(true);
                    } catch (OperationException oe) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, oe);
                    }
                }
            });
        }
    }

    protected abstract void trackCancel();

    protected abstract void trackComplete();

    protected abstract void trackFailure(Throwable throwable);

    protected abstract void trackRecoverableError(Throwable throwable);

    protected abstract void trackStartResume();

    protected abstract void trackPaused();

    protected abstract void trackPausedByAnotherDownload();

    /**
     * Gives the DAO that persist and unpersist use to write and delete this download's row.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * processQueue calls this when a section has no state-changing operation yet. By then the
     * section has already been added to the active set.
     */
    protected abstract void downloadSection(Section section);

    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

    /**
     * Gates addSection and processQueue. In resetProgress, an installed section for which this
     * returns false is counted as fully downloaded.
     */
    protected abstract boolean shouldDownloadSection(Section section);

    /**
     * Marks the folio as loaded so _getFolio does not replace it with a database read, and makes
     * the folio this operation's owner.
     */
    public void setFolio(Folio parent) {
        _folio = parent;
        _haveLoadedFolio.set(true);

        setOwner(parent);
    }

    /**
     * Builds the progress on first use through resetProgress. Holding _progressLock stops two
     * first callers from both resetting it.
     */
    public FolioDownloadProgress getProgress() {
        synchronized (_progressLock) {
            if(super.getProgress() == null) {
                resetProgress();
            }

            return (FolioDownloadProgress) super.getProgress();
        }
    }

    @Override
    public void doWork() throws Throwable {
        try {
            // Tell the manager to monitor this download
            _downloadManager.monitor(this);

            // Doing work means terminal failure is always off
            synchronized (_isFailureTerminalLock) {
                _isFailureTerminal = false;
            }

            // The Wi-Fi lock is taken before the checks that can throw, and the finally block
            // releases it on every exit path.
            acquireWifiLock();

            _networkUtils.monitorNetworkState();
            // The handler lives only for the length of doWork: it is added here and removed in
            // finally, so a metered network pauses the download only while work is running.
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

            if (!_networkUtils.isOnline()) {
                // Like every throwable in this method, this goes through handleDownloadException
                // and is then rethrown.
                throw new NetworkUnavailableException();
            }

            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a " + _getFolio() + " that is newer (V" +
                                _getFolio().getTargetViewerVersion() +
                                ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }

            // persist the download
            persist();

            checkForInterruption(false);

            // Records the server's current version as installed before any section is fetched.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            // A volume id is chosen only once, so a resumed download writes to the same storage.
            // preDownload's free-space check reads this id.
            if (_getFolio().getVolumeId() == null) {
                _getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());

                DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio",
                        _getFolio().getVolumeId());
            } else {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'",
                        _getFolio().getVolumeId());
            }

            // startTime is used only for the total-time log after postDownload.
            long startTime = System.currentTimeMillis();

            // with nothing queued or active, queue all sections of the folio
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // The folio's sections are queued only when both collections are empty, so a
                // restored download with stored sections keeps what it had left instead of
                // queueing everything again.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            // the queue may not be empty but it may contain no work to do
            while (!_preDownloadComplete || _getSectionQueue().size() > 0 ||
                    _getActiveSections().size() > 0) {

                // This runs on every pass until pre-download succeeds. A pause inside it returns
                // quietly, and the wait below then holds until a resume.
                preDownloadIfNecessary();

                if (_preDownloadComplete) {
                    try {
                        processQueue();
                    } catch (PausedException pe) {
                        // don't re-throw
                    }
                }

                // wait until there is more work to do
                // Checked under the lock, so a done handler cannot notify between check and wait.
                synchronized(_workLock) {
                    // For example, with pre-download complete, an empty queue and one active
                    // section, the thread waits here until the done handler removes that section
                    // and notifies.
                    if (!_preDownloadComplete || !_getActiveSections().isEmpty()) {
                        _workLock.wait();
                    }
                }

                // After waking, a pause or cancel comes out through checkForInterruption, and a
                // section error recorded by the done handler comes out through checkForFailure.
                checkForInterruption();
                checkForFailure();
            }

            // Reached only when pre-download has finished and both the queue and the active set
            // are empty.
            postDownload();

            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;

            DpsLog.v(DpsLogCategory.DOWNLOAD,"%s Total Time: %sms",
                    _getFolio().getId(), totalTime);
        } catch (Throwable t) {
            // The user may see an alert first, and the original throwable is then rethrown
            // unchanged.
            handleDownloadException(t);
            throw t;
        } finally {
            releaseWifiLock();

            _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            _networkUtils.stopMonitoringNetworkState();
        }
    }

    private void preDownloadIfNecessary() throws FolioDownloadException,
            MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
        if(!_preDownloadComplete) {
            try {
                preDownload();
            } catch (PausedException pe) {
                // don't re-throw
            }
        }
    }

    /**
     * Shows an alert only for a ViewerException that has a user-facing message, and only when the
     * current activity is a LibraryActivity that allows native alerts. The activity is checked
     * again on the UI thread because it can change before the runnable runs. All errors here are
     * swallowed so they never replace the exception that doWork rethrows.
     */
    private void handleDownloadException(Throwable t) {
        if(t instanceof ViewerException) {
            final ViewerException exception = (ViewerException) t;

            if(exception.getUserFacingErrorMessage() != null) {
                try {
                    // get the activity and make sure its library activity
                    Activity activity = MainApplication.getCurrentActivity();
                    if(activity instanceof LibraryActivity &&
                            !((LibraryActivity) activity).shouldDisableNativeAlert()) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // if we could not download do a folio, create a little dialog to tell them why
                                String message = exception.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder alert = _alertUtils.createAlertBuilder();

                                    // createAlertBuilder may return null, and then no dialog is
                                    // shown.
                                    if(alert != null) {
                                        alert.setMessage(message);
                                        alert.setNegativeButton(R.string.ok_button, null);
                                        AlertDialog dialog = alert.create();

                                        if(MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            dialog.show();
                                        }
                                    }
                                } catch (Throwable ignore) {}
                            }
                        });
                    }
                } catch (Throwable ignore) {}
            }
        }
    }

    @Override
    public boolean cancel() {
        // Section operations are cancelled only when this download itself accepted the cancel.
        if (super.cancel()) {
            // cancel all active downloads
            for (Section section : _getActiveSections()) {
                Operation op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.cancel();
                }
            }

            // notify to trigger checkForInterruption()
            synchronized (_workLock) {
                // notifyAll wakes doWork out of its wait so checkForInterruption sees the
                // cancellation.
                _workLock.notifyAll();
            }

            return true;
        }

        return false;
    }

    /**
     * Suspends the folio download and its active section downloads.
     *
     * @return true if suspend was successful, false otherwise
     */
    @Override
    public boolean suspend() {
        if (super.suspend()) {
            // Each active section's state-changing operation is suspended, and sections with no
            // such operation are left alone.
            for (Section section : _getActiveSections()) {
                // suspend each download
                Operation op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.suspend();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean pause() {
        // don't track paused if the download is being paused because of an error
        if(_executionException == null) {
            trackPaused();
        }

        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections",
                    this.getId(), _getActiveSections().size());

            for (Section section : _getActiveSections()) {
                // pause each download
                Operation op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.pause();
                }
            }
            // Stores the queues with the paused state, but only once the operation has started.
            persistIfStarted();

            return true;
        }

        return false;
    }

    /**
     * Resumes the folio download, restarting its pre-download step.
     *
     * @return true if resume was successful, false otherwise
     */
    @Override
    public boolean resume() {
        // These fields are cleared before super.resume, so the next loop pass runs preDownload
        // again and checkForFailure does not rethrow the old error. They stay cleared even when
        // resume is refused.
        _preDownloadComplete = false;
        _executionException = null;

        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections",
                    this.getId(), _getActiveSections().size());

            // Progress shows QUOTA_PENDING until preDownload moves it to METADATA.
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null,
                    FolioDownloadProgress.State.QUOTA_PENDING));
            persistIfStarted();
            // Wakes a doWork thread that is waiting on _workLock.
            doMoreWork();
            return true;
        }

        return false;
    }

    public boolean addSection(Section section) {
        // Only sections of this folio that pass shouldDownloadSection are queued, and any other
        // section returns false. PriorityBlockingQueue allows duplicates, so queueing the same
        // section twice adds its size twice.
        if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
            boolean result;

            synchronized (this._getSectionQueue()) {
                result = this._getSectionQueue().add(section);
                // For example, 10 MB already requested plus a 2 MB section gives 12 MB requested.
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                persistIfStarted();
            }

            return result;
        }

        return false;
    }

    /**
     * The write is asynchronous: it runs on the background executor, so the method returns before
     * the row is stored. SQL errors are logged there rather than thrown to the caller, and nothing
     * is written after unpersist.
     */
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            // Perform the database call in the background executor instead on the calling thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD,
                        "now persisting FolioDownload w/id: %s and folio: %s",
                        BaseFolioDownload.this.getId(),
                        BaseFolioDownload.this._folio);
                    // Prepare a list of the Section collections that we need
                    // to serialize in order to persist
                    ArrayList collections = new ArrayList<>(2);
                    // The order matters: index 0 is the queue and index 1 is the active set, and
                    // loadSerializedPersistenceData reads them back in that order.
                    collections.add(0, BaseFolioDownload.this._getSectionQueue());
                    collections.add(1, BaseFolioDownload.this._getActiveSections());

                    try {
                        // Serialize our collection objects for persistence
                        BaseFolioDownload.this
                                ._serializedPersistenceData = BaseFolioDownload.this
                                ._persistenceUtils
                                .writeObjectCollectionsForPersistence(collections);
                    } catch (IOException e) {
                        // If serialization fails, the row is still written below with the previous
                        // serialized value.
                        DpsLog.e(DpsLogCategory.DOWNLOAD,
                                e,
                                "There was a problem serializing the Section collections for foliodownload [%s]",
                                BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock) {
                        try {
                            BaseFolioDownload.this
                                    .getInternalDao().createOrUpdate(
                                    (T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public void unpersist() throws SQLException {
        // getAndSet makes the delete happen at most once per instance and blocks later persists.
        if (!_unpersisted.getAndSet(true)) {
            // Perform the database call in the background executor instead on the calling thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            BaseFolioDownload.this.getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                }
            });
        }
    }

    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * On the first call, replaces the id-only foreign folio with the full row, and setFolio then
     * sets the owner. If the row is missing, queryForId returns null, _folio becomes null, and
     * doWork reports that as an IllegalStateException. On a SQL error the id-only object is
     * returned.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if(!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    @Override
    protected void cleanUp() {
        try {
            // The current queues are stored before the folio is reset.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }
        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean clearListeners) throws OperationException {
        // The row is removed unless the download failed recoverably. For example, FAILED, not
        // terminal, and clearListeners false keeps the row so the download can be resumed, while
        // CANCELLED or COMPLETED removes it.
        super.triggerCompletion(clearListeners);

        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        // remove the Operation from the database if clearListeners is set, the operation did not
        // fail, or the operation failure is terminal
        if (clearListeners || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Every access to the queue goes through these getters, so stored data is restored before
     * first use. loadSerializedPersistenceData touches the fields directly to avoid recursing.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * Restores the section queue and the active sections from the serialized persistence data,
     * once per instance.
     */
    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {
            // The flag is set before reading, so a failed read is not retried and the collections
            // keep whatever was added before the error.
            if (!_haveLoadedQueues.getAndSet(true)) {
                try {

                    // A null or empty value restores nothing and leaves both collections empty.
                    if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        byte[] data = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));

                        // Gives readPersistedObjectCollection a way to turn a section id into a
                        // Section row.
                        Queryable<Section> queryable = new Queryable<Section>() {
                            @Override
                            public Section queryForId(String sectionId) throws SQLException {
                                return Section.getDao().queryForId(sectionId);
                            }
                        };

                        // Reads the queue first and then the active set, matching the indices that
                        // persist writes.
                        _persistenceUtils.readPersistedObjectCollection(ois, _sectionQueue,
                                queryable);
                        _persistenceUtils.readPersistedObjectCollection(ois, _activeSections,
                                queryable);

                        ois.close();
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    /**
     * Prevents WiFi from going into a deep-sleep state during active downloads.
     */
    private void acquireWifiLock() {
        Context context = MainApplication.getAppContext();
        // With no app context or no WifiManager, no lock is taken and releaseWifiLock does nothing
        // unless an earlier lock is still held.
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null) {
                // WIFI_MODE_FULL keeps the radio fully active, and the lock is tagged with the
                // DOWNLOAD category name.
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        DpsLogCategory.DOWNLOAD.name());

                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock() {
        if (_wifiLock != null && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException,
            SectionDownloadException, PausedException, InterruptedException, IOException {
        // Quota, entitlement, manifest and metadata run in parallel. The versioning task starts
        // only after the entitlement has updated the folio, because it reads the folio's format
        // version and download size. Results are read in a fixed order, with checkForInterruption
        // between them so a pause or cancel stops the pass between waits.
        checkForInterruption(true);

        // Check download quota
        FutureTask<Boolean> verifyDownloadFuture = new FutureTask<>(
                new Callable<Boolean>() {

                    @Override
                    public Boolean call() throws Exception {
                        return _distributionService.verifyDownloadAllowed();
                    }
                });

        FutureTask<EntitlementVerificationResponse> erFuture = new FutureTask<>(
                new Callable<EntitlementVerificationResponse>() {
                    @Override
                    public EntitlementVerificationResponse call() throws Exception {
                        return _distributionService.verifyEntitlement(_getFolio());
                    }
                });

        FutureTask<FolioDownloadException> versioningFuture = new FutureTask<>(
                new Callable<FolioDownloadException>() {
                    @Override
                    public FolioDownloadException call() throws Exception {

                        if (_folio.getFormatVersion().compareTo(
                                MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                            return new FolioDownloadException(
                                    ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                                    "Attempting to download a " + _folio + "which format version (" +
                                            _folio.getFormatVersion() + ") is smaller than the " +
                                            "min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                        }

                        StorageLocation publicLocation = _storageUtils.getLocation(_folio
                                .getVolumeId());

                        // A missing or unwritable storage location fails with SD_FILESYSTEM_ERROR
                        // before any space check.
                        if (publicLocation != null && publicLocation.canWrite()) {
                            StatFs statFs = _fileUtils.createStatFs(_getFolio().getRoot().getParent());

                            long availableBlocks;
                            long blockSizeBytes;

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                // Before JELLY_BEAN_MR2 only the int getters exist, so their
                                // values are widened to long.
                                availableBlocks = Long.valueOf(statFs.getAvailableBlocks());
                                blockSizeBytes = Long.valueOf(statFs.getBlockSize());
                            } else {
                                availableBlocks = statFs.getAvailableBlocksLong();
                                blockSizeBytes = statFs.getBlockSizeLong();
                            }

                            // For example, 1000 free blocks of 4096 bytes gives 4,096,000 bytes,
                            // so a folio of 5,000,000 bytes fails with
                            // NOT_ENOUGH_SPACE_TO_DOWNLOAD.
                            if (blockSizeBytes * availableBlocks < _getFolio().getDownloadSize()) {
                                return new FolioDownloadException(
                                        ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                                        "There is not enough space to download " + _getFolio());
                            }
                        } else {
                            return new FolioDownloadException(
                                    ViewerExceptionCode.SD_FILESYSTEM_ERROR,
                                    "External storage is not present! Cannot download content.");
                        }

                        // null means every check passed. A failure is returned rather than thrown
                        // so it does not arrive wrapped in an ExecutionException and can be
                        // rethrown as it is.
                        return null;
                    }
                });

        FutureTask<FolioDescriptor> manifestFuture = getManifestFuture();
        FutureTask<FolioDescriptor> metadataFuture = getMetadataFuture();
        FolioDownloadException versioningException;

        _executor.execute(erFuture);
        _executor.execute(verifyDownloadFuture);
        _executor.execute(manifestFuture);
        _executor.execute(metadataFuture);

        try {
            // A false result from the quota task fails the download with
            // DOWNLOAD_VERIFICATION_FAILED before any other result is read.
            if (!verifyDownloadFuture.get()) {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                        "It appears that this publisher account has run out of downloads.");
            }

            checkForInterruption(true);

            _er = erFuture.get();

            checkForInterruption(true);

            if (_er == null) {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                        "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            }

            // The entitlement's descriptor is applied before the versioning task runs, so that
            // task sees the updated folio.
            _getFolio().updateWith(_key, _er.folioDescriptor);

            _executor.execute(versioningFuture);

            checkForInterruption(true);
            versioningException = versioningFuture.get();

            if (versioningException != null) {
                throw versioningException;
            }

            checkForInterruption(true);

            long requestedBytes = 0;
            for (Section section : _getSectionQueue()) {
                requestedBytes += section.getDownloadSize();
            }

            // Requested bytes are seeded from the sizes in the queue only when no earlier value is
            // set. For example, queued sections of 3 MB and 4 MB give 7 MB. A null argument leaves
            // a field unchanged.
            updateProgress(getProgress().cloneForUpdate(
                    _getFolio().getDownloadSize(),
                    getProgress().getTotalRequestedBytes() <= 0 ? requestedBytes : null,
                    null,
                    null,
                    null,
                    FolioDownloadProgress.State.METADATA));

            trackStartResume();

            final FolioDescriptor manifestResponse = manifestFuture.get();

            // bail if Manifest retrieval failed
            checkForInterruption(true);
            if (manifestResponse != null) {
                _getFolio().updateWith(_key, manifestResponse);
            } else {
                ManifestRetrievalFailedException ex =
                        new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(ex);
                throw ex;
            }

            checkForInterruption(true);

            final FolioDescriptor metadataResponse = metadataFuture.get();

            // bail if Metadata retrieval failed
            checkForInterruption(true);
            if (metadataResponse != null) {
                _getFolio().updateWith(_key, metadataResponse);
            } else {
                MetadataRetrievalFailedException ex =
                        new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(ex);
                throw ex;
            }
        } catch (ExecutionException e) {
            // Only these three causes are tracked and rethrown. Any other cause is only logged,
            // and execution falls through to persisting the folio and preDownloadExtra.
            Throwable cause = e.getCause();

            if (cause instanceof IllegalArgumentException) {
                trackFailure(cause);
                throw (IllegalArgumentException) cause;
            }

            if (cause instanceof ManifestRetrievalFailedException) {
                trackFailure(cause);
                throw (ManifestRetrievalFailedException) cause;
            }

            if (cause instanceof MetadataRetrievalFailedException) {
                trackFailure(cause);
                throw (MetadataRetrievalFailedException) cause;
            }

            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
        }

        checkForInterruption(true);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // persist the updated folio in the background
                try {
                    // The folio is stored off this thread, so its result does not hold up the
                    // pre-download pass.
                    _getFolio().persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            }
        });

        preDownloadExtra();
    }

    /**
     * Subclasses may override this. An override that never sets _preDownloadComplete keeps doWork
     * in the pre-download pass, waiting on _workLock.
     */
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * These only build the tasks, and preDownload submits them to the executor.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        return new FutureTask<>(
            new Callable<FolioDescriptor>() {
                @Override
                public FolioDescriptor call() throws Exception {
                    return _distributionService.retrieveManifest(_folio);
                }
            });
    }

    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return new FutureTask<>(
            new Callable<FolioDescriptor>() {
                @Override
                public FolioDescriptor call() throws Exception {
                    return _distributionService.retrieveMetadata(_folio);
                }
            });
    }

    protected void postDownload() throws FolioDownloadException {
        updateProgressState(FolioDownloadProgress.State.NONCE);
        // Sends the completion nonce from the entitlement response. Only after the server accepts
        // it is the folio marked installed and viewable.
        if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce)) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
                    "Failed to send download complete");
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        trackComplete();

        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }

    private void processQueue() throws InterruptedException {
        checkForInterruption(true);

        // Sections restored as active are handled first. One with no operation starts fresh, one
        // with an inactive operation is watched and resumed, and one with an active operation is
        // only watched.
        synchronized (this) {
            // if there are active sections remaining on this FolioDownload, kick them off now.
            if (!_getActiveSections().isEmpty()) {
                for (Section section : _getActiveSections()) {
                    Operation op = section.getCurrentStateChangingOperation();

                    if (op == null) {
                        downloadSection(section);
                    } else if (!op.isActive()) {
                        watchOperation(section);
                        op.resume();
                    } else {
                        watchOperation(section);
                    }
                }
            }

            // Fills the single active slot from the queue. When the queue runs dry the method
            // returns here, skipping the persist below, so the queues are stored only once a
            // section takes the slot.
            while (_getActiveSections().size() < 1) {

                Section section;
                synchronized (_getSectionQueue()) {
                    section = _getSectionQueue().poll();
                }

                // if there are no more sections, stop here
                if (section == null) {
                    return;
                }

                // A section rejected here has already been polled, so it is dropped and not queued
                // again.
                if (shouldDownloadSection(section)) {
                    _getActiveSections().add(section);
                    Operation op = section.getCurrentStateChangingOperation();

                    if (op != null) {
                        watchOperation(section);
                        op.resume();
                    } else {
                        downloadSection(section);
                    }
                }
            }
        }

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE,
                    e,
                    "There was a problem persisting the queue changes for foliodownload [%s]",
                    this);
        }
    }

    protected void watchOperation(Section section) {
        Operation op = section.getCurrentStateChangingOperation();

        // Only a BaseSectionDownload gets the progress and done handlers, and other operation
        // types are not watched.
        if (op instanceof BaseSectionDownload) {
            BaseSectionDownload sectionDownload = (BaseSectionDownload) op;

            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    private void doMoreWork() {
        synchronized(_workLock) {
            // notify wakes a single waiter, which is the doWork loop.
            _workLock.notify();
        }
    }

    private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {

        @Override
        public void onDispatch(NetworkInfo data) {
            // Pauses the download when mobile downloads are off and the network is metered. The
            // IOException set first makes pause skip trackPaused, and checkForFailure rethrows it
            // if the loop wakes before a resume clears it.
            if(!_preferencesService.getBoolean(R.string.settings_mobile_downloads_key, false) &&
                    _networkUtils.isNetworkMetered()) {

                // pause this download when the network becomes metered and mobile downloads are
                // not allowed
                _executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
                BaseFolioDownload.this.pause();
            }
        }
    };

    /**
     * Copies the total and the three byte counts from the given progress, and leaves the requested
     * bytes and the state unchanged.
     */
    private void updateDownloadProgress(DownloadProgress progress) {
        synchronized (_progressLock) {
            // update the progress
            updateProgress(getProgress().cloneForUpdate(progress.getTotalBytes(), null,
                    progress.getBytesDownloaded(), progress.getBytesExtracted(),
                    progress.getBytesValidated(), null));
        }
    }

    protected void updateProgressState(FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
        }
    }

    protected void updateRequestedBytesProgress(long requestedBytes) {
        synchronized (_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
        }
    }

    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler
            = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> progressOperation) {
            BaseSectionDownload.Progress existingProgress = _operationProgress.get(progressOperation);

            // check if this is the first update since this folio download was enqueued
            long oldDownloadBytesTransferred =
                    (existingProgress == null ? 0 : existingProgress.getBytesDownloaded());

            // check if this is the first extraction since this folio download was enqueued
            long oldUnzippedBytesExtracted =
                    (existingProgress == null ? 0 : existingProgress.getBytesExtracted());

            // check if this is the first validation since this folio download was enqueued
            long oldBytesValidated =
                    (existingProgress == null ? 0 : existingProgress.getBytesValidated());

            // calculate the number of new downloaded bytes since the last progress update from this
            // section download
            long newDownloadBytesTransferred = progressOperation.getProgress().getBytesDownloaded()
                    - oldDownloadBytesTransferred;

            // calculate the number of new extracted bytes since the last progress update from this
            // section download
            long newUnzippedBytesExtracted = progressOperation.getProgress().getBytesExtracted()
                    - oldUnzippedBytesExtracted;

            // calculate the number of new validated bytes since the last progress update from this
            // section download
            long newBytesValidated = progressOperation.getProgress().getBytesValidated()
                    - oldBytesValidated;

            // compute the updated folio download progress
            FolioDownloadProgress updatedProgress = BaseFolioDownload.this.getProgress()
                    .cloneForUpdate(
                            null,
                            null,
                            BaseFolioDownload.this.getProgress().getBytesDownloaded() + newDownloadBytesTransferred,
                            BaseFolioDownload.this.getProgress().getBytesExtracted() + newUnzippedBytesExtracted,
                            BaseFolioDownload.this.getProgress().getBytesValidated() + newBytesValidated,
                            null);

            // track the progress
            _operationProgress.put(progressOperation, progressOperation.getProgress().clone());

            // Totals are applied only while this download is ACTIVE, but the snapshot above is
            // stored either way.
            if (OperationState.ACTIVE.equals(BaseFolioDownload.this.getState())) {
                updateDownloadProgress(updatedProgress);
            }
        }
    };

    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler
            = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {

        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> op) {
            synchronized (_exceptionLock) {
                // The error is recorded under the lock that checkForFailure uses.
                if (op.getThrowable() != null) {
                    _executionException = op.getThrowable();
                }
            }

            // Both handlers are detached so a finished operation no longer updates this download.
            op.getWorkDoneSignal().remove(_doneHandler);
            op.getProgressSignal().remove(_progressHandler);

            // specially handle the case where a downloadsection fails.  If the sectiondownload fails
            // in such a way that retrying the download would fail, we need to ensure that we don't
            // leave the section in the active queue for the foliodownload when persisting.    If however
            // we are only going for a soft-failure (such as network disconnected), then we need to
            // leave the section in the active queue.
            if(op.isFailureTerminal() || _executionException == null) {

                // remove the section from the active sections queue
                _getActiveSections().remove(((BaseSectionDownload) op).getSection());
                _operationProgress.remove(op);

                // re-add the section to the queue so we retry it
                if (_executionException != null) {
                    _getSectionQueue().add((Section) op.getOwner());
                }
            }

            onSectionDownloadDone(op);
            // Wakes the loop so it can start the next section or handle the failure.
            doMoreWork();
        }
    };

    // check for failure (pause the download and throw the exception)
    private void checkForFailure() throws Throwable {
        // A FAILED state while the loop still runs is reported as an IllegalStateException.
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized (_exceptionLock) {
            if (_executionException != null) {
                // pause skips trackPaused here because an exception is set, and the recorded error
                // is then tracked and rethrown into doWork's catch.
                pause();

                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * Rebuilds progress as the current bytes of active section operations plus the full size of
     * installed sections that this download leaves as they are. For example, installed 2 MB and
     * 3 MB plus an active section at 1 MB gives 6 MB. It also seeds the snapshots so later deltas
     * start from these values.
     */
    private void resetProgress() {
        FolioDownloadProgress newProgress =
                new FolioDownloadProgress(_getFolio().getDownloadSize());

        long downloadedBytes = 0;

        // add downloaded size from active sections
        for (Section section : _getActiveSections()) {
            // The section is linked to the folio before its operation's progress is read.
            section.associateFolio(_getFolio());

            if (section.getCurrentStateChangingOperation()
                    instanceof BaseSectionDownload) {
                BaseSectionDownload op =
                        (BaseSectionDownload) section.getCurrentStateChangingOperation();

                BaseSectionDownload.Progress opProgress = op.getProgress();
                downloadedBytes += opProgress.getBytesDownloaded();
                // Seeding the snapshot makes the progress handler count only bytes added after
                // this reset.
                _operationProgress.put(op, opProgress);
            }
        }

        // add downloaded size from completed section; a section to be updated reports its own bytes
        for (final Section section : _getFolio().getSections().values()) {
            if (section.isInstalled() && !shouldDownloadSection(section)) {
                downloadedBytes += section.getDownloadSize();
            }
        }

        newProgress.setBytesDownloaded(downloadedBytes);

        setProgress(newProgress);
    }

    protected void persistIfStarted() {
        // Nothing is written until the operation has started, so pausing or adding sections
        // beforehand creates no row.
        if(_started.get()) {
            try {
                this.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    public String getFolioName() {
        // Joins the title, product id and issue id with ": ".
        return getFolio().getMagazineTitle() + ": " + getFolio().getProductId() + ": " + getFolio().getIssueId();
    }
}
