package com.amazon.avod.core;

import com.amazon.avod.http.BorgHttpStatusCodeException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpResponse;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;

/**
 * Handles Borg response status codes and extracts relevant failure details from the response.
 *
 * @param <T> The Parser response type.
 */
public class BorgTransformResponseHandler<T> implements HttpResponse.Handler<T> {
    /**
     * Six placeholders are filled in order: path, status code, error id, message, request id and
     * atom source failures. %n gives the platform line separator.
     */
    private static final String ERROR_MESSAGE = "Failed Borg %s response.%nHTTP: %s%nError: %s%nMessage: %s%nRequestId: %s%nAtomSourceFailures: %s";

    private final Parser<T> mParser;
    private final String mTransformPath;
    /**
     * Starts as EMPTY, so getErrorId returns absent before any response has been processed.
     */
    private BorgFailureDetails mFailureDetails = BorgFailureDetails.EMPTY;

    /**
     * Constructs a new Borg response handler with a given parser and name. The parser is used to read the response body
     * in the case of an HTTP 200 response code. The name is used as part of the error message.
     *
     * @param parser        A parser instance to read the response. Should not be {@code null}.
     * @param transformPath A textual label used in any error messages to indicate the HTTP request path that was being
     *                      called. Should not be {@code null}.
     */
    public BorgTransformResponseHandler(final @Nonnull Parser<T> parser,
                                        final @Nonnull String transformPath) {
        mParser = Preconditions.checkNotNull(parser, "parser");
        mTransformPath = Preconditions.checkNotNull(transformPath, "transformPath");
    }

    /** Returns the Borg error ID if there was a service error. */
    public @Nonnull Optional<String> getErrorId() {
        // Reflects only the most recent call to process, and is absent after a 200 response.
        return mFailureDetails.getErrorId();
    }

    @Override
    public T process(final @Nonnull HttpResponse<T> response) throws Exception {
        // Reset first so that details from an earlier failed response never carry over to this
        // one.
        mFailureDetails = BorgFailureDetails.EMPTY;
        final int statusCode = response.getResponseCode();
        switch (statusCode) {
            // Only 200 is parsed. Every other status, including other 2xx codes, goes to the
            // failure branch.
            case HttpURLConnection.HTTP_OK:
                final byte[] body = response.getBody();
                if (body != null) {
                    return mParser.parse(response.getRequest(), response.getHeaders(), body);
                }
                // A 200 with a null body is treated as an error rather than producing a null
                // result.
                throw new MissingResponseBodyException("No response body");
            default:
                mFailureDetails = BorgFailureDetails.fromBody(response.getBody());
                // Any absent failure detail prints as "null" because of orNull.
                final String message = String.format(ERROR_MESSAGE, mTransformPath, statusCode,
                        mFailureDetails.getErrorId().orNull(), mFailureDetails.getErrorMessage().orNull(),
                        mFailureDetails.getRequestId().orNull(), mFailureDetails.getAtomSourceFailures().orNull());

                // The full message is logged before the exception is thrown, so it is recorded
                // even if a caller swallows the exception.
                DLog.errorf(message);
                throw new BorgHttpStatusCodeException(
                        message,
                        mFailureDetails,
                        statusCode,
                        response.getBody(),
                        CharsetUtils.getCharset(response.getHeaders()).name());
        }
    }
}
