package com.amazon.avod.threading;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.playback.threading.WeakReferenceSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper for a scheduled execution service that keeps weak track of scheduled tasks
 * so that callers can wait for all of them to complete.
 */
public class ListeningScheduledThreadPoolExecutor {
    private final ListeningScheduledExecutorService mThreadPool;
    /**
     * Held weakly, so a future no longer referenced elsewhere can drop out and will not be
     * awaited.
     */
    @VisibleForTesting
    final Set<ListenableFuture<?>> mScheduledTasksInFlight = WeakReferenceSet.build();

    ListeningScheduledThreadPoolExecutor(final ListeningScheduledExecutorService threadPool) {
        mThreadPool = threadPool;
    }

    /**
     * Wait indefinitely to complete all outstanding requests.
     */
    public void awaitAllTasks() throws ExecutionException, InterruptedException {
        // Waits only for futures present at this call, and fails with an ExecutionException if any
        // of them failed.
        Futures.allAsList(mScheduledTasksInFlight).get();
    }

    public ListenableScheduledFuture<?> schedule(final Runnable command, final long delay, final TimeUnit unit) {
        final ListenableScheduledFuture<?> future = this.mThreadPool.schedule(command, delay, unit);
        // Tracked after scheduling; a task that already finished is still awaited harmlessly.
        mScheduledTasksInFlight.add(future);

        return future;
    }
}
