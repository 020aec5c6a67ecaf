package com.amazon.bolthttp;

import com.amazon.bolthttp.internal.Logger;

import javax.annotation.Nonnull;

/**
 * Receives the log output of the HTTP client.
 */
public interface LogEmitter {
    String getStackTraceString(@Nonnull Throwable tr);

    void log(@Nonnull Logger.Type type, @Nonnull String tag, @Nonnull String message);
}
