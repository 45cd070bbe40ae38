package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Object for fetching and caching preview images for a list of folios.
 */
class PreviewPrefetcher {

    /**
     * Works as a chain with at most one step in flight: trim the cache, find the next uncached
     * descriptor, load it, cache it, then repeat. The done signal fires when the chain ends,
     * either with nothing left or on a cancelled step.
     */
    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;

    private final Collection<Folio> _foliosToCache;

    // We have both the iterator and orientation here so we can get the next folio by using
    // the iterator and set up the next preview using the orientation.
    private Iterator<Folio> _folioIterator;
    private Orientation _currentOrientationToFetch;
    private boolean _shouldCacheOtherOrientation;

    private final SignalFactory.SignalImpl<Void> _doneSignal;

    /**
     * Volatile so cancel() can set it without taking the lock. It is checked only when a step is
     * about to be scheduled, so a step already running completes.
     */
    private volatile boolean _cancelled = false;

    BackgroundExecutor _executor;

    /**
     * Creates a new prefetcher using the given cache and fetching from the given provider.
     *
     * @param cache                   The cache we're putting fetched previews in.
     * @param provider                The preview provider being used to handle fetch requests.
     * @param loadPriorityGenerator   The generator we use to get load priority for our requests.
     * @param portraitWidth           The width of portrait previews.
     * @param landscapeWidth          The width of landscape previews.
     * @param foliosToCache           List of folios to be cached.
     * @param initialOrientationToGet The initial orientation to use when caching previews.
     * @param signalFactory           The signal factory we use to create a done signal that
     *                                observers can register to to notify them when this task
     *                                completes.
     * @param executor                Executor which will be used to execute our background tasks.
     */
    PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider provider, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, int portraitWidth, int landscapeWidth, List<Folio> foliosToCache, Orientation initialOrientationToGet, SignalFactory signalFactory, BackgroundExecutor executor) {
        _cache = cache;
        _previewProvider = provider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = initialOrientationToGet;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        _folioIterator = foliosToCache.iterator();
    }

    /**
     * Starts fetching previews by requesting the first one. This should be ensured to be called
     * only once.
     */
    public synchronized void start() {
        if (_cancelled) {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

        // Launch a task to detect if we have any items not in the cache we don't want any more
        // (e.g. remove them).
        final Callable<Void> cacheTrimTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        // isCancelled is this FutureTask's own state, not _cancelled. The trim result is never
        // read, so a failed trim still goes on to prefetching.
        final FutureTask<Void> future = new FutureTask<Void>(cacheTrimTask) {
            @Override
            protected void done() {
                super.done();

                if (!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(future);
    }

    /**
     * Cancels any pending work.
     */
    public void cancel() {
        _cancelled = true;
    }

    /**
     * True while the current pass has folios left, or while the single switch to the other
     * orientation is still pending. A non-positive width skips that orientation, since
     * PreviewDescriptor rejects it.
     */
    private synchronized boolean hasNextDescriptor() {
        return (_folioIterator.hasNext() && getCurrentWidth() > 0) ||
                (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() &&
                getOtherWidth() > 0);
    }

    private synchronized PreviewDescriptor getNextDescriptor() {
        if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
            return new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch,
                    getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            // Recurses at most once, because the switch clears _shouldCacheOtherOrientation.
            switchToOtherOrientation();
            return getNextDescriptor();
        }

        return null;
    }

    private synchronized void scheduleGetNextPreviewTask() {
        // After cancel() the chain stops here without dispatching the done signal.
        if (_cancelled) {
            return;
        }

        final Callable<PreviewDescriptor> getNextDescriptorTask = new Callable<PreviewDescriptor>() {
            @Override
            public PreviewDescriptor call() throws Exception {
                PreviewDescriptor nextDescriptor = null;

                // Skips descriptors already in the cache. Returns null when none remain or the
                // thread is interrupted, and that ends the chain.
                while (hasNextDescriptor() && !Thread.interrupted()) {
                    final PreviewDescriptor currentNextDescriptor = getNextDescriptor();

                    if (!_cache.isCached(currentNextDescriptor)) {
                        nextDescriptor = currentNextDescriptor;
                        break;
                    }
                }

                return nextDescriptor;
            }
        };

        final FutureTask<PreviewDescriptor> future = new FutureTask<PreviewDescriptor>(getNextDescriptorTask) {
            @Override
            protected void done() {
                super.done();

                // Takes the prefetcher's lock, the same one held by the other schedule methods,
                // while choosing the next step.
                synchronized (PreviewPrefetcher.this) {
                    if (!isCancelled()) {
                        PreviewDescriptor descriptor = null;

                        try {
                            // A failure here leaves descriptor null, so the chain ends and the
                            // done signal fires.
                            descriptor = get();
                        } catch (Exception e) {
                            DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting " +
                                    "next descriptor! Precaching will stop prematurely.");
                        }

                        if (descriptor != null) {
                            scheduleLoadTask(descriptor);
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            }
        };

        _executor.execute(future);
    }

    private synchronized void scheduleLoadTask(final PreviewDescriptor descriptor) {
        if (_cancelled) {
            return;
        }

        final FolioPreviewProvider.RequestFuture previewFuture =
                _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());

        previewFuture.getDoneSignal().add(_loadDoneHandler);

        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);

        _previewProvider.submit(previewFuture);
    }

    /**
     * One handler instance serves every request, so it detaches itself from each finished request.
     * A null bitmap, from failure or interruption, skips caching and moves on to the next
     * descriptor rather than stopping.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture signal) {
            signal.getDoneSignal().remove(this);

            if (!signal.isCancelled()) {
                RefCountedBitmap bitmap = null;

                try {
                    bitmap = signal.get();
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e,
                            "Precaching [%s] failed due to interruption.",
                            signal.getDescriptor());
                } catch (ExecutionException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e,
                            "Precaching [%s] failed due to an error.",
                            signal.getDescriptor());
                }

                if (bitmap == null) {
                    scheduleGetNextPreviewTask();
                } else {
                    scheduleCacheTask(bitmap, signal.getDescriptor());
                }
            } else {
                // A cancelled load ends the whole prefetch.
                _doneSignal.dispatch(null);
            }
        }
    };

    /**
     * The extra reference keeps the bitmap alive until the cache task has run, and cachePreview
     * takes its own. It is released in done() whether the task succeeded, failed or was cancelled.
     */
    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap,
                                                final PreviewDescriptor descriptor) {

        if (_cancelled) {
            return;
        }

        bitmap.retain(); // released when cache task completes.

        final Callable<Void> task = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _cache.cachePreview(bitmap, descriptor);

                return null;
            }
        };

        final FutureTask<Void> future = new FutureTask<Void>(task) {
            @Override
            protected void done() {
                super.done();

                bitmap.release();

                if (!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        _executor.execute(future);
    }

    private int getCurrentWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ?
                _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ?
                _landscapeWidth : _portraitWidth;
    }

    /**
     * Restarts iteration over all folios in the other orientation. This is allowed only once, so
     * each orientation gets at most one pass.
     */
    private void switchToOtherOrientation() {
        if (!_shouldCacheOtherOrientation) {
            throw new IllegalStateException("Should not cache other orientation!");
        }

        _currentOrientationToFetch =
                _currentOrientationToFetch == Orientation.PORTRAIT ?
                        Orientation.LANDSCAPE : Orientation.PORTRAIT;

        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }

}
