/*
 * Serves folio preview bitmaps by sending every request for the same preview descriptor to one
 * shared fulfiller, and caches finished bitmaps in memory and on disk. A caller gets a
 * RequestFuture from getPreviewFuture and passes it to submit, which attaches it to the fulfiller
 * held in the concurrent map and creates that fulfiller if none exists. When a fulfiller finishes,
 * its done handler removes it from the map. If the descriptor still matches the configured width
 * and folio lists, the handler also writes the bitmap to those caches on the executor. The setters
 * for orientation, width and folio lists rebuild the memory and disk prefetchers.
 */
package com.ixvevo.android.discover.library.preview;

import android.os.Process;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProvider {
    /**
     * These lists are only replaced while this object's lock is held, and the done handler takes
     * the same lock before it reads them.
     */
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    private PreviewPrefetcher _memoryCachePrefetcher;
    private PreviewPrefetcher _diskCachePrefetcher;
    /**
     * A value of 0 means unset. A prefetcher starts only when at least one width is above 0, and a
     * finished preview is cached only when its width equals the width for its orientation.
     */
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    /**
     * This orientation is passed to new prefetchers as the first one to load. While it is null, no
     * prefetcher is started.
     */
    private Orientation _highPriorityOrientation = null;

    /**
     * submit attaches this handler to each fulfiller it creates, and it runs when that fulfiller
     * finishes.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
        @Override
        public void onDispatch(RequestFulfiller.Result result) {
            RequestFulfiller fulfiller = result.fulfiller;
            PreviewDescriptor descriptor = fulfiller.getDescriptor();
            fulfiller.getDoneSignal().remove(this);
            // The two-argument remove drops the entry only if it still maps to this fulfiller, so
            // a newer fulfiller already registered for the same descriptor stays in place.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);
            RefCountedBitmap previewBitmap = result.previewBitmap;
            if (previewBitmap != null) {
                // Hold a reference while the background caching tasks are scheduled
                previewBitmap.retain();

                // Since the prefetched lists can be modified on any thread, need to enter blocking region
                synchronized (FolioPreviewProvider.this) {
                    // Before caching in background thread, must confirm that the orientation/dimensions of the
                    // fulfiller are still being using for caching
                    if(descriptorMatchesCurrentConfiguration(descriptor)) {
                        // If the prefetcher still contains this folio, cache the preview in the memory layer
                        if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio))
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);

                        // If the prefetcher still contains this folio, cache the preview in the disk layer
                        if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio))
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                    }
                }
                // This balances the retain above. Each background task took its own retain in
                // cacheInBackgroundThread, so the bitmap stays alive until those tasks end.
                previewBitmap.release();
            }
        }
    };

    BackgroundExecutor _executor;
    SignalFactory _signalFactory;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;

    FolioPreviewProviderDependencyFactory _dependencyFactory;

    /**
     * submit attaches this handler to every future it receives. It runs when the future completes
     * or is cancelled, and only cancellation needs any work.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
        @Override
        public void onDispatch(RequestFuture cancelledFuture) {
            if (cancelledFuture.isCancelled()) {
                // Detach the cancelled future from the fulfiller handling its descriptor
                PreviewDescriptor descriptor = cancelledFuture.getDescriptor();
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (fulfiller != null)
                    fulfiller.removeRequestFuture(cancelledFuture);
            }
        }
    };

    /**
     * Holds one fulfiller per descriptor. putIfAbsent in submit and the conditional remove in the
     * done handler keep concurrent requests for the same preview on a single fulfiller.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory factory, SignalFactory signalFactory, BackgroundExecutor executor) {
        _dependencyFactory = factory;
        _signalFactory = signalFactory;
        _executor = executor;
        _memoryCache = _dependencyFactory.createMemoryCache();
        _diskCache = _dependencyFactory.createDiskCache();
        _remoteProvider = _dependencyFactory.createRemotePreviewProvider();
        // Remote loads and disk loads get separate schedulers, so each set of loads is prioritized
        // on its own. Both schedulers run their tasks on the shared executor.
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }

    /**
     * Returns a future that has not been submitted and that holds its own empty RequestCallable.
     * It completes only when setFinalResult is called on it.
     */
    public RequestFuture getPreviewFuture (PreviewDescriptor descriptor, PreviewLoadPriority priority) {
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }

    public void submit (RequestFuture requestFuture) {
        // The cleanup handler is added before the future is attached to any fulfiller, so a
        // cancellation after attachment reaches it.
        requestFuture.getDoneSignal().add(_requestFutureCleanupHandler);
        PreviewDescriptor descriptor = requestFuture.getDescriptor();
        RequestFulfiller fulfiller = null;
        boolean success = false;
        // Retries until the future is attached to a fulfiller that accepts it. Example: thread A
        // finds no fulfiller and puts one in the map. Thread B, racing on the same descriptor,
        // gets A's fulfiller back from putIfAbsent, drops its own, and picks up A's on the next
        // get.
        while (!success) {
            while (fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(descriptor);
                if (fulfiller != null)
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.", Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                else {
                    fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache, _remoteProvider, _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].", Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    RequestFulfiller currentFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
                    if (currentFulfiller != null) {
                        // Someone else added a fulfiller so need to start over
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.", Process.myTid(), descriptor, System.identityHashCode(currentFulfiller));
                        // The losing fulfiller never entered the map, and its done handler is
                        // detached before the reference is dropped.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                }
            }
            // This returns false when the fulfiller is already finishing, and the loop then starts
            // again with a fresh lookup.
            success = fulfiller.addRequestFuture(requestFuture);
            if (!success) {
                // If we fail to add the requestFuture, it means the fulfiller is in process of finishing so start over
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.", Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                fulfiller = null;
            } else
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].", Process.myTid(), descriptor, System.identityHashCode(fulfiller));
        }
    }

    /**
     * The first orientation applies to both prefetchers, so both are rebuilt.
     */
    public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation) {
        _highPriorityOrientation = orientation;
        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int portraitWidth) {
        // Rebuilds only when the width changes, except that a current width of 0 always rebuilds.
        // With a width of 768, another call with 768 does nothing, but from 0 even a call with 0
        // rebuilds.
        if (_portraitWidth == 0 || _portraitWidth != portraitWidth) {
            _portraitWidth = portraitWidth;
            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> list) {
        // The caller's list is wrapped, not copied. Later changes the caller makes to it are seen
        // by the prefetcher and by the done handler.
        _foliosToCacheInMemory = Collections.synchronizedList(list);
        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> list) {
        _foliosToCacheOnDisk = Collections.synchronizedList(list);
        resetDiskPrefetcher();
    }

    /**
     * Stops the pre-fetcher from loading files and removes items from the in-memory cache
     * Previews on disk still remain.
     */
    public synchronized void stopCachingAndClearMemoryCache() {
        // The empty list stops the done handler from adding memory entries and is then passed to
        // trimCache. The disk list is left unchanged, so finished previews for those folios can
        // still be written to disk.
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        if(_memoryCachePrefetcher != null){
            _memoryCachePrefetcher.cancel();
        }
        if(_diskCachePrefetcher != null){
            _diskCachePrefetcher.cancel();
        }
        try {
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch(InterruptedException e){
            // Nothing to do
        }
    }

    private synchronized void resetMemoryPrefetcher() {
        if (_memoryCachePrefetcher != null)
            _memoryCachePrefetcher.cancel();

        // A new prefetcher needs an orientation, a non-empty folio list and a positive width.
        // Otherwise the old prefetcher stays cancelled and nothing replaces it.
        if (_highPriorityOrientation != null && _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0)) {
            // The MEMORY_PRE_CACHE reason goes into the priority generator for this prefetcher's
            // loads. The list passed here is the same synchronized list the done handler checks.
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _memoryCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheInMemory,
                    _highPriorityOrientation);
            _memoryCachePrefetcher.start();
        }
    }

    private synchronized void resetDiskPrefetcher() {
        if (_diskCachePrefetcher != null)
            _diskCachePrefetcher.cancel();

        // These are the same conditions as for the memory prefetcher, applied to the disk folio
        // list, with DISK_PRE_CACHE as the load reason.
        if (_highPriorityOrientation != null && _foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0)) {
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(
                    _diskCache,
                    this,
                    new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                    _portraitWidth,
                    _landscapeWidth,
                    _foliosToCacheOnDisk,
                    _highPriorityOrientation);
            _diskCachePrefetcher.start();
        }
    }

    private synchronized void resetBothPrefetchers() {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    /**
     * Example: with a portrait width of 768, a PORTRAIT descriptor of width 768 matches and one of
     * width 1024 does not, so a preview that finishes after a width change is not cached.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
        return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth) ||
                (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
    }

    /**
     * Takes the task's own reference to the bitmap. FutureTask.done runs whether the task
     * completes, throws or is cancelled, so the release there balances this retain.
     */
    private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache) {
        bitmap.retain();
        _executor.execute(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                cache.cachePreview(bitmap, descriptor);
                return null;
            }
        }) {
            @Override
            protected void done() {
                bitmap.release();
            }
        });
    }

    /**
     * A future for one preview request, completed through setFinalResult rather than by being
     * queued on an executor. Its done signal fires on both completion and cancellation, and that
     * is how the provider's cleanup handler learns of a cancellation.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {
        private volatile RequestCallable _callable;
        private final PreviewDescriptor _descriptor;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;
        private final PreviewLoadPriority _priority;

        RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority, SignalFactory signalFactory) {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * Stores the bitmap in the callable and then runs it, so the callable returns that bitmap
         * as the future's value. If the future is already cancelled or done, run does nothing. The
         * callable reference is cleared afterwards.
         */
        public void setFinalResult(RefCountedBitmap result) {
            _callable.setFinalResult(result);
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        @Override
        protected void done() {
            // FutureTask calls done for every final state, including cancel, so handlers run on
            // the thread that completed or cancelled the future.
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    /**
     * call returns whatever bitmap was last set, or null if none was set.
     */
    static class RequestCallable implements Callable<RefCountedBitmap> {
        private volatile RefCountedBitmap _refCountedBitmap = null;

        public RefCountedBitmap call() throws Exception {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap) {
            _refCountedBitmap = refCountedBitmap;
        }
    }
}
