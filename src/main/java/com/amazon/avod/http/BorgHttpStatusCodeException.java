/*
 * An HttpStatusCodeException for Borg service calls that also carries BorgFailureDetails; the
 * parent receives the message, status code, optional raw error body and URL path.
 */
package com.amazon.avod.http;

import com.amazon.avod.core.BorgFailureDetails;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Variant of {@link com.amazon.avod.http.HttpStatusCodeException} for Borg service calls. This exception contains the {@link BorgFailureDetails} information.
 */
public class BorgHttpStatusCodeException extends HttpStatusCodeException {

    @Nonnull
    private final BorgFailureDetails mFailureDetails;

    public BorgHttpStatusCodeException(@Nonnull final String message, @Nonnull final BorgFailureDetails failureDetails, final int statusCode,
            @Nullable final byte[] serverErrorResponse, @Nonnull final String urlPath) {
        super(message, statusCode, serverErrorResponse, urlPath);
        // checkNotNull throws NullPointerException on null details, so getFailureDetails never
        // returns null.
        mFailureDetails = Preconditions.checkNotNull(failureDetails, "failureDetails");
    }

    @Nonnull
    public BorgFailureDetails getFailureDetails() {
        return mFailureDetails;
    }

}
