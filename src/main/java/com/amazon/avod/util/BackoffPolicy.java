package com.amazon.avod.util;

/**
 * How long to wait between the attempts of a retried operation. A policy keeps state: each wait
 * may be longer than the one before, until {@link #reset()}.
 */
public interface BackoffPolicy {
    /**
     * Sleeps for the next delay.
     *
     * @throws InterruptedException if interrupted while sleeping
     */
    void backoff() throws InterruptedException;

    /**
     * @return the next delay, in milliseconds; each call moves on to the following one
     */
    long nextBackoffMillis();

    /**
     * Starts the delays over from the first.
     */
    void reset();
}
