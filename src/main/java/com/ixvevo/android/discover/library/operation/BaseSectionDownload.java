package com.ixvevo.android.discover.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.operation.exceptions.OperationException;
import com.ixvevo.android.discover.library.operation.exceptions.SectionDownloadException;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.model.OtherFolioPart;
import com.ixvevo.android.discover.model.Section;
import com.ixvevo.android.discover.model.vo.DownloadPriority;
import com.ixvevo.android.discover.persistence.Persistable;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.persistence.PostConstruct;
import com.ixvevo.android.discover.signal.Signal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section, several at a time, and marks the section installed once
 * every part is. The queued and active parts are stored in the row, so a restored download goes
 * on where it stopped. persist() casts this to T, so a subclass must itself be a T.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress>
        implements Persistable, PostConstruct {

    @Inject static PersistenceManager _persistenceManager;

    @Inject OperationFactory _operationFactory;
    @Inject PersistenceUtils _persistenceUtils;

    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    /**
     * The most part downloads that run at once.
     */
    int NUM_SIMULTANEOUS_PART_DOWNLOADS = 3;

    /**
     * Heads the queue whatever its priority. The queue must be refilled after this changes.
     */
    Article _prioritizedArticle = null;

    /**
     * The prioritized article first, then the high priority parts (HIGH download priority, parts
     * that are not articles, the first article), then by article index. SectionDownload relies on
     * the head being a high priority part whenever one is queued.
     */
    final PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>(11,
            new Comparator<FolioPart<?>>() {
                @Override
                public int compare(FolioPart<?> lhs, FolioPart<?> rhs) {
                    int result = rankOf(lhs) - rankOf(rhs);
                    return result != 0 ? result : indexOf(lhs) - indexOf(rhs);
                }
            });

    /**
     * Parts whose download runs now. The set is also the monitor for iterating it.
     */
    final Collection<FolioPart<?>> _activeDownloads = Collections.synchronizedSet(new LinkedHashSet<FolioPart<?>>());

    /**
     * Failures of this run's part downloads. Once one is recorded no new part is started.
     */
    private final List<Throwable> _throwables = new ArrayList<Throwable>();

    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    /**
     * Wait/notify monitor for the doWork loop, woken when a part download is removed and on
     * pause, resume, cancel and suspend.
     */
    private final Object _workLock = new Object();
    private final Object _persistenceLock = new Object();
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    protected BaseSectionDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Runs after the queue and progress are built and before any part starts.
     */
    protected void preDownloadSection() {
    }

    /**
     * Called after each part download that installed its part.
     */
    protected void notifyOthersPartDone() {
    }

    /**
     * Marks the section as loaded and makes it the owner of this operation.
     */
    public void setSection(Section section) {
        _section = section;
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    public Section getSection() {
        return _getSection();
    }

    /**
     * A restored row holds only the section id, so the full section is loaded once by that id.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true)) {
                try {
                    setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }

        return _section;
    }

    /**
     * Built from the section on first request, e.g. for a restored download that has not run yet.
     */
    @Override
    public Progress getProgress() {
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                setProgress(new Progress(_getSection(), _getSection().getDownloadSize()));
            }

            return super.getProgress();
        }
    }

    /**
     * Queues every part of the section that is neither installed, active nor queued, and starts the
     * progress from the bytes already done.
     */
    protected void createQueuesAndProgress() {
        Section section = _getSection();
        synchronized (_activeDownloads) {
            synchronized (_getDownloadQueue()) {
                for (FolioPart<?> part : section.getPartsMap().values()) {
                    if (!part.isInstalled() && !_activeDownloads.contains(part) && !_downloadQueue.contains(part)) {
                        _downloadQueue.add(part);
                    }
                }
            }
        }

        updateProgress(new Progress(section, section.getDownloadSize()));
    }

    @Override
    protected void doWork() throws Throwable {
        createQueuesAndProgress();
        preDownloadSection();

        while (true) {
            checkForInterruption();

            synchronized (_workLock) {
                startPartDownloads();

                if (_activeDownloads.isEmpty() && (!_throwables.isEmpty() || _getDownloadQueue().isEmpty())) {
                    break;
                }
                _workLock.wait();
            }
        }

        if (!_throwables.isEmpty()) {
            throw new SectionDownloadException("Failed to download " + _throwables.size() + " part(s) of " + _getSection(),
                    new ArrayList<Throwable>(_throwables));
        }

        _getSection().setInstalled(_key, true);
    }

    /**
     * Fills the active set from the queue, then starts a download for each active part without
     * one and resumes the paused ones. Called holding _workLock.
     */
    private void startPartDownloads() {
        synchronized (_activeDownloads) {
            while (_throwables.isEmpty() && _activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS) {
                FolioPart<?> part = _getDownloadQueue().poll();
                if (part == null) {
                    break;
                }
                if (!part.isInstalled()) {
                    _activeDownloads.add(part);
                }
            }

            for (FolioPart<?> part : _activeDownloads) {
                Operation<?> op = part.getCurrentStateChangingOperation();
                if (op == null) {
                    PartDownload partDownload = _operationFactory.createPartDownload(part);
                    watchPartDownload(partDownload);
                    try {
                        partDownload.start(_executor);
                    } catch (DoubleStartException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e);
                    }
                } else if (op instanceof PartDownload) {
                    watchPartDownload((PartDownload) op);
                    if (op.isPaused()) {
                        op.resume();
                    }
                }
            }
        }
    }

    private void watchPartDownload(PartDownload partDownload) {
        partDownload.getProgressSignal().add(_partProgressHandler);
        partDownload.getRemovedSignal().add(_partRemovedHandler);
    }

    private void wakeUp() {
        synchronized (_workLock) {
            _workLock.notifyAll();
        }
    }

    /**
     * Adds what each part download reports beyond its last snapshot.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> op) {
            PartDownload.Progress partProgress = op.getProgress();
            synchronized (_progressLock) {
                PartDownload.Progress old = Progress._partProgressMap.put((FolioPart<?>) op.getOwner(), partProgress);
                Progress progress = getProgress().clone();
                if (old != null) {
                    progress._bytesDownloaded -= old.getBytesDownloaded();
                    progress._bytesValidated -= old.getBytesValidated();
                    progress._bytesExtracted -= old.getBytesExtracted();
                }
                progress._bytesDownloaded += partProgress.getBytesDownloaded();
                progress._bytesValidated += partProgress.getBytesValidated();
                progress._bytesExtracted += partProgress.getBytesExtracted();
                updateProgress(progress);
            }
        }
    };

    /**
     * A part download is removed once it ends, whether it installed its part, failed or was
     * cancelled or suspended. A part left uninstalled goes back into the queue.
     */
    private final Signal.Handler<Operation<PartDownload.Progress>> _partRemovedHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> op) {
            op.getProgressSignal().remove(_partProgressHandler);
            op.getRemovedSignal().remove(_partRemovedHandler);

            FolioPart<?> part = (FolioPart<?>) op.getOwner();
            synchronized (_workLock) {
                _activeDownloads.remove(part);
                if (!part.isInstalled()) {
                    if (op.getThrowable() != null) {
                        _throwables.add(op.getThrowable());
                    }
                    if (!_getDownloadQueue().contains(part)) {
                        _downloadQueue.add(part);
                    }
                }
                _workLock.notifyAll();
            }

            if (part.isInstalled()) {
                notifyOthersPartDone();
            }

            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for [%s]", BaseSectionDownload.this);
            }
        }
    };

    private List<Operation<?>> getActivePartOperations() {
        List<Operation<?>> operations = new ArrayList<Operation<?>>();
        synchronized (_activeDownloads) {
            for (FolioPart<?> part : _activeDownloads) {
                Operation<?> op = part.getCurrentStateChangingOperation();
                if (op != null) {
                    operations.add(op);
                }
            }
        }
        return operations;
    }

    @Override
    public boolean pause() {
        if (super.pause()) {
            for (Operation<?> op : getActivePartOperations()) {
                op.pause();
            }
            wakeUp();
            return true;
        }
        return false;
    }

    @Override
    public boolean resume() {
        boolean result = super.resume();
        wakeUp();
        return result;
    }

    @Override
    public boolean cancel() {
        if (super.cancel()) {
            for (Operation<?> op : getActivePartOperations()) {
                op.cancel();
            }
            wakeUp();
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend() {
        super.suspend();
        for (Operation<?> op : getActivePartOperations()) {
            op.suspend();
        }
        wakeUp();
        return true;
    }

    /**
     * Does nothing after unpersist, so a late persist cannot write the deleted row back.
     */
    @SuppressWarnings("unchecked")
    public void persist() throws SQLException {
        // Queue first, then active parts; _getDownloadQueue reads them back in this order.
        List<Collection<FolioPart<?>>> collections = new ArrayList<Collection<FolioPart<?>>>(2);
        collections.add(_getDownloadQueue());
        collections.add(_activeDownloads);
        try {
            _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the part collections for [%s]", this);
        }

        synchronized (_persistenceLock) {
            if (!_unpersisted.get()) {
                getInternalDao().createOrUpdate((T) this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void unpersist() throws SQLException {
        synchronized (_persistenceLock) {
            if (!_unpersisted.getAndSet(true)) {
                getInternalDao().delete((T) this);
            }
        }
    }

    @Override
    protected void triggerCompletion(boolean forced) throws OperationException {
        super.triggerCompletion(forced);

        // The row stays only for a failure that is not terminal.
        if (forced || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Restores the queued and active parts from the row on first use.
     */
    protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue() {
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true) && _serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                try {
                    byte[] data = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));

                    Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                        @Override
                        public FolioPart<?> queryForId(String id) throws SQLException {
                            return FolioPart.queryForId(id);
                        }
                    };

                    _persistenceUtils.readPersistedObjectCollection(ois, _downloadQueue, queryable);
                    _persistenceUtils.readPersistedObjectCollection(ois, _activeDownloads, queryable);
                    ois.close();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }

        return _downloadQueue;
    }

    private int rankOf(FolioPart<?> part) {
        if (part == _prioritizedArticle) {
            return 0;
        }
        boolean isHigh = part.getDownloadPriority() == DownloadPriority.HIGH || part instanceof OtherFolioPart
                || (part instanceof Article && ((Article) part).getIndex() == 0);
        return isHigh ? 1 : 2;
    }

    /**
     * Parts that are not articles go before every article.
     */
    private static int indexOf(FolioPart<?> part) {
        return part instanceof Article ? ((Article) part).getIndex() : -1;
    }

    /**
     * Byte counts of a section download. Installed parts count in full from the start.
     */
    public static class Progress implements Cloneable {
        /**
         * The last progress reported for each part, so that only what is new gets added.
         */
        static final Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

        private final long _totalBytes;
        long _bytesDownloaded = 0;
        long _bytesValidated = 0;
        long _bytesExtracted = 0;

        public Progress(Section section, long totalBytes) {
            _totalBytes = totalBytes;
            for (FolioPart<?> part : section.getPartsMap().values()) {
                if (part.isInstalled()) {
                    _bytesDownloaded += part.getDownloadSize();
                    _bytesValidated += part.getDownloadSize();
                    _bytesExtracted += part.getDownloadSize();
                } else if (_partProgressMap.containsKey(part)) {
                    PartDownload.Progress partProgress = _partProgressMap.get(part);
                    _bytesDownloaded += partProgress.getBytesDownloaded();
                    _bytesValidated += partProgress.getBytesValidated();
                    _bytesExtracted += partProgress.getBytesExtracted();
                }
            }
        }

        public long getTotalBytes() {
            return _totalBytes;
        }

        public long getBytesDownloaded() {
            return _bytesDownloaded;
        }

        public long getBytesValidated() {
            return _bytesValidated;
        }

        public long getBytesExtracted() {
            return _bytesExtracted;
        }

        @Override
        public Progress clone() {
            try {
                return (Progress) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
