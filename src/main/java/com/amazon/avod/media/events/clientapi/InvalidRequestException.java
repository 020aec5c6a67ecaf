package com.amazon.avod.media.events.clientapi;

import javax.annotation.Nullable;

/**
 * The service rejected a request, or it could not be built; sending it again would fail again.
 */
public class InvalidRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Object mResponseObject;

    /**
     * @param message what failed
     * @param cause why it failed
     * @param responseObject what the service answered, if anything
     */
    public InvalidRequestException(final String message, final Throwable cause, @Nullable final Object responseObject) {
        super(message, cause);
        mResponseObject = responseObject;
    }

    /**
     * @return what the service answered with the rejection, or null
     */
    @Nullable
    public Object getResponseObject() {
        return mResponseObject;
    }
}
