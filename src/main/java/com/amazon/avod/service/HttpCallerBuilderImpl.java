/*
 * Collects the settings needed for a BoltHttpCaller through chained calls and then creates the
 * caller with the shared components. Only the URL path, request type, response parser and response
 * listener are stored. The client, policy, tracker and name methods return the builder unchanged.
 * build first checks that the path, request type and parser are set, and the listener may stay
 * null. It then builds a new caller from the current field values, so calling build again after
 * more setter calls produces a differently configured caller.
 */
package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.perf.MetricsDebugger;
import com.google.common.base.Preconditions;

/**
 * Concrete implementation of {@link HttpCallerBuilder} responsible for constructing
 * {@link BoltHttpCaller} instances.
 *
 */
@Deprecated
public class HttpCallerBuilderImpl<T> implements HttpCallerBuilder<T>
{
    /**
     * Passed straight to each BoltHttpCaller that build creates.
     */
    private final ServiceClientSharedComponents mSharedComponents;
    private HttpRequestType mHttpRequestType;
    private String mUrlPath;
    private ATVServiceResponseParser<T> mParser;
    private BoltHttpCaller.ResponseListener<T> mResponseListener;
    private final MetricsDebugger mMetricsDebugger;

    @Deprecated
    public HttpCallerBuilderImpl(final ServiceClientSharedComponents sharedComponents,
                                 final MetricsDebugger metricsDebugger)
    {
        mSharedComponents = sharedComponents;
        mMetricsDebugger = metricsDebugger;
    }

    /**
     * Checks run in this order, so when several settings are missing the exception names the URL
     * path first.
     */
    private void verify()
    {
        verifySingle("urlPath", mUrlPath);
        verifySingle("http request type", mHttpRequestType);
        verifySingle("response parser", mParser);
    }

    private void verifySingle(final String fieldDesc, final Object fieldToCheck)
    {
        // A missing parser, for example, fails with "response parser was not specified, can't
        // build HttpServiceClient" as a NullPointerException.
        Preconditions.checkNotNull(fieldToCheck, fieldDesc + " was not specified, can't build HttpServiceClient");
    }

    @Override
    public final HttpCaller<T> build()
    {
        verify();
        // mResponseListener is not verified, so a caller with no listener is built when
        // withHttpResponseListener was never called.
        return new BoltHttpCaller<>(mSharedComponents, mUrlPath, mHttpRequestType, mParser, mResponseListener);
    }

    @Override
    public final HttpCallerBuilderImpl<T> withAggressiveClient()
    {
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withAggressivePolicy()
    {
        return this;
    }

    @Override
    public final HttpCallerBuilder<T> withHttpResponseListener(final BoltHttpCaller.ResponseListener<T> responseListener)
    {
        // Not checked for null, and a later call replaces an earlier listener.
        mResponseListener = responseListener;
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withHttpTracker(final String trackerAction)
    {
        return this;
    }

    @Override
    public HttpCallerBuilderImpl<T> withName(String trackerAction)
    {
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withNoRetryClient()
    {
        return this;
    }

    @Override
    public final HttpCallerBuilder<T> withNoRetryPolicy()
    {
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withRequestBuilder(final String urlPath, final HttpRequestType requestType)
    {
        // The path and the request type are always set together, so the two checks on them in
        // verify pass or fail as a pair unless null is passed in.
        mHttpRequestType = requestType;
        mUrlPath = urlPath;
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withResponseParser(final ATVServiceResponseParser<T> responseParser)
    {
        mParser = responseParser;
        return this;
    }
}
