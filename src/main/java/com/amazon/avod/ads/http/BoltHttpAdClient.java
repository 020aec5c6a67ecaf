/*
 * Implements the base client's ping and request hooks on top of a Bolt ServiceClient. Both hooks
 * go through getResponse, which builds a request whose retry and backoff settings come from the
 * caller's retry count and timeout. It runs the request synchronously and turns any exception
 * carried in the response into an AdNetworkException. Pings ignore the result, while requests
 * return the response body cast to String.
 */
package com.amazon.avod.ads.http;

import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.service.ResponseRetryPolicy;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.policy.impl.ConstantBackoffPolicy;
import com.google.common.annotations.VisibleForTesting;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * Implementation of AdHttpClient using Bolt
 */
public class BoltHttpAdClient extends AdHttpClient {

    private final ServiceClient mServiceClient;

    /**
     * Constructor which builds an instance with specified HttpParameters. A default implementation for HttpCookieStore is NoopCookieStore
     *
     * @param parameters HttpParameters which dictates aspects of a request's lifecycle
     */
    public BoltHttpAdClient(@Nonnull final HttpParameters parameters) {
        // Uses the process-wide ServiceClient and a no-op cookie store, so no cookies are kept
        // between calls.
        this(parameters, new NoopCookieStore(), ServiceClient.getInstance());
    }

    /**
     * Constructor which builds an instance of a specific HttpParameters, HttpCookieStore and ServiceClient
     *
     * @param parameters HttpParameters which dictates aspects of a request's lifecycle
     * @param cookieStore store for cookies
     * @param serviceClient ServiceClient to execute requests against
     */
    @VisibleForTesting
    BoltHttpAdClient(@Nonnull final HttpParameters parameters, final HttpCookieStore cookieStore, final ServiceClient serviceClient) {

        super(parameters, cookieStore);
        mServiceClient = serviceClient;
    }

    /**
     * The timeout is used twice: once for the retry policy and once as the constant delay between
     * attempts. Raising it therefore also lengthens the wait between retries.
     */
    private <T> com.amazon.bolthttp.Request<T> getBoltRequest(final URL url, final int maxRetries, final int timeout) {

        final RequestStrategy requestStrategy = RequestStrategy.builder()
                .setRetryPolicy(new ResponseRetryPolicy(maxRetries, timeout))
                .setBackoffPolicy(new ConstantBackoffPolicy(timeout))
                .build();

        // The User-Agent header comes from the HttpParameters given to the base class, matching
        // what beacons and ad requests expect.
        return Request.<T>builder()
                .setUrl(url)
                .setRequestStrategy(requestStrategy)
                .setHeader("User-Agent", getHttpParameters().getUserAgent())
                .setResponseHandler(new HttpResponse.Handler<T>() {
                    @Nullable
                    @Override
                    public T process(@Nonnull HttpResponse<T> response) throws Exception {
                        // The body is passed through unparsed with an unchecked cast; any
                        // interpretation is left to the caller.
                        return (T) response.getBody();
                    }
                }).build();
    }

    private <T> Response<T> getResponse(final URL url, final int maxRetries, final int timeout) throws AdNetworkException {

        final com.amazon.bolthttp.Request<T> request = getBoltRequest(url, maxRetries, timeout);
        // Blocks the calling thread until the request succeeds or the retry policy gives up.
        final Response<T> response = mServiceClient.executeSync(request);

        // Failures come back inside the Response rather than being thrown, so this check is what
        // makes errors reach callers such as sendBeacon and processRequest.
        if (response.hasException()) {
            DLog.exceptionf(response.getException(), "Encountered exception while contacting http server");
            throw new AdNetworkException("Encountered exception while contacting http server", response.getException());
        }

        return response;
    }

    @Override
    protected void pingHttpServer(final URL url, final int maxRetries, final int timeout) throws AdNetworkException {
        // The response is discarded; all that matters is completing without an AdNetworkException.
        getResponse(url, maxRetries, timeout);
    }

    @Override
    protected String processHttpRequest(final URL url, final int maxRetries, final int timeout) throws AdNetworkException {
        // getValue returns whatever the response handler produced, which is the raw body.
        return (String) getResponse(url, maxRetries, timeout).getValue();
    }
}
