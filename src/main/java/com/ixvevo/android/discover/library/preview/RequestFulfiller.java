package com.ixvevo.android.discover.library.preview;

import android.os.Process;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.PrioritizedTaskScheduler;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * RequestFulfiller represents in an abstract sense the attempt to complete a request for a preview.
 *
 * It is designed to operate within a concurrent world, while maintaining its own consistency by gating methods that access its state with a
 * synchronization lock.
 */
class RequestFulfiller
{
    /**
     * Descriptor of the preview we are trying to fulfill.
     */
    private final PreviewDescriptor _descriptor;

    /**
     * Memory cache we use; we can try to fulfill from it synchronously.
     */
    private final PreviewCache _memoryCache;

    /**
     * Disk cache we use; we try to fulfill from it asynchronously.
     */
    private final PreviewCache _diskCache;

    /**
     * Provider used to actually retrieve the preview if it's not retrievable from the caches.
     */
    private final PreviewProvider _remoteProvider;

    /**
     * Scheduler into which to put the preview loads for the disk cache.
     */
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    /**
     * Scheduler into which to put the preview loads for the remote provider.
     */
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;

    /**
     * Signal to which we dispatch the result when we've finished this request.
     */
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /**
     * Object containing the result of this request fulfillment attempt.
     */
    public static class Result
    {
        /**
         * Constructor.
         *
         * @param fulfiller The fulfiller that completed.
         * @param previewBitmap The resulting bitmap.
         */
        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap)
        {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }

