package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.Parser;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazonaws.util.StringUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.MediaType;

/**
 * Uses a {@link ServiceClient} to call a service endpoint.
 * @param <T> the parsed type returned from this caller.
 */
@Deprecated
public class BoltHttpCaller<T> implements HttpCaller<T> {

    /**
     * Map of HTTP request types to representative HTTP methods.
     */
    private static final ImmutableMap<HttpCallerBuilder.HttpRequestType, Request.HttpMethod> HTTP_METHOD_MAP =
            Preconditions2.checkFullKeyMapping(
                    HttpCallerBuilder.HttpRequestType.class,
                    ImmutableMap.of(
                            HttpCallerBuilder.HttpRequestType.GET, Request.HttpMethod.GET,
                            HttpCallerBuilder.HttpRequestType.POST, Request.HttpMethod.POST
                    ));


    private final ServiceClientSharedComponents mSharedComponents;
    private final String mUrlPath;
    private final Request.HttpMethod mMethod;
    private final ATVServiceResponseParser<T> mParser;
    private final ServiceClient mServiceClient;
    @Nullable
    private final ResponseListener<T> mResponseListener;
    private static final String PLAYBACK_TOKEN_KEY = "playbackToken";

    /**
     * Returns a caller that will hit the specified urlPath.
     * @param harness the shared components to wait on before executing calls.
     * @param urlPath the url path to call.
     * @param requestType the HTTP method (e.g. GET or POST)
     * @param responseParser the parser used to extract the correct value type.
     * @param responseListener Optional listener to be notified of http response events. May be null.
     */
    BoltHttpCaller(ServiceClientSharedComponents harness,
                   String urlPath,
                   HttpCallerBuilder.HttpRequestType requestType,
                   ATVServiceResponseParser<T> responseParser,
                   @Nullable ResponseListener<T> responseListener) {
        mSharedComponents = harness;
        mUrlPath = urlPath;
        // Only GET and POST are mapped. Any other request type would leave mMethod null.
        mMethod = HTTP_METHOD_MAP.get(requestType);
        mParser = responseParser;
        mServiceClient = ServiceClient.getInstance();
        mResponseListener = responseListener;
    }

    /**
     * The holder class is initialized on first access, so the media type is parsed only when a
     * POST string body without a Content-Type header is first built.
     */
    private static class LazyLoad {
        private static final MediaType STRING_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
    }

    @Nullable
    private Request.Body getBodyForPost(final HttpServiceClientRequest request, final boolean useUrlParams) {
        // Only POST requests carry a body. Every other method gets null.
        if (mMethod != Request.HttpMethod.POST) {
            return null;
        } else if (!useUrlParams){
            // A string entity is typed by the request's own Content-Type header, falling back to
            // UTF-8 plain text when that header is absent.
            Optional<String> contentType = request.getHeaders().get("Content-Type");
            MediaType mediaType = contentType != null && contentType.isPresent() ? MediaType.parse(contentType.get()) : LazyLoad.STRING_MEDIA_TYPE;
            return Request.Body.create(mediaType, request.getStringEntity());
        } else {
            // When there is no string entity, the request parameters travel as a form body instead
            // of in the URL.
            return Request.Body.createFormBody(request.getRequestParameters());
        }
    }

    @Nonnull
    private static Map<String, Optional<String>> getHeaders(final HttpServiceClientRequest request) {
        return request.getHeaders();
    }

    @Nullable
    private String getTerminatorIdIfNeeded(final HttpServiceClientRequest request) {
        final String terminatorIdString = request.getTerminatorId();

        // Request parameters may be null, in which case there is no playback token and the
        // terminator id is dropped.
        final ImmutableMap<String, String> requestParams = request.getRequestParameters();
        final String playbackToken =
                (requestParams == null) ? null : requestParams.get(PLAYBACK_TOKEN_KEY);

        // If either is blank, return null.
        final String returnId = StringUtils.isBlank(terminatorIdString) ||
                StringUtils.isBlank(playbackToken) ? null : terminatorIdString;
        return returnId;
    }

    @Nonnull
    private Map<String, String> getUrlParamMap(final HttpServiceClientRequest request, final boolean useUrlParams) {
        final Map<String, String> requestParams = request.getRequestParameters();
        // For form-body POSTs the parameters are already in the body. The URL gets a new empty map
        // so they are not sent twice.
        return requestParams == null || useUrlParams ? Maps.newHashMap() : requestParams;
    }

    @Nonnull
    private String getUrlParamString(final HttpServiceClientRequest request) {
        // Each non-empty part is prefixed with '&', additional arguments before cache-independent
        // ones. For example, "a=1" and "b=2" give "&a=1&b=2". The result is empty when both parts
        // are null or empty.
        final StringBuilder queryKey = new StringBuilder();

        final String additionalQueryArgs = request.getAdditionalQueryArgs();
        if (!Strings.isNullOrEmpty(additionalQueryArgs)) {
            queryKey.append('&');
            queryKey.append(additionalQueryArgs);
        }

        final String cacheIndepArgs = request.getCacheIndependentArgs();
        if (!Strings.isNullOrEmpty(cacheIndepArgs)) {
            queryKey.append('&');
            queryKey.append(cacheIndepArgs);
        }

        return queryKey.toString();
    }

