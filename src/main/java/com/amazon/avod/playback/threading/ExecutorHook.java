package com.amazon.avod.playback.threading;

import javax.annotation.Nonnull;

/**
 * Called by a profiled executor around each task it runs.
 */
public interface ExecutorHook {
    /**
     * Called on the worker thread just before the task runs.
     */
    void onBeforeExecute(@Nonnull Runnable runnable);

    /**
     * Called on the worker thread just after the task ran, whether or not it threw.
     */
    void onAfterExecute(@Nonnull Runnable runnable);
}
