/*
 * Base class for library content items that keeps each item's persisted state (storage id,
 * versions, install flag, temp file, root folder, volume) behind one read/write lock and tracks
 * the operations registered against it. At most one state-changing operation is current at a time,
 * and only that operation receives the ModificationKey that the mutating methods demand. Mutators
 * snapshot the derived canDownload/canArchive/canUpdate flags, apply the change, and after
 * releasing the write lock dispatch a PropertyChange list on the changed signal. Any change clears
 * _persisted, and persist then writes the row through the subclass's ORMLite DAO. Members must be
 * injected and postConstruct called before any mutator dispatches, because the signal is created
 * there.
 */
package com.ixvevo.android.discover.model;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.persistence.ModelObjectCache;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.persistence.PostConstruct;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.signal.collection.SignalingHashMap;
import com.ixvevo.android.discover.signal.collection.SignalingMap;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.ModificationKey;
import com.ixvevo.android.discover.utils.StorageLocation;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * T is the concrete subclass type, since getTyped casts this to T for the DAO and the cache.
 */
public abstract class ContentImpl<T> implements Content<T>, PostConstruct {

    /**
     * Passing this selects the public constructor, which gives a brand-new item a fresh random id;
     * the key's value itself is never read.
     */
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey(); //Used to differentiate ORMLite constructor

    protected static class NewInstanceKey { }

    /***
     * If you have a reference to the ModificationKey, you can modify
     * the content, including updating it's internal state while processing
     * [download/unzip/update] operations.
     *
     * To acquire a reference, register an operation that can change state, like
     * downloading, updating or unzipping.  The key will be provided to that operation
     * for it's use throughout it's own life-cycle.
     *
     * Protect this key!  It may provide the ability to delete unintended items
     * or content.
     */
    protected ModificationKey modificationKey = new ModificationKey();

    /**
     * Getters and persist take the read lock, and mutators take the write lock. Because the lock
     * is reentrant, a thread holding the write lock may still take the read lock, which
     * registerOperation and getRoot rely on when they call getters.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Holds every registered operation, state-changing or not, keyed by operation id;
     * operationComplete removes entries by the same id.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<>();

    /**
     * Primary key of the row, and also the folder name under the storage location and the temp
     * file prefix.
     */
    @DatabaseField(columnName = "localStorageId", id = true)
    protected String _localStorageId;

    /**
     * -1 means no server version; markForDeletion resets it to -1, and canUpdate is false while it
     * is -1.
     */
    @DatabaseField(columnName = "currentServerVersion")
    protected int _currentServerVersion = -1;

    /**
     * -1 means nothing installed; canDownload requires -1 and canUpdate requires a value above -1.
     */
    @DatabaseField(columnName = "installedVersion")
    protected int _installedVersion = -1;

    @DatabaseField(columnName = "isInstalled")
    protected boolean _isInstalled = false;

    @DatabaseField(columnName = "shouldPersist")
    protected boolean _shouldPersist = true;

