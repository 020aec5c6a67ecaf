/*
 * Decides which failed requests are retried, on top of SimpleRetryPolicy's attempt limit and
 * delay. An HTTP status exception is retried unless its status is in NON_RETRIABLE_HTTP_CODES. A
 * remote service exception is retried only when its error code is CDP_AUTH_ERROR. Any other
 * exception is not retried.
 */
package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.HttpStatusCodeException;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.google.common.collect.Sets;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

public class ResponseRetryPolicy extends SimpleRetryPolicy
{
    /**
     * OAuthAuthenticatingHttpInterceptor also reads this code and invalidates the cached bearer
     * token when it sees it, so the retry allowed below goes out with a newly fetched token.
     */
    public static final String CDP_AUTH_ERROR = "CDP.Authorization";
    private static final Set<Class<? extends Exception>> EMPTY_SET = new HashSet<Class<? extends Exception>>();
    /**
     * HTTP status codes for which a request is not retried.
     */
    private static final Set<Integer> NON_RETRIABLE_HTTP_CODES = Sets.newHashSet(
            304, // Not Modified
            HttpURLConnection.HTTP_BAD_REQUEST,
            HttpURLConnection.HTTP_NOT_FOUND,
            HttpURLConnection.HTTP_BAD_METHOD,
            HttpURLConnection.HTTP_NOT_ACCEPTABLE,
            HttpURLConnection.HTTP_CONFLICT,
            HttpURLConnection.HTTP_GONE,
            HttpURLConnection.HTTP_LENGTH_REQUIRED,
            HttpURLConnection.HTTP_PRECON_FAILED,
            413, // Payload Too Large
            414, // HTTP_REQUEST_URI_TOO_LONG
            415, // HTTP_UNSUPPORTED_TYPE
            417, // Expectation Failed
            421, // HTTP_MISDIRECTED_REQUEST
            422, // Unprocessable Entity
            426, // HTTP_UPGRADE_REQUIRED
            429, // HTTP_TOO_MANY_REQUESTS
            431, // HTTP_REQ_HEADERS_TOO_LARGE
            451); // Unavailable for legal reasons

    public ResponseRetryPolicy(final int maxRequestAttempts, final long retryDelay)
    {
        super(maxRequestAttempts, retryDelay, EMPTY_SET);
    }

    @Override
    protected boolean isRetryableException(final Exception exception)
    {
        boolean isRetryableException = false;
        if (exception instanceof HttpStatusCodeException)
        {
            final HttpStatusCodeException httpStatusCodeException = (HttpStatusCodeException) exception;
            // A 500 is not in the set and is retried, while a 404 is in it and is not. 401 and 403
            // are also absent from the set, so they are retried, which gives the interceptor a
            // chance to swap in a new token.
            isRetryableException = !NON_RETRIABLE_HTTP_CODES.contains(httpStatusCodeException.getStatusCode());
        }
        else if (exception instanceof AVODRemoteException)
        {
            // Any other remote error code leaves the value false, so only authorization failures
            // from the service are retried.
            isRetryableException = CDP_AUTH_ERROR.equals(((AVODRemoteException)exception).getErrorCode());
        }

        return isRetryableException;
    }
}
