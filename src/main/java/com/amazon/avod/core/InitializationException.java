/*
 * Carries a non-null InitializationErrorCode with the usual message and cause, checks the code at
 * construction, and puts the code in front of every message it reports.
 */
package com.amazon.avod.core;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thrown when a component cannot initialize; carries the {@link InitializationErrorCode} that the
 * application reports for it.
 */
public class InitializationException extends Exception {
    private final InitializationErrorCode mErrorCode;

    public InitializationException(@Nonnull final InitializationErrorCode errorCode, @Nullable final String message) {
        super(message);
        // checkNotNull throws NullPointerException on a null code, so getErrorCode never returns
        // null.
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    public InitializationException(@Nonnull final InitializationErrorCode errorCode, @Nullable final String message,
            @Nullable final Throwable cause) {
        super(message, cause);
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
    }

    @Nonnull
    public InitializationErrorCode getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getMessage() {
        // IDENTITY_UNKNOWN with message "x" gives "IDENTITY_UNKNOWN: x"; a null message is
        // formatted as "null".
        return String.format("%s: %s", mErrorCode, super.getMessage());
    }
}
