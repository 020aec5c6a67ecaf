package com.amazon.avod.media.framework.error;

import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * Abstract base class for all media exceptions.
 */
public abstract class MediaException extends Exception {

    private static final long serialVersionUID = 1L;
    
    private final MediaInternalErrorCode mErrorCode;
    
    private final URL mURL;

    /**
     * @param errorCode code for the internal exception
     * @param message causing message
     * @param cause The Throwable which caused this exception
     */
    public MediaException(final MediaInternalErrorCode errorCode, final String message, final Throwable cause) {
        this(errorCode, message, cause, null);
    }

    /**
     * @param errorCode code for the internal exception
     * @param message causing message
     * @param cause The Throwable which caused this exception
     * @param url request url
     */
    public MediaException(final MediaInternalErrorCode errorCode, final String message, final Throwable cause, @Nullable final URL url) {
        super(message, cause);
        // A null code is rejected with IllegalArgumentException, so mErrorCode is never null in
        // equals or toString.
        Preconditions.checkArgument(errorCode != null);
        mErrorCode = errorCode;
        mURL = url;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaException)) {
            return false;
        }
        final MediaException that = (MediaException) o;
        // Equality uses only the error code and URL. Message and cause are ignored.
        if (!mErrorCode.equals(that.mErrorCode)) {
            return false;
        }
        if (mURL != null) {
            // URLs are compared as strings because URL.equals may resolve host names over the
            // network.
            return that.mURL != null && mURL.toString().equals(that.mURL.toString());
        } else {
            return that.mURL == null;
        }
    }

    public MediaInternalErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return Integer error code value
     */
    public int getIntegerErrorCode() {
        // The default for subclasses without a numeric code. DrmLicensingException overrides it.
        return -1;
    }

    @Nullable
    public URL getUrl() {
        return mURL;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mErrorCode, mURL);
    }

    @Override
    public String toString() {
        final String superString = String.format("%s of type: %s. Message: %s",
                this.getClass().getSimpleName(), getErrorCode(), this.getMessage());
        final Throwable cause = getCause();
        if (cause != null) {
            // The cause's message is sanitized before being shown. When the result is null, the
            // cause's class simple name is shown instead.
            final String scrubbedMessage = DLog.sanitize_avod_message(cause.getMessage());
            final String causeString = scrubbedMessage == null ? cause.getClass().getSimpleName() : scrubbedMessage;
            return String.format("%s | Caused by: %s", superString, causeString);
        }
        return superString;
    }



}
