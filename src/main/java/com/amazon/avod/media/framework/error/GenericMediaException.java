package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * This exception is used to wrap any instances of java.lang.Throwable that are not already instances of MediaException, when we
 * want to surface the exception externally.
 */
public class GenericMediaException extends MediaException {

    private static final long serialVersionUID = -5457240451699040043L;

    /**
     * @param cause the Throwable to wrap
     * @param errorCode the code to report on surfacing the cause to external clients.
     */
    public GenericMediaException(final Throwable cause, @Nonnull final MediaErrorCode errorCode) {
        // A per-instance error code. The external code is exactly the one passed in, and the
        // reportable string is "GenericMediaException:<name of errorCode>".
        super(new MediaInternalErrorCode() {
            @Override
            public MediaErrorCode getExternalCode() {
                return errorCode;
            }

            @Nonnull
            @Override
            public String toReportableString() {
                return String.format("GenericMediaException:%s", errorCode.getName());
            }
        }, createMessageFromCause(cause), cause);
    }

    /**
     * Returns null for a null cause, so the exception then has a null message.
     */
    private static String createMessageFromCause(final Throwable cause) {
        String nestedMessage = null;
        if (cause != null) {
            final String causeExceptionClass = cause.getClass().getSimpleName();
            final String callSiteString = cause.getStackTrace()[0].toString();
            // Uses the top frame of the cause's stack trace. For example: "IOException:reset at
            // Foo.bar(Foo.java:10)".
            nestedMessage = String.format("%s:%s at %s", causeExceptionClass, cause.getLocalizedMessage(), callSiteString);
        }
        return nestedMessage;
    }

    /**
     * If the provided cause is not a MediaException then wrap that cause in a GenericMediaException, otherwise do nothing.
     * @param cause the Throwable to wrap
     * @param errorCode the code to report on surfacing the cause to external clients.
     */
    public static MediaException wrapIfNeeded(final Throwable cause, @Nonnull final MediaErrorCode errorCode) {
        MediaException mediaException = CastUtils.castTo(cause, MediaException.class);
        // A null cast result is taken to mean the cause is not a MediaException. Otherwise the
        // cast result is returned and errorCode is not used.
        if (mediaException == null) {
            DLog.devf("Wrapping %s in a GenericMediaException", cause.getClass());
            mediaException = new GenericMediaException(cause, errorCode);
        }

        return mediaException;
    }
}
