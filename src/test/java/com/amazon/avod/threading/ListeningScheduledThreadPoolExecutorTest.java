/*
 * Schedules delayed tasks on executors built by ScheduledExecutorBuilder and checks three things:
 * awaitAllTasks returns only after the tasks have run, pool threads are named from the builder's
 * arguments, and a task's exception comes out of awaitAllTasks wrapped in an ExecutionException.
 */
package com.amazon.avod.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Executors built by {@link ScheduledExecutorBuilder}: thread naming, and waiting for all scheduled tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class ListeningScheduledThreadPoolExecutorTest {
    @Test
    public void awaitAllTasksWaitsForEveryScheduledTaskOnNamedThreads() throws Exception {
        final ListeningScheduledThreadPoolExecutor executor = ScheduledExecutorBuilder
                .newBuilder("Sched Test", "a", "b")
                .withFixedThreadPoolSize(2)
                .buildListeningExecutor();
        final Set<String> threadNames = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < 3; i++) {
            // The delays of 50, 100 and 150 ms make each recorded string distinct even when two
            // tasks run on the same one of the two threads, so the set must reach three entries.
            final int delay = 50 * (i + 1);
            executor.schedule(() -> threadNames.add(Thread.currentThread().getName() + "@" + delay),
                    delay, TimeUnit.MILLISECONDS);
        }

        executor.awaitAllTasks();

        assertEquals(3, threadNames.size());
        for (final String name : threadNames) {
            // "Sched Test" with parts "a" and "b" gives names like SchedTest:a:b-0, and the index
            // is 0 or 1 because the pool has two threads.
            assertTrue(name, name.matches("SchedTest:a:b-[01]@\\d+"));
        }
    }

    @Test
    public void awaitAllTasksReportsAFailedTask() throws Exception {
        final ListeningScheduledThreadPoolExecutor executor = ScheduledExecutorBuilder
                .newBuilder("Failing").buildListeningExecutor();
        executor.schedule(() -> {
            throw new IllegalStateException("task failed");
        }, 10, TimeUnit.MILLISECONDS);

        try {
            executor.awaitAllTasks();
            fail("a failed task must surface");
        } catch (final ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
