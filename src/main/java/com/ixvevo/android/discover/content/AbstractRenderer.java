package com.ixvevo.android.discover.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.HorizontalJustification;
import com.ixvevo.android.discover.foliomodel.ScalingBehavior;
import com.ixvevo.android.discover.foliomodel.VerticalJustification;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * An abstract renderer class.
 */
public abstract class AbstractRenderer {

    /**
     * Must be set through setLoadPriority before renderAsync is called.
     */
    private LoadPriority _loadPriority = null;
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
    /**
     * The pending or running render task, shared by concurrent callers. Null when none is pending
     * or it has completed.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * Performs an asynchronous render action and sends callbacks to successCallback. If another
     * thread calls renderAsync() before the pending task has completed, successCallback will be
     * attached to that task and no additional render task will be created.
     *
     * @param successCallback This instance's onSuccess will be invoked with a reference counted bitmap
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> successCallback) {
        // There is no default priority, so scheduling without one is refused.
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> lastRenderTask;
        // Joins the pending task instead of rendering again. A callback added after completion
        // still runs with the result.
        if (_renderTask != null) {
            lastRenderTask = _renderTask;
            if (successCallback != null) {
                Futures.addCallback(lastRenderTask, successCallback, MoreExecutors.directExecutor());
            }
        } else {
            // _renderTask is now locked, neither clearRenderTask() or cancel() can be called
            // here as long as every other branch acquires this lock whenever accessing _renderTask
            lastRenderTask =  ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });

            // Clears the task after any outcome, including cancellation and an OutOfMemoryError
            // from render, so the next call starts a fresh render. If the task finishes on another
            // thread first, clearRenderTask waits for this lock and so runs after the assignment
            // below.
            Futures.addCallback(lastRenderTask, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable t) {
                    // gets rid of the render task if it's completed
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap bmp) {
                    // gets rid of the render task if it's completed
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());

            if (successCallback != null) {
                Futures.addCallback(lastRenderTask, successCallback, MoreExecutors.directExecutor());
            }

            // will let us reference this task in the future, and ensure that callbacks are always sent
            _taskScheduler.schedule(lastRenderTask, _loadPriority);
            // Assigned under the same lock as the scheduling, so other callers never see a task
            // that was not scheduled.
            _renderTask = lastRenderTask;
            // _renderTask is now unlocked, a new RenderTask has been created and is saved for
            // future requests
        }

        return lastRenderTask;
    }

    public synchronized void setLoadPriority(LoadPriority loadPriority) {
        // We don't care if the render task has completed, since scheduling it again won't mess
        // anything up and the priority queue can handle the extra objects
        if (loadPriority != _loadPriority) {
            // Requeues the existing task at the new priority. A FutureTask runs at most once, so a
            // stale duplicate entry does nothing when dequeued.
            if (_renderTask != null) {
                _taskScheduler.schedule(_renderTask, loadPriority);
            }

            _loadPriority = loadPriority;
        }
    }

    /**
     * Cancels the Renderer's Async Render Task if it is currently running.
     */
    public synchronized void cancel() {
        if (_renderTask != null) {
            // true interrupts a running render, which may then end with InterruptedException.
            _renderTask.cancel(true);
        }

        _renderTask = null;
    }

    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    /**
     * The defaults below are no-ops for renderers without viewport or scaling support.
     */
    public boolean isViewportScalable() {
        return false;
    }

    public void setScalingFactor(float horizFactor, float vertFactor) {
        // do nothing
    }

    public void setViewport(Rect rect) {
        // do nothing by default
    }

    public Rect getViewport() {
        return null;
    }

    public void setContentDeclaredSize(Dimension contentDeclaredSize) {
        // default implementation does nothing
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // default implementation does nothing
    }

    public void unload()
    {
        // do nothing by default
    }

    public void setWindowSize(Dimension windowSize) {
        // default implementation does nothing
    }

    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        // default implementation does nothing
    }

    public void setVerticalJustification(VerticalJustification verticalJustification) {
        // default implementation does nothing
    }

    /**
     * Called on a scheduler thread. The result is handed to callbacks as a reference counted
     * bitmap.
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
}
