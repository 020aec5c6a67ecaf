package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.google.common.base.Preconditions;

/**
 * Represents a fluent API for creating an instance of an {@link com.amazon.avod.http.service.HttpServiceClient}.
 *
 * Use {@link #newBuilder()} to create a new clean instance of the builder.
 */
@Deprecated
public class HttpServiceClientBuilder<T>
{
    /**
     * Reassigned by each with-call. Set to null once withResponseParser hands its state to a new
     * builder, after which every checkState on this instance fails.
     */
    private HttpCallerBuilder<T> mHttpCallerBuilder;

    private HttpServiceClientBuilder(final ServiceClientSharedComponents clientComponents)
    {
        mHttpCallerBuilder = clientComponents.newHttpCallerBuilder();
    }

    /**
     * Shares the other builder's caller builder rather than copying it. Both instances point at
     * the same object afterwards.
     */
    private HttpServiceClientBuilder(final HttpServiceClientBuilder other)
    {
        mHttpCallerBuilder = other.mHttpCallerBuilder;
    }

    /**
     * Returns a raw type. The element type is fixed later by withResponseParser.
     */
    public static HttpServiceClientBuilder newBuilder()
    {
        return new HttpServiceClientBuilder<>(
                ServiceClientSharedComponents.getInstance());
    }

    /**
     * Constructs an {@link HttpServiceClient} instance from the given builder configuration.
     */
    public HttpServiceClient<T> build()
    {
        Preconditions.checkState(mHttpCallerBuilder != null);
        // The empty body creates an anonymous subclass of AbstractServiceClient around a freshly
        // built caller.
        return new AbstractServiceClient<T>(mHttpCallerBuilder.build()) {};
    }

    /**
     * Configures the HttpServiceClient with an aggressive client.
     */
    public HttpServiceClientBuilder<T> withAggressiveClient()
    {
        Preconditions.checkState(mHttpCallerBuilder != null);
        mHttpCallerBuilder = mHttpCallerBuilder.withAggressiveClient();
        return this;
    }

    /**
     * Configures the HttpServiceClient with an aggressive request retry policy.
     */
    public HttpServiceClientBuilder<T> withAggressivePolicy()
    {
        Preconditions.checkState(mHttpCallerBuilder != null);
        mHttpCallerBuilder = mHttpCallerBuilder.withAggressivePolicy();
        return this;
    }

    /**
     * Registers a listener that will be notified of request processing callbacks. See
     * {@link BoltHttpCaller.ResponseListener} for more details.
     */
    public HttpServiceClientBuilder<T> withHttpResponseListener(final BoltHttpCaller.ResponseListener<T> responseListener)
    {
        mHttpCallerBuilder = mHttpCallerBuilder.withHttpResponseListener(responseListener);
        return this;
    }

    /**
     * Sets a logical name for this client.
     */
    public HttpServiceClientBuilder<T> withName(final String name)
    {
        Preconditions.checkState(mHttpCallerBuilder != null);
        mHttpCallerBuilder = mHttpCallerBuilder.withName(name);
        return this;
    }

    /**
     * Configures the HttpServiceClient with a no retry client.
     */
    public HttpServiceClientBuilder<T> withNoRetryClient()
    {
        Preconditions.checkState(mHttpCallerBuilder != null);
        mHttpCallerBuilder = mHttpCallerBuilder.withNoRetryClient();
        return this;
    }

    /**
     * Configures the HttpServiceClient so that failed requests are not retried, effectively leaving the
     * decision in the hands of the caller.
     */
    public HttpServiceClientBuilder<T> withNoRetryPolicy()
    {
        Preconditions.checkState(mHttpCallerBuilder != null);
        mHttpCallerBuilder = mHttpCallerBuilder.withNoRetryPolicy();
        return this;
    }

    /**
     * Sets the URL path and request type used by the {@link HttpServiceClient} being built.
     */
    public HttpServiceClientBuilder<T> withRequestBuilder(final String urlPath,
            final HttpCallerBuilder.HttpRequestType httpRequestType)
    {
        Preconditions.checkState(mHttpCallerBuilder != null);
        mHttpCallerBuilder = mHttpCallerBuilder.withRequestBuilder(urlPath, httpRequestType);
        return this;
    }

    /**
     * Sets the responsible {@link ATVServiceResponseParser} for the {@link HttpServiceClient} being built.
     * Changing the type of the builder for each call to this method allows the underlying {@link HttpCallerBuilder} to
     * be built for the correct T.
     */
    public <T> HttpServiceClientBuilder<T> withResponseParser(final ATVServiceResponseParser<T> responseParser)
    {
        // Configure everything after this call on the returned builder. The old instance fails
        // with IllegalStateException on any further call except withHttpResponseListener.
        Preconditions.checkState(mHttpCallerBuilder != null);
        @SuppressWarnings("unchecked")
        final HttpServiceClientBuilder<T> newThis = new HttpServiceClientBuilder<T>(this);
        newThis.mHttpCallerBuilder.withResponseParser(responseParser);
        // Our copy now holds the state of the underlying caller builder, so this (now former) instance
        // must not be used any further.
        this.mHttpCallerBuilder = null;
        return newThis;
    }
}
