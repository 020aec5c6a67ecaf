package com.amazon.avod.media.framework.executors;

import java.util.concurrent.Callable;

/**
 * A task that a {@link TimeoutScheduledExecutor} cancels when it runs longer than its timeout.
 */
public interface TimeoutTask {
    /**
     * @return how long the task may run, in nanoseconds
     */
    long getTimeoutInNanos();

    /**
     * Called when the task is cancelled, whether by its timeout or by a caller.
     */
    void onCancel();

    /**
     * Called after the task has run, whatever its outcome.
     */
    void postRun();

    /**
     * A {@link Runnable} with a timeout.
     */
    interface TimeoutRunnable extends TimeoutTask, Runnable {
    }

    /**
     * A {@link Callable} with a timeout.
     *
     * @param <T> the result type
     */
    interface TimeoutCallable<T> extends TimeoutTask, Callable<T> {
    }
}