    /**
     * False only for rows loaded from the database, where the foreign operation field below holds
     * an id-only stub until _getCurrentStateChangingOperation resolves it.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    @DatabaseField(columnName = "currentStateChangingOperation", foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    /**
     * Created lazily by getTempFile and stored as a serialized File.
     */
    @DatabaseField(columnName = "tempFile", dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    /**
     * Cached here only when the item has a volume id; see getRoot.
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @DatabaseField(columnName = "volumeId")
    protected String _volumeId;

    /**
     * Null until postConstruct runs.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /**
     * True means the stored row matches memory, so persist skips the write; every state change
     * sets it back to false.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Set once unpersist deletes the row; persist then never writes again.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @Inject PersistenceManager _persistenceManager;
    @Inject SignalFactory _signalFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;
    @Inject StorageUtils _storageUtils;

    /**
     * Not a database column, so instances loaded by ORMLite start with it false as well and still
     * need postConstruct.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Constructor for new items; the key argument only distinguishes this overload from the
     * ORMLite one.
     */
    public ContentImpl(NewInstanceKey key) {
        super();

        _localStorageId = UUID.randomUUID().toString();

        //There is no need to try to load these at construct time, as they do not yet exist
        _haveLoadedCurrentStateChangingOperation.set(true);

        // A new item has no row yet, so the first persist call writes it.
        _persisted.set(false);
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        // Needs _signalFactory, so this must run after member injection; FolioFactory injects
        // first and then calls this.
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Registers this object in the DAO's object cache under its storage id; a failure is logged
     * and not rethrown.
     */
    protected void addToCache(Class<T> type) {
        try {
            ModelObjectCache cache = (ModelObjectCache)getInternalDao().getObjectCache();
            cache.silentPut(type, _localStorageId, getTyped());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    /***
     * Used by ORMLite for instances loaded from the database, which are therefore
     * marked as already persisted.
     */
    ContentImpl() {
        super();
        // Values just came from the row, so persist writes nothing until a change clears this
        // flag.
        _persisted.set(true);
    }

    /***
     * Provides the currently running or pending operations associated with this operation
     *
     * @return a map, keyed by operation id, of those operations
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            // Returns the live map itself, not a copy; the lock only covers reading the reference.
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    /***
     * This object only allows a single "state changing" (updating) operation
     * of any type at a time.
     *
     * @return the current state changing operation, or null
     */
    public Operation<?> getCurrentStateChangingOperation() {
        // Reading through this path also resolves a stub loaded from the database on first use.
        return _getCurrentStateChangingOperation();
    }


    /***
     * Utility method for validating state when ORMLite may have destroyed additional state pre-load.
     */
    protected Operation<?> _getCurrentStateChangingOperation() {
        // Synchronizing here with getAndSet makes concurrent first callers resolve the stub
        // exactly once. A failed lookup is retried on the next call.
        synchronized (_haveLoadedCurrentStateChangingOperation) {
            if(!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
                // No stub means no operation was stored, so there is nothing to look up.
                if(_currentStateChangingOperation != null) {
                    try {
                        // Replaces the id-only stub with the full operation; if the lookup returns
                        // null the item ends up with no current operation.
                        _currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
                        if(_currentStateChangingOperation != null) {
                            // Re-links the loaded operation to this owner and lists it, so
                            // operationComplete can later find and clear it.
                            _currentStateChangingOperation.setOwner(this);
                            _currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
                        }
                    } catch (SQLException e) {
                        _haveLoadedCurrentStateChangingOperation.set(false);
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
                    }
                }
            }
        }

        // The read lock is taken after the synchronized block; a caller already holding the write
        // lock, as registerOperation does, can still take it.
        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }
    }

    /***
     * If the Operation represents a state changing operation,
     * all further attempts to register State Changing operations will cause failure until that
     * operation completes.
     *
     * Add the newly provided operation to the list of current operations.
     *
     * Additionally, if the operation is a state changing operation, mark a state changing
     * operation as current, dispatch a change notification, and provide the ModificationKey
     * to the operation.
     */
    @Override
    public void registerOperation(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> oldValues = null;
        try {
            // Snapshot of canDownload/canArchive/canUpdate before the change, compared afterwards
            // in the finally block.
            oldValues = getCalculatedPropertyValues();
            if(operation.isStateChanging()) {
                Operation<?> currentOperation = _getCurrentStateChangingOperation();
                // Rejects only a different operation: for example, a current operation with id "a"
                // and a new one with id "b" throws, and changes stays null so nothing is
                // dispatched. If the current operation's id is null, the check passes and the new
                // one replaces it.
                if(currentOperation != null && !currentOperation.equals(operation)
                        && currentOperation.getId() != null && !currentOperation.getId().equals(operation.getId())) {
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                } else if(_getCurrentStateChangingOperation() != operation) {
                    _currentStateChangingOperation = operation;
                    _persisted.set(false);
                    changes = PropertyChange.createList(this,
                            "currentStateChangingOperation",
                            null,
                            _getCurrentStateChangingOperation());
                }
                // Every registered state-changing operation receives the current key, which is
                // what lets it call the key-guarded setters.
                operation.provideKey(modificationKey);
                if(changes != null) {
                    // Runs on the executor; that persist takes the read lock, so it waits until
                    // this method releases the write lock.
                    backgroundPersist();
                }
            }

            // Every operation is listed, state-changing or not.
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
            if(changes != null) {
                // Example: nothing installed and no operation, so canDownload was true;
                // registering a download makes it false, and the list holds
                // currentStateChangingOperation null→op plus canDownload true→false. The dispatch
                // happens after unlocking.
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }
    }

    private void backgroundPersist() {
        // Wraps persist in a FutureTask with a null result, so a SQLException is only logged and
        // never reaches the caller.
        FutureTask futureTask = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        }, null);

        _executor.execute(futureTask);
    }

    /***
     * Nullify the current operation if it is the source of this call.
     *
     * Dispatch a change notification if the operation is a state changing operation.
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> changes = null;
        _writeLock.lock();
        Queue<Object> oldValues = null;
        try {
            oldValues = getCalculatedPropertyValues();
            // Removal by id happens for every completed operation, including ones that are not
            // state-changing.
            _currentOperations.remove(operation.getId());
            // Compared by reference, so only the exact registered instance clears the current
            // slot.
            if(_getCurrentStateChangingOperation() == operation) {
                _currentStateChangingOperation = null;
                _persisted.set(false);
                // Replacing the key makes validateKey reject the key the finished operation still
                // holds.
                modificationKey = new ModificationKey();

                changes = PropertyChange.createList(this,
                        "currentStateChangingOperation",
                        operation,
                        null);
            }
        } finally {
            _writeLock.unlock();
            if(changes != null) {
                changes.addAll(getCalculatedChanges(oldValues));
                _changedSignal.dispatch(changes);
            }
        }

        try {
            // Called on the caller's thread after every completion; when nothing changed,
            // _persisted is still true and persist writes nothing.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }

    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public void markForDeletion(ModificationKey key) {
        // The key is checked before locking; a wrong key throws and changes nothing.
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        // Old value read after taking the write lock so it matches what the assignment replaces.
        int oldCurrentServerVersion = _currentServerVersion;
        Queue<Object> oldValues = null;
        try {
            oldValues = getCalculatedPropertyValues();
            this._currentServerVersion = -1;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
            // Always dispatched, even when the version was already -1 and old equals new.
            List<PropertyChange<T>> changes = PropertyChange.createList(this,
                    "currentServerVersion",
                    oldCurrentServerVersion,
                    _currentServerVersion);
            changes.addAll(getCalculatedChanges(oldValues));
            _changedSignal.dispatch(changes);
        }
    }

    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return _installedVersion;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean shouldPersist() {
        _readLock.lock();
        try {
            return _shouldPersist;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean canDownload() {
        // Evaluated before taking the read lock, because it may resolve the stored operation stub.
        boolean isAllowed = isNewStateChangingOperationAllowed();
        boolean canDownload = false;

        _readLock.lock();
        try {
            // Example: not installed, installed version -1 and no current operation give true; any
            // installed version, such as 2, gives false.
            if (isAllowed && (!_isInstalled && _installedVersion == -1)) {
                canDownload = true;
            }
        } finally {
            _readLock.unlock();
        }

        return canDownload;
    }

    public boolean canArchive() {
        boolean isAllowed = isNewStateChangingOperationAllowed();
        boolean canArchive = false;

        _readLock.lock();
        try {
            // Needs only the install flag and a free operation slot.
            if(isAllowed && _isInstalled) {
                canArchive = true;
            }
        } finally {
            _readLock.unlock();
        }

        return canArchive;
    }

    public boolean canUpdate() {
        boolean isAllowed = isNewStateChangingOperationAllowed();
        boolean canUpdate = false;

        _readLock.lock();
        try {
            // Example: installed 3 and server 4 give true; installed 3 and server 3, or server -1,
            // give false.
            if(isAllowed
                    &&  _installedVersion > -1
                    && _currentServerVersion != -1
                    && _installedVersion != _currentServerVersion) {
                canUpdate = true;
            }
        } finally {
            _readLock.unlock();
        }

        return canUpdate;
    }

    public void setInstalledVersion(ModificationKey key, int version) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<T>> changes = new ArrayList<>();

        _writeLock.lock();
        try {
            // Same value records no change, leaves _persisted alone and dispatches nothing.
            if(_installedVersion != version) {
                Queue<Object> oldValues = getCalculatedPropertyValues();
                changes.add(new PropertyChange<T>(this, "installedVersion", _installedVersion, version));
                this._installedVersion = version;
                _persisted.set(false);
                // Derived changes are computed while still holding the write lock; reentrancy lets
                // the can* getters take the read lock.
                changes.addAll(getCalculatedChanges(oldValues));
            }
        } finally {
            _writeLock.unlock();
            if(changes.size() > 0) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    public void setInstalled(ModificationKey key, boolean isInstalled) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // The comparison and the before-snapshot run without the lock; only the assignment is
        // guarded.
        if(this._isInstalled != isInstalled) {
            List<PropertyChange<T>> changes = new ArrayList<>();
            Queue<Object> oldValues = getCalculatedPropertyValues();
            changes.add(new PropertyChange<T>(this, "isInstalled", _isInstalled, isInstalled));
            _writeLock.lock();
            try {
                this._isInstalled = isInstalled;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
                changes.addAll(getCalculatedChanges(oldValues));
                if(changes.size() > 0) {
                    _changedSignal.dispatch(changes);
                }
            }
        }
    }

    public void setShouldPersist(ModificationKey key, boolean shouldPersist) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // Changes persistence only; no change signal is dispatched for this flag.
        if(this._shouldPersist != shouldPersist) {
            _writeLock.lock();
            try {
                this._shouldPersist = shouldPersist;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
    }

    public File getTempFile(ModificationKey key) throws IOException {
        _writeLock.lock();
        try {
            // The key is checked inside the write lock.
            if(!validateKey(key)) {
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }
            // A path whose file has been removed from disk is replaced rather than reused.
            if(_tempFile == null || !_tempFile.exists()) {
                File cacheDir = MainApplication.getAppContext().getCacheDir();
                // The storage id serves as the prefix and "temp_folio" as the suffix, in the app
                // cache directory; an IOException from creation propagates.
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", cacheDir);
                _persisted.set(false);
            }

            return _tempFile;

        } finally {
            _writeLock.unlock();
        }
    }

    /***
     * Provides the folder this content is unpacked to, on the content's own storage
     * volume or, if it has none yet, on the currently selected one.
     *
     * @return the file handle to the root directory, or null if no storage location is available.
     */
    public File getRoot() {
        File root = null;
        _writeLock.lock();
        try {
            // Once set, the cached root is returned without looking up the location again.
            if (_root == null) {
                if (_volumeId == null) {
                    // Without a volume of its own, the root is not cached
                    StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
                    if (location != null) {
                        File directory = location.getFile();
                        if (directory != null) {
                            // Root is <location directory>/<localStorageId>; it stays null when no
                            // location or directory is available.
                            root = _fileUtils.createFile(directory, getLocalStorageId());
                        }
                    }
                    // Returning inside try still runs the finally block, so the lock is released.
                    return root;
                } else {
                    StorageLocation location = _storageUtils.getLocation(_volumeId);
                    if (location != null) {
                        File directory = location.getFile();
                        if (directory != null) {
                            // Cached and flagged for persistence, so the stored row keeps this
                            // path.
                            _root = _fileUtils.createFile(directory, getLocalStorageId());
                            _persisted.set(false);
                        }
                    }
                }
            }
            root = _root;

        } finally {
            _writeLock.unlock();
        }
        return root;
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }

    public void setVolumeId(ModificationKey key, String newVolumeId) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            // Guava's Objects.equal is null-safe; setting the same id, or null over null, leaves
            // _persisted untouched.
            if (Objects.equal(newVolumeId, _volumeId) == false) {

                _volumeId = newVolumeId;
                _persisted.set(false);
            }

        } finally {
            _writeLock.unlock();
        }
    }