        /**
         * May be null when no preview could be loaded or every requester went away.
         */
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;
    }


    /**
     * Current state of this object.
     */
    private State _state = State.INITIALIZED;

    /**
     * Set of {@link FolioPreviewProvider.RequestFuture}s that we have as part of this request, guarded by this object's lock.
     */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<>();

    /**
     * Current FutureTask associated with this object, or null if no such task exists.
     */
    private FutureTask<RefCountedBitmap> _currentTask = null;

    /**
     * Enumeration of possible states in which this fulfiller can be.
     */
    private enum State
    {
        /**
         * States run in the order INITIALIZED, LOADING_FROM_DISK, LOADING_REMOTE_RESOURCE, DONE. A
         * memory-cache hit goes from INITIALIZED straight to DONE.
         */
        INITIALIZED,
        LOADING_FROM_DISK,
        LOADING_REMOTE_RESOURCE,
        DONE,
    }

    public RequestFulfiller(PreviewDescriptor descriptor,
                            PreviewCache memoryCache,
                            PreviewCache diskCache,
                            PreviewProvider remoteProvider,
                            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
                            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
                            SignalFactory signalFactory)
    {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        // Each fulfiller gets its own signal, so listeners hear only about this descriptor.
        _doneSignal = signalFactory.createSignal();
    }

    /**
     * Adds a new {@link FolioPreviewProvider.RequestFuture} to the list of outstanding requester for this object.
     *
     * @param requestFuture New request to add.
     *
     * @return True if the request future was added, false otherwise (which only happens when the request future is already in the set
     *         or this request is already complete).
     */
    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture requestFuture)
    {
        boolean ret = true;
        // Taken before the add, so the new request is compared only against the requests already
        // waiting. A smaller compareTo result means a higher priority.
        PreviewLoadPriority curHighest = getHighestRequestPriority();
        // A finished fulfiller accepts no more requests. A duplicate future is rejected without
        // changing any state.
        if ((_state == State.DONE) || !_requestFutures.add(requestFuture))
        {
            ret = false;
        }
        else if (_requestFutures.size() == 1)
        {
            // The first request starts the work.
            beginWork();
        }
        else if ((curHighest != null) && (requestFuture.getPriority().compareTo(curHighest) < 0))
        {
            // The new request outranks the current ones, so reschedule the load at the higher priority.
            updateCurrentLoadTask();
        }

        return ret;
    }

    /**
     * Removes a {@link FolioPreviewProvider.RequestFuture} from the list of outstanding requesters for this object.
     *
     * @param requestFuture RequestFuture to remove.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture requestFuture)
    {
        synchronized (this)
        {
            // Futures are cleared once completion runs, so there is nothing left to remove.
            if (_state == State.DONE)
            {
                return;
            }

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor,
                     requestFuture.getPriority().toString());
            // Removing a future that is not in the set changes nothing.
            if (_requestFutures.remove(requestFuture))
            {
                PreviewLoadPriority curHighest = getHighestRequestPriority();
                // Null only when the set is empty. The last requester leaving ends the request
                // with a null result.
                if (curHighest == null)
                {
                    if (_requestFutures.size() != 0)
                    {
                        throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
                    }

                    handleCompletion(null);
                }
                else if (requestFuture.getPriority().compareTo(curHighest) < 0)
                {
                    updateCurrentLoadTask();
                }
            }
        }
    }

    /**
     * @return the {@link PreviewDescriptor} associated with this object.
     */
    public PreviewDescriptor getDescriptor()
    {
        return _descriptor;
    }

    /**
     * @return signal that this request is done.  It's dispatched to with a Result object, containing a pointer to this very object and
     *         the result of retrieving the requested preview.  This can, of course, be null if the preview can't be retrieved.
     */
    public Signal<Result> getDoneSignal()
    {
        return _doneSignal;
    }

    /**
     * @return the highest {@link PreviewLoadPriority} associated with all of the {@link FolioPreviewProvider.RequestFuture}s currently
     *         participating in this object.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority()
    {
        PreviewLoadPriority ret = null;

        for (FolioPreviewProvider.RequestFuture future : _requestFutures)
        {
            PreviewLoadPriority futurePriority = future.getPriority();
            // The smallest priority by compareTo wins. An empty set gives null.
            if ((ret == null) || (futurePriority.compareTo(ret) < 0))
            {
                ret = futurePriority;
            }
        }

        return ret;
    }

    /**
     * Begins work on the load; this attempts to fulfill from the memory cache if at all possible.
     */
    private synchronized void beginWork()
    {
        // Stops a second load from starting while one is already under way.
        if (_currentTask != null)
        {
            return;
        }

        RefCountedBitmap memCacheResult = null;

        try
        {
            memCacheResult = _memoryCache.getPreview(_descriptor);
        }
        catch (InterruptedException ex)
        {
            DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, ex, "Retrieval from the memory cache isn't expected to be interruptable!");
        }

        if (memCacheResult != null)
        {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.",
                     Process.myTid(), _descriptor);
            // Balances the release at the end of handleCompletion, so the bitmap stays referenced
            // while futures and listeners receive it.
            memCacheResult.retain();
            handleCompletion(memCacheResult);
        }
        else
        {
            // A memory miss always tries the disk before any remote load.
            _state = State.LOADING_FROM_DISK;
            updateCurrentLoadTask();
        }
    }

    /**
     * Starts up a new FutureTask based on the current state of the RequestFuture and to the appropriate PreviewProvider.
     */
    private synchronized void updateCurrentLoadTask()
    {
        PreviewProvider loadProvider;
        PrioritizedTaskScheduler<PreviewLoadPriority> loadScheduler;

        // Need to use AtomicReference here because of the way we call the inner class below
        final AtomicReference<RefCountedBitmap> bitmapRef = new AtomicReference<>(null);
        // The state picks the provider and scheduler. Calling this in INITIALIZED or DONE is an
        // error.
        if (_state == State.LOADING_FROM_DISK)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.",
                     Process.myTid(), _descriptor);
            loadProvider = _diskCache;
            loadScheduler = _diskLoadScheduler;
        }
        else if (_state == State.LOADING_REMOTE_RESOURCE)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.",
                     Process.myTid(), _descriptor);
            loadProvider = _remoteProvider;
            loadScheduler = _remoteLoadScheduler;
        }
        else
        {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        final PreviewProvider provider = loadProvider;
        final ListenableFutureTask<RefCountedBitmap> task =
                ListenableFutureTask.create(new Callable<RefCountedBitmap>()
                {
                    @Override
                    public RefCountedBitmap call() throws Exception
                    {
                        bitmapRef.set(provider.getPreview(_descriptor));
                        return bitmapRef.get();
                    }
                });

        // Runs on whichever thread completes or cancels the task. It takes this object's lock, so
        // it sees a consistent state.
        task.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (RequestFulfiller.this)
                {
                    if (task.isCancelled())
                    {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                                 Process.myTid(), _descriptor, System.identityHashCode(this));
                        // Only react if the cancelled task is still the current one.
                        if (_currentTask == task)
                        {
                            // A cancellation this object did not issue, such as preemption by the
                            // scheduler, restarts the load in the same state while requests
                            // remain. Otherwise the request ends with null.
                            if (_requestFutures.size() > 0)
                            {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.",
                                         Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.",
                                         Process.myTid(), _descriptor);
                                handleCompletion(null);
                            }
                        }
                    }
                    else
                    {
                        // Tries to get the bitmap.  If that works, great!  If it blows up, we should understand why.
                        RefCountedBitmap bitmap;
                        try {
                            bitmap = task.get();
                        } catch (Exception e)
                        {
                            // Only an interrupted remote load with requests still waiting is
                            // retried. Any other failure is treated the same as a missing bitmap.
                            if ((e.getCause() instanceof InterruptedException) && !task.isCancelled() &&
                                                    (_state == State.LOADING_REMOTE_RESOURCE) && (_requestFutures.size() > 0))
                            {
                                // The remote load was interrupted without being cancelled while requests are still waiting:
                                // retry the load.
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
                                         Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                                // Skips completion so the new task can finish the request instead.
                                return;
                            }
                            bitmap = null;
                        }
                        // A disk miss or disk failure falls through to the remote provider. A
                        // remote miss completes with null.
                        if  ((bitmap == null) && (_state == State.LOADING_FROM_DISK))
                        {
                            _state = State.LOADING_REMOTE_RESOURCE;
                            updateCurrentLoadTask();
                        }
                        else
                        {
                            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                                     Process.myTid(), _descriptor, System.identityHashCode(bitmap), _state);
                            handleCompletion(bitmap);
                        }
                    }
                }
            }
        }, MoreExecutors.directExecutor());

        // The task runs at the priority of the most urgent request still waiting.
        PreviewLoadPriority curPriority = getHighestRequestPriority();
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]",
                 Process.myTid(), _descriptor, System.identityHashCode(task));
        loadScheduler.schedule(task, curPriority);

        // _currentTask must point to the new task before the old one is cancelled. Cancelling runs
        // the old task's listener on this thread, and that listener only acts when it is still the
        // current task.
        FutureTask<RefCountedBitmap> oldTask = _currentTask;
        _currentTask = task;
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]",
                 Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
        if (oldTask != null)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]",
                     Process.myTid(), _descriptor, System.identityHashCode(oldTask));
            oldTask.cancel(true);
        }
    }

    private synchronized void handleCompletion(RefCountedBitmap bitmap)
    {
        // Set first so later add and remove calls are ignored.
        _state = State.DONE;

        // Now that we have a result, we loop over all the requests that started us and complete them with the results that we got.
        for (FolioPreviewProvider.RequestFuture future : _requestFutures)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                     Process.myTid(), _descriptor, System.identityHashCode(bitmap), System.identityHashCode(future));
            future.setFinalResult(bitmap);
        }

        // Listeners are told only after every future has its result.
        _doneSignal.dispatch(new Result(this, bitmap));

        if (bitmap != null)
        {
            // Releases the reference this object held, after the futures and the signal have been
            // given the bitmap.
            bitmap.release();
        }

        cleanUp();
    }

    /**
     * Clears the outstanding request futures and cancels the current task, if any.
     */
    private synchronized void cleanUp()
    {
        // Cleared before the cancel, so a listener that runs during the cancel sees no requests
        // waiting.
        _requestFutures.clear();
        if (_currentTask != null)
        {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]",
                     Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
            FutureTask<RefCountedBitmap> task = _currentTask;
            _currentTask = null;
            task.cancel(true);
        }
    }
}
