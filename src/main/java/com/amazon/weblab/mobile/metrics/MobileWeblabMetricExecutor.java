package com.amazon.weblab.mobile.metrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The single background thread on which the weblab library creates and records its metrics, so
 * that callers never wait for them.
 */
final class MobileWeblabMetricExecutor {
    private static final MobileWeblabMetricExecutor INSTANCE = new MobileWeblabMetricExecutor();

    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            final Thread thread = new Thread(runnable, "MobileWeblabMetrics");
            thread.setDaemon(true);
            return thread;
        }
    });

    private MobileWeblabMetricExecutor() {
    }

    static MobileWeblabMetricExecutor getInstance() {
        return INSTANCE;
    }

    ExecutorService getExecutorService() {
        return mExecutorService;
    }
}
