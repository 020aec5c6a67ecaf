package com.amazon.avod.service;

import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.ATVServiceResponseParser;

/**
 * Builder interface enabling building of a custom HttpCaller implementation.
 *
 */
@Deprecated
public interface HttpCallerBuilder<T>
{
    /**
     * Only GET and POST can be requested through withRequestBuilder. Any other method needs a new
     * constant here and handling wherever the type is consumed.
     */
    public enum HttpRequestType
    {
        GET, POST
    }

    /**
     * Requests an aggressive client for the HttpCaller to be built.
     */
    HttpCallerBuilder<T> withAggressiveClient();

    /**
     * Requests a client without retries for the HttpCaller to be built.
     */
    HttpCallerBuilder<T> withNoRetryClient();

    /**
     * Requests an aggressive retry policy for the HttpCaller to be built.
     */
    HttpCallerBuilder<T> withAggressivePolicy();

    /**
     * Requests that failed requests are not retried by the HttpCaller to be built.
     */
    HttpCallerBuilder<T> withNoRetryPolicy();

    /**
     * Indicates to use the specified listener for receiving callbacks attached to a request made by the related
     * HttpCaller.
     */
    HttpCallerBuilder<T> withHttpResponseListener(BoltHttpCaller.ResponseListener<T> listener);

    /**
     * Set a client request tracker action.
     */
    HttpCallerBuilder<T> withHttpTracker(String trackerAction);

    /**
     * Set a name for this new client.
     */
    HttpCallerBuilder<T> withName(String trackerAction);

    /**
     * Specify the URL path and request type for the parent client.
     */
    HttpCallerBuilder<T> withRequestBuilder(String urlPath, HttpRequestType requestType);

    /**
     * Specify the HttpCaller's response parser.
     */
    HttpCallerBuilder<T> withResponseParser(ATVServiceResponseParser<T> responseParser);

    /**
     * Build the HttpCaller instance.
     */
    HttpCaller<T> build();
}
