package com.amazon.avod.capabilities.dcaps;

import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;

/**
 * A {@link HttpResponse.Handler} to parse the DCAPS response
 */
public class DCAPSResponseHandler implements HttpResponse.Handler<DCAPSResponse> {

    private final DCAPSServiceResponseParser mParser;

    public DCAPSResponseHandler() {
        mParser = new DCAPSServiceResponseParser();
    }

    @Override
    public DCAPSResponse process(final HttpResponse<DCAPSResponse> response) throws Exception {
        int responseCode = response.getResponseCode();
        byte[] responseBody = response.getBody();

        // Only 200 is treated as success, and then a body is mandatory. Every other status is
        // parsed as an error body.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            if (responseBody == null) {
                throw new MissingResponseBodyException("No response body");
            } else {
                return mParser.parse(response.getRequest(), response.getHeaders(), responseBody);
            }
        } else {
            try {
                // The body may be null here. Any parse failure lands in the catch below and ends
                // in the generic HttpStatusCodeException.
                DCAPSResponse dcapsResponse = mParser.parse(response.getRequest(), response.getHeaders(), responseBody);
                // A non-200 response whose body parses as a success also skips this branch and
                // ends as the generic exception.
                if (dcapsResponse.getErrorData().isPresent()) {
                    throw new DCAPSException(
                            String.format(
                                    "Failed response: %s (%s: %s)",
                                    dcapsResponse.getErrorData().get().getCode(),
                                    dcapsResponse.getErrorData().get().getMessage(),
                                    dcapsResponse.getErrorData().get().getDetails()),
                            dcapsResponse,
                            responseCode);
                } else {
                    // This should be a dead code path, but if we're here then it means we were able to parse
                    // the error response w/o any problem (otherwise we would have fallen into the catch
                    // block below), so at that point we can just fallback to throwing a more generic
                    // HttpStatusCodeException w/ just the response body included as the message
                    DLog.devf("DCAPS error response did not match expected format, falling back to generic HttpStatusCodeException");
                }
            } catch (Exception e) {
                // Rethrow if it's our module-specific exception
                if (e instanceof DCAPSException) {
                    // Only DCAPSException escapes. Every other exception raised while parsing the
                    // error body is swallowed.
                    throw e;
                }

                // Otherwise, fall through to a more generic exception and log for our own edification
                DLog.devf("There was an issue parsing the error response for DCAPS, falling back to generic HttpStatusCodeException");
            }

            // Kept out of the try block so the HttpStatusCodeException isn't caught by the catch block above
            String responseBodyString = response.getBody() == null
                    ? "null"
                    : new String(response.getBody(), CharsetUtils.getCharset(response.getHeaders()));

            // For example, a 503 with no body gives "Invalid response: 503 Service Unavailable
            // null".
            throw new HttpStatusCodeException(
                    String.format(
                            "Invalid response: %s %s %s",
                            responseCode,
                            response.getResponseMessage(),
                            responseBodyString),
                    responseCode,
                    responseBodyString);
        }
    }

    private static class DCAPSServiceResponseParser extends ServiceResponseParser<DCAPSResponse> {
        public DCAPSServiceResponseParser() {
            super(new DCAPSResponse.Parser());
        }

        @Nonnull
        @Override
        public String getSaveFilename(
                final Request<DCAPSResponse> request) {
            // Fixed name for saving DCAPS responses to a file, so each save overwrites the
            // previous one.
            return "dcaps_debug.json";
        }
    }
}
