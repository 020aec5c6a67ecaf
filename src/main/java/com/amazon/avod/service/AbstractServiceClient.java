package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Base implementation of {@link HttpServiceClient}. Provides a convenience
 * implementation once the relevant {@link HttpCaller} has been created.
 * @param <T> the type parsed result of this response.
 */
@Deprecated
public abstract class AbstractServiceClient<T> implements HttpServiceClient<T> {
    /**
     * The caller may be null at construction. Every execute overload ends in execute(request),
     * which dereferences it, so a null caller throws NullPointerException on the first call.
     */
    @Nullable
    private final HttpCaller<T> mHttpCaller;

    /**
     * @param httpCaller the {@link HttpCaller} to be used by this service client.
     */
    public AbstractServiceClient(final HttpCaller<T> httpCaller) {
        mHttpCaller = httpCaller;
    }

    /**
     * A convenience method to get a parameter map in very simple scenarios where the
     * only parameters are an ASIN and a version number.
     *
     * @param asin the ASIN to get parameters for.
     * @param version the desired version.
     * @return the relevant map parameters without a body.
     */
    public static Map<String, String> getParametersForGetUrl(final String asin, final int version) {
        // The version is written as a decimal string, so version 2 becomes "2". A null asin is
        // stored as is.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("asin", asin);
        params.put("version", String.valueOf(version));

        return params;
    }

    @Override
    public T execute() throws AVODRemoteException, BoltException, RequestBuildException {
        // Nothing is set on the builder, so the request carries no parameters, headers or extra
        // query arguments.
        HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder().build();
        return execute(request);
    }

    /**
     * Executes an {@link HttpServiceClientRequest} specified by an
     * {@link HttpServiceClientRequestBuilder}.
     */
    @Override
    public T execute(final HttpServiceClientRequest request)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // Logged once when the request is handed to the caller and again on completion.
        DLog.devf("Using the %s caller in %s",
                mHttpCaller,
                Thread.currentThread().getName());

        // All overloads funnel into this call, so logging and parsing live in one place. If the
        // caller throws, the exception propagates and the second log line is skipped.
        T result = mHttpCaller.execute(request).getParsedResponse();

        DLog.devf("Returning from %s caller in %s",
                mHttpCaller,
                Thread.currentThread().getName());

        return result;
    }

    /**
     * Makes a service call to the endpoint specified by this ServiceClient.
     *
     * @param requestParameters the request parameter map to be sent with the call. This map
     *                          will provide the ASIN, version etc that is sent up in order
     *                          to call the endpoint in the desired fashion. Must not be
     *                          {@code null}.
     * @return the parsed service response.
     */
    @Override
    public T execute(final Map<String, String> requestParameters)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // Each overload builds a new request and delegates to execute(request), so the overloads
        // differ only in what they set on the builder.
        HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestParameters)
                .build();

        return execute(request);
    }

    /**
     * Overload of
     * {@link HttpServiceClient#execute(Map)} that also attaches headers.
     *
     * @param headers customer parameters headers to be attached to request.
     *
     * @return the parsed service response.
     *
     */
    @Override
    public T execute(final Map<String, String> requestParameters, final Map<String, String> headers)
            throws AVODRemoteException, BoltException, RequestBuildException {
        HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestParameters)
                .withHeaders(headers)
                .build();

        return execute(request);
    }

    /**
     * Overload of
     * {@link HttpServiceClient#execute(Map)} that also sends the given cache-independent
     * arguments.
     *
     * @param requestParameters the request parameter map to be sent with the call. This map
     *                          will provide the ASIN, version etc that is sent up in order
     *                          to call the endpoint in the desired fashion.
     *
     * @param cacheIndependentArgs the cache-independent arguments to add to the request.
     * @return the parsed service response.
     */
    protected T executeWithCacheIndependentArgs(final Map<String, String> requestParameters,
                                  final String cacheIndependentArgs)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // This overload is protected, so only subclasses can attach cache-independent arguments.
        HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestParameters)
                .withCacheIndependentArgs(cacheIndependentArgs)
                .build();

        return execute(request);
    }

    /**
     * Overload of {@link #execute(Map)} that also sends additional query arguments.
     *
     * @param requestParameters the request parameter map to be sent with the call. This map
     *                          will provide the ASIN, version etc that is sent up in order
     *                          to call the endpoint in the desired fashion. Must not be
     *                          {@code null}.
     * @param additionalQueryArguments any additional {@code key=value} pairs to include in the query,
     *                                 joined with {@code &}.
     * @return the parsed service response.
     */
    public T executeWithQueryArgs(final Map<String, String> requestParameters,
                                  final String additionalQueryArguments)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // The string is passed to the builder unchanged. How it is joined onto the query is
        // decided by the HttpCaller.
        HttpServiceClientRequest request = HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(requestParameters)
                .withAdditionalQueryArgs(additionalQueryArguments)
                .build();

        return execute(request);
    }
}
