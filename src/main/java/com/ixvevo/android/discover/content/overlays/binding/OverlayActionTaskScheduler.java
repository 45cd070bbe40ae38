/*
 * Runs overlay action runnables on a given executor, at most a fixed number at once, and holds the
 * rest in a FIFO queue. A started task is wrapped in a ListenableFutureTask whose completion
 * listener drops it from the running bookkeeping and starts the next queued task through schedule.
 * Each task carries an id and event type, so callers can cancel queued and running work by id, by
 * id and event, or all at once. Every method locks the scheduler, including the listener path,
 * which runs on whichever thread completes the future.
 */
package com.ixvevo.android.discover.content.overlays.binding;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler {
    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    /**
     * Unbounded LinkedBlockingQueue, so offer fails only once it holds Integer.MAX_VALUE items.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
    /**
     * Keyed by the caller's Runnable, as is _runnableToWrapper, so both hold one entry per
     * distinct running instance.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<>();

    private boolean _isPaused = false;
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();

    /**
     * With maxSimultaneousTasks of 2, the first two schedule calls start at once and a third waits
     * in the queue until one of them finishes or is cancelled.
     */
    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(Runnable task, String id, OnEventOverlayBinding.Type event) {
        if (hasCapacityToRun() && !_isPaused) {
            Wrapper wrapper = wrap(task, id, event);
            // Entries are recorded before execute so that a synchronous executor, whose completion
            // listener runs at once on this thread, finds them to remove.
            _runnableToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            _executor.execute(wrapper.task);
        } else {
            if (!_queue.offer(new QueuedRunnable(task, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        }
    }

    /**
     * Queued matches are dropped without ever running; running matches are cancelled.
     */
    public synchronized void cancelTasksById(String id) {
        // first check the queue
        for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext();) {
            if (it.next().id.equals(id)) {
                it.remove();
            }
        }

        // second check the currently executing tasks
        for (Iterator<Runnable> it = new ArrayList<>(_runningTasks).iterator(); it.hasNext();) {
            Runnable runnable = it.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id.equals(id)) {
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                wrapper.cancel();
            }
        }
    }

    /**
     * Same as cancelTasksById, but a task matches only if both its id and its event type match.
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        // first check the queue
        for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext();) {
            QueuedRunnable run = it.next();
            if (run.id.equals(id) && run.event == event) {
                it.remove();
            }
        }

        // second check the currently executing tasks
        for (Iterator<Runnable> it = new ArrayList<>(_runningTasks).iterator(); it.hasNext();) {
            Runnable runnable = it.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                wrapper.cancel();
            }
        }
    }

    public synchronized void cancelAll() {
        // Cleared first so the listeners fired by the cancels below find no queued task to start.
        _queue.clear();

        for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext();) {
            Runnable runnable = it.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            // Removed before cancel, so the listener's own removal finds nothing and leaves this
            // iterator valid.
            it.remove();
            if (wrapper != null) {
                wrapper.cancel();
            }
        }

        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs after normal completion, an exception or a cancel, freeing one slot and starting at
     * most one queued task.
     */
    private synchronized void onTaskComplete(Runnable task, String id) {
        _runnableToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
        // The direct executor runs the listener on the thread that completes the future: the
        // executor thread, or the thread calling cancel.
        final ListenableFutureTask<Void> future = ListenableFutureTask.create(task, null);
        future.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());

        return new Wrapper(future, id, event);
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            // Takes the oldest queued task; schedule then checks capacity again before starting
            // it.
            QueuedRunnable next = _queue.poll();
            if (next != null) {
                schedule(next.runnable, next.id, next.event);
            }
        }
    }

    /**
     * Links a running task's future to the id and event type used for cancelling it.
     */
    private final static class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // Passing true interrupts the running thread; cancelling completes the future, which
            // fires the listener set up in wrap.
            task.cancel(true);
        }
    }

    /**
     * Holds the caller's plain Runnable, which is wrapped only when it is started.
     */
    private final static class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }
}