    public String getVolumeId() {
        _readLock.lock();
        try {
            return _volumeId;
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        // Null if postConstruct has not run yet.
        return _changedSignal;
    }

    public boolean isNewStateChangingOperationAllowed() {
        // Also triggers the lazy load of a stored operation stub.
        return _getCurrentStateChangingOperation() == null;
    }

    protected Queue<Object> getCalculatedPropertyValues() {
        // Order is canDownload, canArchive, canUpdate; getCalculatedChanges pops values in that
        // same order.
        Queue<Object> oldValues = new LinkedList<>();
        oldValues.add(canDownload());
        oldValues.add(canArchive());
        oldValues.add(canUpdate());
        return oldValues;
    }

    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues) {
        List<PropertyChange<T>> changes = new ArrayList<>();
        // Values are autoboxed booleans and never null, so a null peek means the queue held fewer
        // than three items. Each call consumes the queue, so a snapshot can be used only once.
        if(oldValues.peek() != null) {
            boolean oldCanDownload = (Boolean)oldValues.remove();
            if(oldCanDownload != canDownload()) {
                changes.add(new PropertyChange<T>(this, "canDownload", oldCanDownload, canDownload()));
            }
        } else {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        if(oldValues.peek() != null) {
            boolean oldCanArchive = (Boolean)oldValues.remove();
            if(oldCanArchive != canArchive()) {
                changes.add(new PropertyChange<T>(this, "canArchive", oldCanArchive, canArchive()));
            }
        } else {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        if(oldValues.peek() != null) {
            boolean oldCanUpdate = (Boolean)oldValues.remove();
            if(oldCanUpdate != canUpdate()) {
                changes.add(new PropertyChange<T>(this, "canUpdate", oldCanUpdate, canUpdate()));
            }
        } else {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        return changes;
    }

    protected boolean safeAssign(Boolean shouldSkip) {
        // Null maps to false.
        return shouldSkip != null ? shouldSkip : false;
    }

    protected int safeAssign(Integer version) {
        // Null maps to -1, the same sentinel used for the version fields.
        return version != null ? version : -1;
    }

    protected long safeAssign(Long size) {
        // Null maps to -1.
        return size != null ? size : -1;
    }

    /***
     * Prior to performing any operation that could _potentially_ change the state or filesystem
     * representation of this object, we should validate that those operations have a valid
     * ModificationKey.
     *
     * @return true if the ModificationKey is empowered and valid.
     */
    public boolean validateKey(ModificationKey key) {
        boolean isValid = false;
        _readLock.lock();
        try {
            // Identity comparison with the current key; a key from an earlier operation fails once
            // operationComplete has replaced it.
            isValid = (key == modificationKey);
        } finally {
            _readLock.unlock();
        }
        return isValid;
    }

    @SuppressWarnings("unchecked")
    private T getTyped() {
        // Unchecked; correct only when the subclass is itself a T.
        return (T)this;
    }

    /**
     * Supplies the subclass's DAO, keyed by the string storage id; persist, unpersist and
     * addToCache all go through it.
     */
    protected abstract Dao<T, String> getInternalDao() throws SQLException;

    public void persist() throws SQLException {

        // The read lock blocks writers during the write. The flag is set before createOrUpdate, and
        // is cleared again if the write fails.
        _readLock.lock();

        try {
            // getAndSet lets only one of several concurrent read-lock holders write. After
            // unpersist, the flag is still set but no write happens.
            if(!_persisted.getAndSet(true) && !_unpersisted.get()) {
                try {
                    // createOrUpdate inserts a new row or updates the one with this storage id.
                    getInternalDao().createOrUpdate(getTyped());
                } catch (SQLException e) {
                    _persisted.set(false);
                    throw e;
                }
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void unpersist() throws SQLException {

        _writeLock.lock();

        try {
            // Deletes at most once. Afterwards, persist never writes this content again. A failed
            // delete is retried on the next call.
            if(!_unpersisted.getAndSet(true)) {
                try {
                    getInternalDao().delete(getTyped());
                } catch (SQLException e) {
                    _unpersisted.set(false);
                    throw e;
                }
                // Marks the item as up to date; later changes clear this flag again, but
                // _unpersisted still blocks any write.
                _persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

}
