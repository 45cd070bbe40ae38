package com.ixvevo.android.discover.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A TaskScheduler whose waiting tasks run in priority order: the lower priority by compareTo runs
 * first, a null priority runs after every other, and equal priorities run in scheduling order.
 * With preemption allowed, a task that outranks the lowest running one while the scheduler is full
 * takes its place, and the preempted task is cancelled.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> extends TaskScheduler {

    public enum PreemptionOptions {
        ALLOWED,
        NOT_ALLOWED
    }

    private final PreemptionOptions _preemptionOptions;
    private long _sequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
    }

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
        super(executor, new PriorityBlockingQueue<Runnable>(), maxSimultaneousTasks);
        _preemptionOptions = preemptionOptions;
    }

    /**
     * Schedule the given task at the given priority. The same task may be scheduled again with a
     * new priority; a FutureTask runs only once.
     */
    @SuppressWarnings("unchecked")
    public synchronized void schedule(Runnable task, P priority) {
        PrioritizedTask entry = new PrioritizedTask(task, priority, _sequence++);

        PrioritizedTask lowest = null;
        if (_preemptionOptions == PreemptionOptions.ALLOWED && !hasCapacityToRun()) {
            for (Runnable running : getRunningTasks()) {
                if (lowest == null || lowest.compareTo((PrioritizedTask) running) < 0) {
                    lowest = (PrioritizedTask) running;
                }
            }
        }

        // Queued first, so the slot freed by the preemption below goes to the best waiting task.
        schedule(entry);

        if (lowest != null && entry.compareTo(lowest) < 0) {
            if (lowest._task instanceof Future) {
                ((Future<?>) lowest._task).cancel(true);
            }
            cancel(lowest);
        }
    }

    private class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
        private final Runnable _task;
        private final P _priority;
        private final long _sequence;

        PrioritizedTask(Runnable task, P priority, long sequence) {
            _task = task;
            _priority = priority;
            _sequence = sequence;
        }

        @Override
        public void run() {
            _task.run();
        }

        @Override
        public int compareTo(PrioritizedTask another) {
            int result;
            if (_priority == null || another._priority == null) {
                result = (_priority == null ? 1 : 0) - (another._priority == null ? 1 : 0);
            } else {
                result = _priority.compareTo(another._priority);
            }
            return result != 0 ? result : Long.compare(_sequence, another._sequence);
        }
    }
}
