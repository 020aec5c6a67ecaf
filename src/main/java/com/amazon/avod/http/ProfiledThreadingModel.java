/*
 * Builds four fixed-size daemon thread pools at construction, one for each executor type it
 * serves, and hands them out by type. Each pool orders waiting work by priority and lets idle
 * threads end.
 */
package com.amazon.avod.http;

import com.amazon.bolthttp.ThreadingModel;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.EnumMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * The {@link ThreadingModel} of the app's HTTP client: one pool per executor type, with named
 * threads so that traces and thread dumps show which pool ran the work.
 */
@ThreadSafe
class ProfiledThreadingModel implements ThreadingModel {
    private static final int NETWORK_THREADS = 6;
    private static final int CPU_THREADS = 2;
    private static final int DISK_THREADS = 1;
    private static final long KEEP_ALIVE_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private final EnumMap<ExecutorType, ThreadPoolExecutor> mExecutors = new EnumMap<>(ExecutorType.class);

    ProfiledThreadingModel() {
        // With a single thread, OVERLORD tasks run one at a time.
        mExecutors.put(ExecutorType.OVERLORD, createExecutor(ExecutorType.OVERLORD, 1));
        mExecutors.put(ExecutorType.NETWORK, createExecutor(ExecutorType.NETWORK, NETWORK_THREADS));
        mExecutors.put(ExecutorType.CPU, createExecutor(ExecutorType.CPU, CPU_THREADS));
        mExecutors.put(ExecutorType.DISK, createExecutor(ExecutorType.DISK, DISK_THREADS));
    }

    @Nonnull
    @Override
    public ThreadPoolExecutor getExecutor(@Nonnull final ExecutorType type) {
        return mExecutors.get(type);
    }

    private static ThreadPoolExecutor createExecutor(@Nonnull final ExecutorType type, final int numThreads) {
        // Core and maximum sizes are equal and the priority queue is unbounded, so a pool never
        // grows past numThreads. The queue has no comparator, so queued tasks must be Comparable.
        // Threads are named like Bolt-NETWORK-0.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(numThreads, numThreads, KEEP_ALIVE_MILLIS,
                TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                new ThreadFactoryBuilder().setNameFormat("Bolt-" + type.name() + "-%d").setDaemon(true).build());
        // Idle threads, core ones included, end after KEEP_ALIVE_MILLIS (60000 ms), so an unused
        // pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
