package com.amazon.avod.media.downloadservice.exceptions;

import javax.annotation.Nullable;

/**
 * The server answered a download with a status that is not a success.
 */
public class NetworkResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mResponseCode;
    private final String mResponseSource;

    /**
     * @param message what failed
     * @param responseCode the HTTP status of the response
     * @param responseSource the source that the response names, if any
     */
    public NetworkResponseException(final String message, final int responseCode, @Nullable final String responseSource) {
        super(message);
        mResponseCode = responseCode;
        mResponseSource = responseSource;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    @Nullable
    public String getResponseSource() {
        return mResponseSource;
    }
}
