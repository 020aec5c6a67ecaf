package com.amazon.identity.auth.device.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cached thread pool whose threads are named after the pool, numbered, and do not keep the
 * process alive.
 */
public class NamedExecutor implements Executor {
    private final ExecutorService mExecutor;

    public NamedExecutor(final String name) {
        final AtomicInteger count = new AtomicInteger();
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                final Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public void execute(final Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
