package com.amazon.identity.auth.device.framework;

import java.io.IOException;

/**
 * How often, and after how long, a failed connection attempt is made again: up to a number of
 * attempts, waiting twice as long before each.
 */
public class RetryLogic {
    private final int mMaxAttempts;
    private final long mFirstDelayMs;

    public RetryLogic(final int maxAttempts, final long firstDelayMs) {
        mMaxAttempts = maxAttempts;
        mFirstDelayMs = firstDelayMs;
    }

    /** @return logic that never retries */
    public static RetryLogic noRetry() {
        return new RetryLogic(1, 0);
    }

    /**
     * @param attempt the attempt that failed, counted from 1
     */
    public boolean shouldRetry(final int attempt, final IOException failure) {
        return attempt < mMaxAttempts;
    }

    /**
     * @param attempt the attempt that failed, counted from 1
     * @return how long to wait before the next attempt
     */
    public long getDelayMs(final int attempt) {
        return mFirstDelayMs << Math.min(attempt - 1, 20);
    }
}
