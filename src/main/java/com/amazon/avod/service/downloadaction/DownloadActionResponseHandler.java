/*
 * Adapts an HTTP response into DownloadActions for the service client. It first checks that a body
 * is present, then hands parsing to a DownloadActionObjectMapperParser that is bound to a single
 * title ID.
 */
package com.amazon.avod.service.downloadaction;

import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.bolthttp.HttpResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Response handler for a response from the {@link DownloadActionServiceClient}.
 */
class DownloadActionResponseHandler implements HttpResponse.Handler<DownloadActions> {
    private final DownloadActionObjectMapperParser mDownloadActionObjectParser;

    @VisibleForTesting
    DownloadActionResponseHandler(@Nonnull final DownloadActionObjectMapperParser downloadActionObjectMapperParser) {
        mDownloadActionObjectParser = Preconditions.checkNotNull(downloadActionObjectMapperParser,
                "downloadActionObjectMapperParser");
    }

    public DownloadActionResponseHandler(@Nonnull final String titleId) {
        this(new DownloadActionObjectMapperParser(titleId));
    }

    @Override
    @Nonnull
    public DownloadActions process(@Nonnull HttpResponse<DownloadActions> httpResponse) throws MissingResponseBodyException {
        Preconditions.checkNotNull(httpResponse, "response");
        final byte[] responseBody = httpResponse.getBody();
        // A null body is reported as an exception rather than as an empty result, so callers can
        // tell a missing body apart from an unparsable one.
        if (responseBody == null) {
            throw new MissingResponseBodyException("No response body");
        }
        final DownloadActions results;
            try {
                // The request and headers are passed through unchanged. The parser checks them for
                // null but builds its result from the body bytes alone.
                results = mDownloadActionObjectParser.parse(httpResponse.getRequest(), httpResponse.getHeaders(), responseBody);
            } catch (IOException e) {
                // An unparsable response yields an empty result instead of an error
                return new DownloadActions();
            }
        return results;
    }
}
