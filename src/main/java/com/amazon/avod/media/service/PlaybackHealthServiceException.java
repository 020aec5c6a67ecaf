package com.amazon.avod.media.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * A basic wrapper around an exception in the Playback Health Service.
 *
 * See {@link PlaybackHealthServiceError} for the list of supported errors.
 */
public class PlaybackHealthServiceException extends AVODRemoteException {
    /** A set of keys in the response from the remote service call. */
    private static final String MESSAGE = "message";
    private static final String ERROR_CODE = "errorCode";

    /** Error code used when no remote error payload is present. */
    private static final String UNKNOWN_ERROR_CODE = "Unknown";

    /**
     * Null unless built from a JSON payload. Both getters below choose their source based on this.
     */
    private final JSONObject mError;

    /**
     * Constructs a new exception with {@code message} as its detail message.
     *
     * @param message The detailed message
     */
    public PlaybackHealthServiceException(final String message) {
        this(message, null);
    }

    /**
     * Constructs a new exception with {@code message} as its detail message and {@code cause}
     * Throwable that caused this exception.
     *
     * @param message The detailed message
     * @param cause The Throwable that caused this exception.
     */
    public PlaybackHealthServiceException(final String message, final Throwable cause) {
        super(message, cause);
        mError = null;
    }

    /**
     * Constructs a new exception that wraps a remote error from the playback service
     *
     * @param error Error payload from the playback service
     */
    public PlaybackHealthServiceException(final JSONObject error) {
        super(error);
        mError = error;
    }

    @Nonnull
    @Override
    public String getErrorCode() {
        // UNKNOWN_ERROR_CODE is used only when there is no payload. A payload that lacks the
        // errorCode key does not fall back to it.
        return mError != null
                ? mError.optString(ERROR_CODE)
                : UNKNOWN_ERROR_CODE;
    }

    @Override
    public String getMessage() {
        // A payload message is passed through DLog.sanitize_avod_message. Exceptions built from a
        // plain message return it unchanged.
        return mError != null
                ? DLog.sanitize_avod_message(mError.optString(MESSAGE))
                : super.getMessage();
    }
}
