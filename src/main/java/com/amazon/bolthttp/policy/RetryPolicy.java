package com.amazon.bolthttp.policy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether another attempt is made, and which exception is returned when none is.
 *
 * @param <C> the context the policy works on
 */
public interface RetryPolicy<C extends AttemptContext> {
    /**
     * Called once when the context is created, before any attempt.
     */
    void before(@Nonnull C context);

    /**
     * @return the exception to report once {@link #shouldRetry} returned false
     */
    @Nullable
    Exception getReturnedException(@Nonnull C context);

    /**
     * @return true if another attempt should be made
     */
    boolean shouldRetry(@Nonnull C context);
}
