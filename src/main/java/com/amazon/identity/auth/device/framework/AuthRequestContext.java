package com.amazon.identity.auth.device.framework;

import java.util.UUID;

/**
 * Settings of one authenticated request: how long it may take, and an id that ties its log lines
 * together.
 */
public class AuthRequestContext {
    /** Thirty seconds. */
    public static final int DEFAULT_TIMEOUT_MS = 30_000;

    private final int mTimeoutMs;
    private final String mRequestId = UUID.randomUUID().toString();

    public AuthRequestContext() {
        this(DEFAULT_TIMEOUT_MS);
    }

    public AuthRequestContext(final int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    /** @return the connect and read timeout of the request, in milliseconds */
    public int getTimeoutMs() {
        return mTimeoutMs;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
