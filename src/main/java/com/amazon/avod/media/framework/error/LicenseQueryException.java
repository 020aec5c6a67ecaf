package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.MediaApi;
import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Creates an exception to convey license query failures of LVS.
 */
@MediaApi
public class LicenseQueryException extends Exception {
    private static final long serialVersionUID = -815972966755182102L;
    private final MediaErrorCode mErrorCode;

    /**
     * Ctor
     * @param errorCode code for the internal exception.
     * @param message The error description
     * @param cause The Throwable which caused this exception
     */
    public LicenseQueryException(final MediaErrorCode errorCode, final String message, final Throwable cause) {
        // The cause is kept for exception chaining.
        super(message, cause);
        // Stored unchecked. getErrorCode() is @Nonnull, so callers must pass a non-null code.
        mErrorCode = errorCode;
    }

    /**
     * @return error code
     */
    @Nonnull
    public MediaErrorCode getErrorCode() {
        return mErrorCode;
    }
}
