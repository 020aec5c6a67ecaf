package com.amazon.avod.threading;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Told before and after each task that a {@link com.amazon.avod.threading.internal.ProfiledThreadPoolExecutor} runs.
 */
public interface ExecutorHook {
    /**
     * Called on the worker thread just before the task runs.
     */
    void onBeforeExecute(@Nonnull Runnable runnable);

    /**
     * Called on the worker thread just after the task ran.
     *
     * @param throwable what the task threw, or null if it completed normally
     */
    void onAfterExecute(@Nonnull Runnable runnable, @Nullable Throwable throwable);
}
