package com.amazon.avod.capabilities.dcaps;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The device capabilities service answered a registration with an error response of its own
 * format.
 */
public class DCAPSException extends Exception {
    private final DCAPSResponse mResponse;
    private final int mResponseCode;

    /**
     * @param message what the error response says
     * @param response the parsed error response
     * @param responseCode the HTTP status code of the response
     */
    public DCAPSException(@Nullable final String message, @Nonnull final DCAPSResponse response, final int responseCode) {
        super(message);
        mResponse = Preconditions.checkNotNull(response, "response");
        mResponseCode = responseCode;
    }

    @Nonnull
    public DCAPSResponse getResponse() {
        return mResponse;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
