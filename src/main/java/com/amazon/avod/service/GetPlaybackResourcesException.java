package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.util.DLog;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * GetPlaybackResources-specific error response
 *
 */
public class GetPlaybackResourcesException extends AVODRemoteException {

    private static final String ERROR_CODE = "errorCode";
    private static final String UNKNOWN_ERROR_CODE = "Unknown";
    private static final String MESSAGE = "message";
    private static final String TYPE = "type";
    private static final String UNKNOWN_ERROR_TYPE = "Unknown";

    private final JSONObject mError;

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * <p> Note that the detail message associated with {@code cause} is <i>not</i> automatically incorporated into this exception's detail message.
     *
     * @param message The detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     *
     * @param cause The cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is permitted, and indicates
     *              that the cause is nonexistent or unknown.)
     */
    public GetPlaybackResourcesException(final String message, final Throwable cause) {
        super(message, cause);
        // No JSON error is kept, so getErrorCode, getMessage and getType all take their fallback
        // paths.
        this.mError = null;
    }

    /**
     * Constructs a new exception with the specified detail message and cause.
     *
     * <p> Note that the detail message associated with {@code cause} is <i>not</i> automatically incorporated into this exception's detail message.
     *
     * @param url    The URL of the request that generated this exception.
     * @param message The detail message (which is saved for later retrieval by the {@link #getMessage()} method).
     * @param error  The error information.
     *               Can be <tt>null</tt>, in which case it is considered that there was no further information about the error.
     * @param cause  The cause (which is saved for later retrieval by the {@link #getCause()} method). (A null value is permitted, and indicates
     *               that the cause is nonexistent or unknown.)
     */
    public GetPlaybackResourcesException(@Nullable final URL url, final String message, @Nullable final JSONObject error, final Throwable cause) {
        super(url, message, error, cause);
        mError = error;
    }

    public GetPlaybackResourcesException(final JSONObject error) {
        super(error);
        this.mError = error;
    }

    @Nonnull
    @Override
    public String getErrorCode() {
        // optString returns an empty string for a missing key, never null. "Unknown" is returned
        // only when there is no error object at all.
        final String errorCode = mError != null ? mError.optString(ERROR_CODE) : null;
        return errorCode != null ? errorCode : UNKNOWN_ERROR_CODE;
    }

    @Override
    public String getMessage() {
        // With an error object, the message comes from its "message" field after sanitizing. The
        // superclass message is used only when there is no error object.
        return mError != null ? DLog.sanitize_avod_message(mError.optString(MESSAGE)) : super.getMessage();
    }

    @Nonnull
    public String getType() {
        // A missing "type" field gives an empty string. "Unknown" is returned only when there is
        // no error object.
        return mError != null ? mError.optString(TYPE) : UNKNOWN_ERROR_TYPE;
    }
}
