/*
 * A timeout policy that returns the same three values for every attempt and never reads the
 * context, so the timeouts stay the same across retries. The defaults are 5000 ms for
 * connectivity, 5000 ms for connect and 10000 ms for read. The instance has only final fields, so
 * any number of contexts can share it.
 */
package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.TimeoutPolicy;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Timeout policy that allows for the configuration of connectivity, connect,
 * and read timeouts.
 */
public class SimpleTimeoutPolicy implements TimeoutPolicy<AttemptContext> {
    public static final long DEFAULT_CONNECTIVITY_TIMEOUT_MILLIS =
            TimeUnit.SECONDS.toMillis(5);
    public static final long DEFAULT_CONNECT_TIMEOUT_MILLIS =
            TimeUnit.SECONDS.toMillis(5);
    public static final long DEFAULT_READ_TIMEOUT_MILLIS =
            TimeUnit.SECONDS.toMillis(10);

    private final long mConnectivityTimeoutMillis;
    private final long mConnectTimeoutMillis;
    private final long mReadTimeoutMillis;

    public SimpleTimeoutPolicy() {
        this(DEFAULT_CONNECTIVITY_TIMEOUT_MILLIS, DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DEFAULT_READ_TIMEOUT_MILLIS);
    }

    public SimpleTimeoutPolicy(final long connectivityTimeoutMillis,
                               final long connectTimeoutMillis,
                               final long readTimeoutMillis) {
        // Each value is checked in turn, and the first negative one is reported. Zero passes, and
        // what a zero timeout means is left to whoever reads these values.
        if (connectivityTimeoutMillis < 0L) {
            throw new IllegalArgumentException("connectivityTimeoutMillis < 0");
        } else if (connectTimeoutMillis < 0L) {
            throw new IllegalArgumentException("connectTimeoutMillis < 0");
        } else if (readTimeoutMillis < 0L) {
            throw new IllegalArgumentException("readTimeoutMillis < 0");
        }

        mConnectivityTimeoutMillis = connectivityTimeoutMillis;
        mConnectTimeoutMillis = connectTimeoutMillis;
        mReadTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public void before(@Nonnull final AttemptContext context) {
        // No-op
    }

    @Override
    public long getConnectTimeoutMillis(@Nonnull final AttemptContext context) {
        // The context parameter goes unused here and in the other two getters, so these getters do
        // not reject a null context.
        return mConnectTimeoutMillis;
    }

    @Override
    public long getConnectivityTimeoutMillis(
            @Nonnull final AttemptContext context) {
        return mConnectivityTimeoutMillis;
    }

    @Override
    public long getReadTimeoutMillis(@Nonnull final AttemptContext context) {
        return mReadTimeoutMillis;
    }
}
