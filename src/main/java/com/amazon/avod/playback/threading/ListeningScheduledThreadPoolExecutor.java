/*
 * Schedules runnables on a wrapped listening executor and records each returned future, so a
 * caller can later block until every recorded task has finished.
 */
package com.amazon.avod.playback.threading;

import android.support.annotation.VisibleForTesting;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a {@link ListeningScheduledExecutorService} so that the returned {@link ListenableScheduledFuture}s
 * accept callbacks, and tracks which scheduled tasks have not yet finished.
 */
public class ListeningScheduledThreadPoolExecutor {

    private final ListeningScheduledExecutorService mThreadPool;

    @VisibleForTesting
    final Set<ListenableFuture<?>> mScheduledTasksInFlight = WeakReferenceSet.build();

    /* package */ ListeningScheduledThreadPoolExecutor(final ListeningScheduledExecutorService threadPool) {
        mThreadPool = threadPool;
    }

    /**
     * Blocks until all scheduled tasks are complete.
     */
    public void awaitAllTasks() throws ExecutionException, InterruptedException {
        // Waits only on the tasks in the set at the moment of the call; tasks scheduled afterwards
        // are not included. If any task failed, get throws ExecutionException; an empty set
        // returns at once.
        Futures.allAsList(mScheduledTasksInFlight).get();
    }

    public ListenableScheduledFuture<?> schedule(final Runnable command,
                                                 final long delay,
                                                 final TimeUnit unit) {
        final ListenableScheduledFuture<?> task = mThreadPool.schedule(command, delay, unit);
        // Recording happens after scheduling, so a task with zero delay may already have run;
        // allAsList still accepts an already completed future.
        mScheduledTasksInFlight.add(task);
        return task;
    }
}
