package com.ixvevo.android.discover.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Runs at most _maxSimultaneousTasks tasks on _executor at once, and the rest wait in _queue. All
 * state is guarded by this object's lock.
 */
public class TaskScheduler {
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    private final Executor _executor;
    private final BlockingQueue<Runnable> _queue;
    private final int _maxSimultaneousTasks;
    private boolean _isPaused = false;

    /**
     * Holds a wrapper only for each running task. Entries are added and removed together with
     * _runningTasks.
     */
    private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

    /**
     * @param executor
     * @param queue
     * @param maxSimultaneousTasks
     *            the maximum number of tasks that may be run at once
     */
    TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
        // A limit of zero would leave every task in the queue forever.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }

        this._executor = executor;
        this._queue = queue;
        this._maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Schedule the given task
     * 
     * @param task
     */
    public synchronized void schedule(final Runnable task) {
        // While paused, even a free slot does not start the task; it waits in the queue until
        // resume.
        if (hasCapacityToRun() && !_isPaused) {
            // If we have capacity to run a task, wrap the task with a future to know when it finishes
            ListenableFutureTask<Void> futureTask = wrap(task);
            // Both entries must exist before execute. With an inline executor the listener fires
            // inside execute, and onTaskComplete would find nothing to remove.
            _taskToWrapper.put(task, futureTask);
            
            _runningTasks.add(task);

            _executor.execute(futureTask);
        } else {
            // otherwise, schedule it for later
            _queue.add(task);
        }
    }

     /**
     * Resume scheduling tasks
     */
    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;

            // Starts at most one queued task; the rest start one by one as running tasks complete.
            runNextTask();
        }
    }
    
    /**
     * Pause scheduling tasks until resume is called.
     */
    public synchronized void pause(){
        this._isPaused = true;
    }
    
    /**
     * @return true if the scheduler is paused
     */
    public synchronized boolean isPaused(){
        return _isPaused;
    }

     /**
     * Request the given task be stopped if it's running.
     * @param task
     */
    public synchronized void cancel(Runnable task) {
        // Only running tasks have a wrapper, so a task still in the queue is left untouched.
        ListenableFuture<Void> future = _taskToWrapper.get(task);
        if (future != null) {
            // Interrupts the task if it is running. Completing the future fires the listener,
            // which frees the slot and starts the next queued task.
            future.cancel(true);
        }
    }

    /**
     * Remove all tasks in the queue
     */
    public synchronized void cancelAll() {
        // Clear all future tasks that haven't started
        _queue.clear();

        // Request all running tasks are canceled
        for (Iterator<Runnable> iterator = _runningTasks.iterator(); iterator.hasNext();) {
            Runnable task = iterator.next();
            ListenableFuture<Void> future = _taskToWrapper.get(task);
            // The task is removed before cancel because cancelling runs onTaskComplete on this
            // thread while the loop is still iterating.
            iterator.remove();
            future.cancel(true);
        }
    }

    /**
     * @return the tasks currently being run
     */
    synchronized Set<Runnable> getRunningTasks() {
        return new LinkedHashSet<Runnable>(_runningTasks);
    }

    /**
     * Does this have capacity to run a task?
     */
    synchronized boolean hasCapacityToRun() {
        // For example, a limit of 3 with 3 tasks running gives false.
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Called when a task has completed. This removes it the set of running tasks and runs the next task in the queue,
     * if one exists
     * 
     * @param task
     */
    private synchronized void onTaskComplete(Runnable task) {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);

        runNextTask();
    }

    /**
     * Wrap the given task with a future so that when it completes, onTaskComplete is called
     * 
     * @param task
     *            to wrap
     * @return a Future for the given task
     */
    private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
        ListenableFutureTask<Void> future = ListenableFutureTask.create(task, null);

        // Call onTaskComplete when the task completes
        future.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task);
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    /**
     * poll the next task from the queue and schedule it to run
     */
    private synchronized void runNextTask() {
        if (!_isPaused){
            // Takes one task per call; poll returns null when the queue is empty.
            Runnable task = _queue.poll();
            if (task != null) {
                schedule(task);
            }
        }
    }
}
