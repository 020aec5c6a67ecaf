package com.amazon.bolthttp;

import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * Provides the executors on which the HTTP client runs its work, one per {@link ExecutorType}.
 * Each executor must use a {@link java.util.concurrent.PriorityBlockingQueue}.
 */
public interface ThreadingModel {
    /**
     * The kinds of work the client runs.
     */
    enum ExecutorType {
        /**
         * Bookkeeping of in-flight requests and callbacks; always single threaded.
         */
        OVERLORD,
        /**
         * Blocking network calls.
         */
        NETWORK,
        /**
         * Response parsing.
         */
        CPU,
        /**
         * Disk access.
         */
        DISK
    }

    @Nonnull
    ThreadPoolExecutor getExecutor(@Nonnull ExecutorType type);
}
