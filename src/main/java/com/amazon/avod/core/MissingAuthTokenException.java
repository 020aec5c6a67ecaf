package com.amazon.avod.core;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * No auth token could be had for a call that needs one; a network failure like any other, so the call may be retried.
 */
public class MissingAuthTokenException extends IOException {
    public MissingAuthTokenException(@Nullable final String message) {
        super(message);
    }

    public MissingAuthTokenException(@Nullable final String message, @Nullable final Throwable cause) {
        super(message, cause);
    }
}
