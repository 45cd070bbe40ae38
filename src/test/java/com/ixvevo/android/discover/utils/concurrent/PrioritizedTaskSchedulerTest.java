/*
 * Checks PrioritizedTaskScheduler with 1 as its second constructor argument, under which one task
 * is handed out at a time. The executor only collects runnables, so the test decides when each one
 * runs and can count how many the scheduler has handed out. The first test checks the order in
 * which waiting tasks leave the queue; the second checks which priorities cancel the running task
 * when preemption is allowed.
 */
package com.ixvevo.android.discover.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/** Tasks are handed to an executor that only collects them, and the test runs them in turn. */
public class PrioritizedTaskSchedulerTest {

    private final List<Runnable> _handedOut = new ArrayList<Runnable>();
    private final Executor _executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            _handedOut.add(command);
        }
    };

    @Test
    public void waitingTasksRunLowestPriorityFirstAndNullLast() {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1);
        List<String> ran = new ArrayList<String>();

        scheduler.schedule(record(ran, "running"), 9);
        scheduler.schedule(record(ran, "none"), null);
        scheduler.schedule(record(ran, "5"), 5);
        scheduler.schedule(record(ran, "1"), 1);
        scheduler.schedule(record(ran, "5 again"), 5);
        // Size is re-read on every pass because running a handed-out task lets the scheduler hand
        // out the next one, so the list grows while the loop walks it.
        for (int i = 0; i < _handedOut.size(); i++) {
            _handedOut.get(i).run();
        }

        // running went out at once because nothing was running; the rest ran in ascending
        // priority, 1 and then the two 5s in scheduling order, with null last.
        assertEquals(Arrays.asList("running", "1", "5", "5 again", "none"), ran);
    }

    @Test
    public void onlyAHigherPriorityPreemptsTheRunningTask() {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(_executor, 1,
                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        FutureTask<Void> low = task();
        FutureTask<Void> lower = task();
        FutureTask<Void> high = task();

        scheduler.schedule(low, 5);
        scheduler.schedule(lower, 7);
        // Priority 7 is lower than the running 5, so it waits and does not cancel anything.
        assertFalse(low.isCancelled());

        scheduler.schedule(high, 1);
        // 1 beats the running 5, so low is cancelled and high is handed out: two runnables in
        // total, low's and high's.
        assertTrue(low.isCancelled());
        assertEquals(2, _handedOut.size());
        // Running high's runnable completes it, and the scheduler then hands out the waiting task,
        // giving a third entry.
        _handedOut.get(1).run();
        assertTrue(high.isDone() && !high.isCancelled());
        assertEquals(3, _handedOut.size());
    }

    private static Runnable record(final List<String> ran, final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    private static FutureTask<Void> task() {
        return new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
    }
}