    @Override
    public ExecutionResponse<T> execute(final HttpServiceClientRequest request) throws AVODRemoteException, BoltException, RequestBuildException {
        // Waits for the shared components to finish initializing before any request is built.
        mSharedComponents.waitForInitializationUninterruptibly();
        // True only for a POST without a string entity. It decides whether parameters go into a
        // form body or into the URL.
        final boolean useUrlParams = mMethod == Request.HttpMethod.POST && request.getStringEntity() == null;

        // Every request from this caller is sent at CRITICAL priority, and the response is parsed
        // through the adapter below.
        ATVRequestBuilder<T> requestBuilder = ATVRequestBuilder.<T>newBuilder()
                .setHttpMethod(mMethod)
                .setUrlPath(mUrlPath)
                .setUrlParamMap(getUrlParamMap(request, useUrlParams))
                .setUrlParamString(getUrlParamString(request))
                .setBody(getBodyForPost(request, useUrlParams))
                .setRequestPriority(RequestPriority.CRITICAL)
                .setHeaders(getHeaders(request))
                .setResponseParser(new ParserAdapter<T>(mParser))
                .setTerminatorId(getTerminatorIdIfNeeded(request));

        // Without a non-empty override, the request uses whatever authentication
        // legacyBuildWithFillerAuth supplies.
        final Optional<String> customerId = request.getCustomerIdOverride();
        // We only check the customerId and set authentication if it isn't null or empty string
        if (!Strings.isNullOrEmpty(customerId.orNull())) {
            requestBuilder.setAuthentication(TokenKey.forAccount(customerId.get()));
        } else {
            // We don't check for empty strings everywhere consistently; try to avoid this path
            // Use null instead.
            Preconditions2.checkArgumentWeakly(customerId.orNull() == null, "We don't check for empty strings everywhere "
                    + "consistently; try to avoid this path. Use null or a valid directed ID.");
        }

        final Request<T> atvRequest = requestBuilder.legacyBuildWithFillerAuth();

        final Response<T> response = mServiceClient.executeSync(atvRequest);

        // On failure the listener is notified before the exception is rethrown, so onHTTPSuccess
        // never fires for a failed response.
        if (response.hasException()) {
            final BoltException exception = response.getException();
            DLog.exceptionf(exception, "Bolt exception thrown for %s", response.getRequest());
            if (mResponseListener != null) {
                mResponseListener.onHTTPFailure(atvRequest, exception, response.getDownloadStatistics());
            }
            throw exception;
        }

        // The listener is optional and is called after the response succeeds and before its value
        // is returned.
        if (mResponseListener != null) {
            mResponseListener.onHTTPSuccess(atvRequest, response, response.getDownloadStatistics());
        }

        return new ExecutionResponse<T>(response.getValue());
    }

    @Override
    public ATVServiceResponseParser<T> getResponseParser() {
        return mParser;
    }

    /** Adapts the old {@link ATVServiceResponseParser} interface to a new {@link Parser}. */
    private static class ParserAdapter<T> implements Parser<T> {
        private final ATVServiceResponseParser<T> mDelegateParser;

        public ParserAdapter(final ATVServiceResponseParser<T> delegateParser) {
            mDelegateParser = delegateParser;
        }

        @Override
        public T parse(@Nonnull final Request<T> request,
                       @Nonnull final Headers headers,
                       @Nonnull final byte[] body)
                throws UnsupportedEncodingException, AVODRemoteException {
            // The body is decoded with the charset taken from the response headers, because the
            // older parser interface takes a String.
            final String responseString = new String(body, CharsetUtils.getCharset(headers));
            return mDelegateParser.parseResponse(responseString);
        }
    }

    /**
     * A listener interface highly coupled to {@link BoltHttpCaller}'s timing of the download path.
     *
     * @param <T> The response value type for the corresponding response.
     */
    public interface ResponseListener<T> {

        /**
         * Notification that the response has failed. The {@link DownloadStatistics} provide insight into which "steps"
         * in the download path were completed, such that failures can be diagnosed.
         *
         * @param request The request that failed.
         * @param exception The exception with which the download failed.
         * @param downloadStatistics Statistics about the completed steps of the download path.
         */
        void onHTTPFailure(@Nonnull final Request<T> request,
                           @Nonnull final BoltException exception,
                           @Nonnull final DownloadStatistics downloadStatistics);

        /**
         * Notification that the call to Bolt has succeeded. The {@link DownloadStatistics} provide insight into which
         * "steps" in the download path were completed.
         *
         * @param request The completed request.
         * @param response The completed response.
         * @param downloadStatistics Statistics about the completed steps of the download path.
         */
        void onHTTPSuccess(@Nonnull final Request<T> request,
                           @Nonnull final Response<T> response,
                           @Nonnull final DownloadStatistics downloadStatistics);
    }
}
