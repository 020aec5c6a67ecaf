package com.amazon.avod.http;

import android.net.Uri;
import android.webkit.URLUtil;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.core.Framework;
import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.avod.di.QaComponentProvider;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.service.ResponseRetryPolicy;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.NetworkStrategy;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.internal.HttpLogger;
import com.amazon.bolthttp.policy.impl.ExponentialBackoffPolicy;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazon.bolthttp.policy.impl.SimpleRetryPolicy;
import com.amazon.bolthttp.policy.impl.SimpleTimeoutPolicy;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.MediaType;

/**
 * A generic builder for {@link Request} objects.
 *
 * @param <T> The Object type the called endpoint will return as a response.
 */
public class HttpRequestBuilder<T> {

    /** Logging format that will strip out url PII */
    private static final Request.LogOutputFormatter LOG_OUTPUT = new SanitizedLogOutput();

    /** Network exceptions that are retried by default. **/
    private static final Set<Class<? extends Exception>> DEFAULT_NETWORK_RETRY_SET = new HashSet<>();

    static {
        // Copied into a mutable set when the class loads; callers of setRetryableExceptions
        // replace this set entirely instead of adding to it.
        DEFAULT_NETWORK_RETRY_SET.addAll(Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
    }

    /** Holder that lazily initializes shared static instances. */
    public static class LazyLoad {

        /**
         * Listener that reports network call results to the limited connectivity detector.
         */
        private static final EventListener CONNECTIVITY_LISTENER = new LimitedConnectivityEventListener();

        /**
         * Media type for plain text bodies encoded as UTF-8.
         */
        public static final MediaType STRING_MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
    }

    /** Turns a successful response body into a parsed object. **/
    @VisibleForTesting
    public static class ResponseHandler<T> implements HttpResponse.Handler<T> {
        private final Parser<T> mParser;

        /**
         * Create a new response handler object.
         *
         * @param parser parser used for the response body.
         */
        public ResponseHandler(@Nonnull final Parser<T> parser) {
            // Rejects a null parser when the handler is constructed, which for the default
            // supplier happens only when the supplier's get() runs.
            mParser = Preconditions.checkNotNull(parser, "parser == null");
        }

        @Override
        public T process(@Nonnull final HttpResponse<T> response) throws Exception {
            final int statusCode, responseCode;
            statusCode = responseCode = response.getResponseCode();

            if (statusCode != HttpURLConnection.HTTP_OK) {
                final String responseMessage = response.getResponseMessage();
                final String body;

                // A missing body is reported as the literal text "null"; that text is not a JSON
                // object, so HttpStatusCodeException later sees an empty object.
                if (response.getBody() == null) {
                    body = "null";
                } else {
                    // Decoded with the charset named in the response headers, so the message and
                    // the exception body carry readable text.
                    body = new String(response.getBody(), CharsetUtils.getCharset(response.getHeaders()));
                }

                final String exceptionMessage = String.format("Invalid response: %s %s %s", responseCode,
                        responseMessage, body);

                throw new HttpStatusCodeException(exceptionMessage, statusCode, body);
            }

            final byte[] body = response.getBody();
            // A 200 without a body is an error, but an empty byte array still reaches the parser.
            if (null == body) {
                throw new MissingResponseBodyException("No response body");
            }

            return mParser.parse(response.getRequest(), response.getHeaders(), body);
        }
    }

    /** Supplies handler. **/
    private class HandlerSupplier implements Supplier<HttpResponse.Handler<T>> {

        @Override
        public HttpResponse.Handler<T> get() {
            // A new handler is made for each get() call. It throws if no parser was set, so a
            // parser is needed unless a custom handler is set.
            return new ResponseHandler<>(mParser);
        }
    }

    /** Outputs PII free log line */
    private static class SanitizedLogOutput implements Request.LogOutputFormatter {

        @Override
        public String toString(final Request<?> request) {
            // Only the presence of a body is logged, never its content, and the URL passes through
            // the sanitizer first.
            final String bodyPostfix = request.getBody() != null ? " w/ body" : "";
            return String.format("%s[%s %s%s]", request.toSimpleString(), request.getMethod(), DLog.sanitize_avod_message(request.getUrl()), bodyPostfix);
        }
    }

    private final HttpClientConfig mHttpClientConfig;
    private final AndroidLocalization mLocalization;
    private final Set<EventListener> mEventListeners;

    private Request.HttpMethod mHttpMethod;
    private Request.Body mRequestBody;
    private Uri mUri;
    private Map<String, String> mUrlParamMap;
    private String mUrlParamString;
    private Map<String, Optional<String>> mHeaders;
    private Optional<HttpResponse.Handler<T>> mResponseHandler = Optional.absent();
    private boolean mShouldRetry = true;
    private Optional<Set<Class<? extends Exception>>> mRetryableExceptions = Optional.absent();

    private HttpLogger mHttpLogger;
    private HttpInterceptor mHttpInterceptor;

    private boolean mSupportsEdgeCaching = false;
    private Parser<T> mParser;

    @VisibleForTesting
    HttpRequestBuilder(@Nonnull final HttpClientConfig config,
                       @Nonnull final AndroidLocalization localization)
    {
        mHttpClientConfig = Preconditions.checkNotNull(config, "config");
        mLocalization = Preconditions.checkNotNull(localization, "localization");

        /* Set defaults for a few fields */
        mHttpMethod = Request.HttpMethod.GET;
        mUrlParamMap = ImmutableMap.of();
        mHeaders = ImmutableMap.of();

        /* Configure default event listeners. */
        mEventListeners = Sets.newHashSet();
        // A set, so adding this same instance again through addEventListener has no effect.
        mEventListeners.add(LazyLoad.CONNECTIVITY_LISTENER);
    }

    /**
     * Fixed headers go on first and the caller's map is applied last, so caller entries can
     * override or remove Accept-Language and x-gasc-enabled.
     */
    private void attachHeaders(final Request.Builder<T> requestBuilder) {
        /*
         * Unless the request supports edge caching, include the current application locale in the
         * Accept-Language header.
         */
        if (!mSupportsEdgeCaching) {
            final String acceptLanguage = IETFUtils.toAmazonLocaleString(mLocalization.getCurrentApplicationLocale());
            // An empty or null locale string leaves the header off instead of sending an empty
            // value.
            if (!Strings.isNullOrEmpty(acceptLanguage)) {
                requestBuilder.setHeader("Accept-Language", acceptLanguage);
            }
        }

        /*
         * Inform our server-side that we may reply with a compressed response (or not!).
         */
        requestBuilder.setHeader("x-gasc-enabled", "true");

        /* If any of the variable headers were set, put those in */
        for (Map.Entry<String, Optional<String>> currentHeaderEntry : mHeaders.entrySet()) {
            final Optional<String> currentHeaderEntryValue = currentHeaderEntry.getValue();
            if (currentHeaderEntryValue.isPresent()) {
                requestBuilder.setHeader(currentHeaderEntry.getKey(), currentHeaderEntryValue.get());
            } else {
                // An absent value removes the header, which is the only way to drop one of the
                // fixed headers above.
                requestBuilder.removeHeader(currentHeaderEntry.getKey());
            }
        }
    }

    private String buildUrl() throws RequestBuildException {
        // setUri must be called before build; otherwise mUri is null and this line throws.
        final String url = mUri.toString() + buildUrlParams();

        // Only http and https URLs pass; anything else fails the build before any header or
        // strategy is set.
        if (!URLUtil.isNetworkUrl(url)) {
            throw new RequestBuildException(new MalformedURLException("Url is malformed: " + url));
        }

        return url;
    }

    private String buildUrlParams() {
        final StringBuilder sb = new StringBuilder();

        final List<String> keys = Lists.newArrayList(mUrlParamMap.keySet());
        // Keys are sorted ignoring case, so the same map always gives the same URL. For {b="2",
        // A="x y"} this yields "?A=x+y&b=2".
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);

        boolean preExisting = false;
        String paramSeparator = "?";
        for (final String key : keys) {
            final String value = mUrlParamMap.get(key);

            // The separator switches to "&" only after a pair was appended, so a dropped first
            // pair leaves "?" for the next one.
            if (preExisting) {
                paramSeparator = "&";
            }
            if (key != null && value != null) {
                try {
                    sb.append(paramSeparator).append(URLEncoder.encode(key, "UTF-8"));
                    sb.append("=").append(URLEncoder.encode(value, "UTF-8"));
                    preExisting = true;
                } catch (UnsupportedEncodingException e) {
                    /* Should never happen */
                    DLog.exceptionf(e);
                }
            } else {
                // Pairs with a null key or value are skipped, not encoded as the text "null".
                DLog.warnf("Dropping pair (key: %s, val: %s) due to null value(s)", key, value);
            }

        }

        if (!Strings.isNullOrEmpty(mUrlParamString)) {
            // The raw string is appended unencoded. With no map pairs it starts the query, so
            // "a=1" alone gives "?a=1".
            sb.append(preExisting ? "&" : paramSeparator).append(mUrlParamString);
        }

        return sb.toString();
    }

    /**
     * Two layers of retry: the request strategy retries the whole request with exponential backoff
     * (factor 2.0), while the network strategy retries the network call itself.
     */
    private void configureStrategies(final Request.Builder<T> requestBuilder) {
        /* Without retries the request is attempted only once */
        final int retryAttempts = mShouldRetry ? mHttpClientConfig.getMaxRequestRetryAttempts() : 1;

        /* Request request strategy */
        final RequestStrategy requestStrategy = RequestStrategy.builder()
                .setRetryPolicy(new ResponseRetryPolicy(retryAttempts, mHttpClientConfig.getMaxRequestRetryDuration()))
                .setBackoffPolicy(new ExponentialBackoffPolicy(mHttpClientConfig.getBaseRequestRetryIntervalBackoff(),
                        2.0, mHttpClientConfig.getRequestRetryJitterBackoff()))
                .build();

        requestBuilder.setRequestStrategy(requestStrategy);

        // Both layers drop to a single attempt when withNoRetryPolicy was called.
        final int networkCallRetryAttempts = mShouldRetry ? 3 : 1;

        /* Network request strategy */
        final NetworkStrategy networkStrategy = NetworkStrategy.builder()
                .setRetryPolicy(new SimpleRetryPolicy(networkCallRetryAttempts, SimpleRetryPolicy.DEFAULT_RETRY_LIMIT_MILLIS, mRetryableExceptions.or(DEFAULT_NETWORK_RETRY_SET)))
                .setTimeoutPolicy(new SimpleTimeoutPolicy(mHttpClientConfig.getConnectivityTimeout(),
                        mHttpClientConfig.getConnectionTimeout(), mHttpClientConfig.getSocketTimeout()))
                .build();

        requestBuilder.setNetworkStrategy(networkStrategy);
    }

    /**
     * Creates a new builder with default {@link HttpClientConfig}.
     */
    public static <T> HttpRequestBuilder<T> newBuilder() {
        return newBuilder(ServiceClientSharedComponents.getInstance());
    }

    @VisibleForTesting
    static <T> HttpRequestBuilder<T> newBuilder(final ServiceClientSharedComponents components) {
        // Throws IllegalStateException when the shared components are not initialized.
        Preconditions.checkState(components.isInitialized(), "SharedComponents not initialized");

        return new HttpRequestBuilder<>(components.getHttpClientConfig(), components.getLocalization());
    }

    /**
     * Adds an event listener for the request.
     *
     * @param eventListener not-null event listener
     */
    public @Nonnull HttpRequestBuilder<T> addEventListener(@Nonnull final EventListener eventListener) {
        Preconditions.checkNotNull(eventListener, "eventListener");

        mEventListeners.add(eventListener);
        return this;
    }

    /**
     * Builds the {@link Request} object managed by this builder.
     *
     * @return {@link Request} object managed by this request builder
     */
    public @Nonnull Request<T> build() throws RequestBuildException {
        final Request.Builder<T> requestBuilder = Request.builder();

        requestBuilder.setMethod(mHttpMethod);
        // The URL is built first, so a malformed URL fails before the rest of the request is
        // assembled.
        requestBuilder.setUrl(buildUrl());
        requestBuilder.setBody(mRequestBody);

        attachHeaders(requestBuilder);
        configureStrategies(requestBuilder);

        // A custom handler takes precedence; otherwise responses go through the parser via
        // ResponseHandler.
        requestBuilder.setResponseHandler(mResponseHandler.or(new HandlerSupplier()));
        requestBuilder.setLogOutputFormatter(LOG_OUTPUT);

        for (EventListener listener : mEventListeners) {
            requestBuilder.addEventListener(listener);
        }

        // Interceptor and logger stay null unless their setters were called.
        requestBuilder.setHttpInterceptor(mHttpInterceptor);
        requestBuilder.setHttpLogger(mHttpLogger);

        return requestBuilder.build();
    }

    /**
     * Sets the HTTP request body.  If the body is null, then this builder will clear/overwrite
     * any previously set body.
     */
    public @Nonnull HttpRequestBuilder<T> setBody(final @Nullable Request.Body body) {
        mRequestBody = body;
        return this;
    }

    /**
     * Sets the headers for the HTTP request (defaults to empty). Note
     * that this will override any previous calls to {@link #setHeaders(Map)}.
     * Absent values remove the header from the request.
     */
    public @Nonnull HttpRequestBuilder<T> setHeaders(final @Nonnull Map<String, Optional<String>> headers) {
        // The map is stored as given, so changes made to it before build() show up in the request.
        mHeaders = Preconditions.checkNotNull(headers, "headers");
        return this;
    }

    /**
     * Sets the {@link HttpInterceptor} used internally for this request, wrapped by the QA component.
     *
     * @param httpInterceptor may be null.
     * @return this
     */
    public @Nonnull HttpRequestBuilder<T> setHttpInterceptor(final @Nullable HttpInterceptor httpInterceptor) {
        // The wrap happens on each call, even when null is passed.
        mHttpInterceptor = QaComponentProvider.getInstance().newQaComponent().provideHttpInterceptorWrapper().wrap(httpInterceptor);
        return this;
    }

    /**
     * Sets the {@link HttpLogger}.
     *
     * @param httpLogger not-null
     */
    public @Nonnull HttpRequestBuilder<T> setHttpLogger(@Nonnull final HttpLogger httpLogger) {
        /*
         * Request/response logging is only allowed on debug builds.
         */
        Preconditions.checkState(Framework.isDebugConfigurationEnabled(),
                "Can't enable request/response logging on release build!");

        // Reached only on debug builds; the check above throws IllegalStateException otherwise.
        mHttpLogger = httpLogger;
        return this;
    }

    /**
     * Sets the HTTP method (defaults to GET). See {@link Request.HttpMethod}.
     */
    public @Nonnull HttpRequestBuilder<T> setHttpMethod(@Nonnull final Request.HttpMethod httpMethod) {
        mHttpMethod = Preconditions.checkNotNull(httpMethod, "method");
        return this;
    }

    /**
     * Sets a custom response handler for this request. When present, it is used
     * instead of the parser set by {@link #setResponseParser(Parser)}.
     * See {@link HttpResponse.Handler} for more details.
     */
    public @Nonnull HttpRequestBuilder<T> setResponseHandler(@Nonnull final Optional<HttpResponse.Handler<T>> responseHandler) {
        mResponseHandler = Preconditions.checkNotNull(responseHandler, "responseHandler");
        return this;
    }

    /**
     * Sets a parser for this request. The parser is required unless a custom
     * response handler is set. See {@link Parser} for more details.
     */
    public @Nonnull HttpRequestBuilder<T> setResponseParser(@Nonnull final Parser<T> parser) {
        mParser = Preconditions.checkNotNull(parser, "parser");
        return this;
    }

    /**
     * Sets which exceptions should trigger a retry of the network call.
     */
    public @Nonnull HttpRequestBuilder<T> setRetryableExceptions(final Set<Class<? extends Exception>> retryableExceptions) {
        Preconditions.checkNotNull(retryableExceptions, "retryableExceptions");
        // The given set is used instead of the defaults, not merged with them.
        mRetryableExceptions = Optional.fromNullable(retryableExceptions);
        return this;
    }

    /**
     * Sets the {@link Uri} to which this request is being made.
     */
    public @Nonnull HttpRequestBuilder<T> setUri(@Nonnull final Uri uri) {
        mUri = Preconditions.checkNotNull(uri, "uri");
        return this;
    }

    /**
     * Sets the parameters that should be appended to the URL for this HTTP
     * request. Note that this will override any previous map of URL parameters
     * provided by earlier call(s) to this method.
     */
    public @Nonnull HttpRequestBuilder<T> setUrlParamMap(@Nonnull final Map<String, String> urlParamMap) {
        mUrlParamMap = Preconditions.checkNotNull(urlParamMap, "urlParamMap");
        return this;
    }

    /**
     * Sets a raw query string that is appended after the parameters from {@link #setUrlParamMap(Map)}.
     */
    public @Nonnull HttpRequestBuilder<T> setUrlParamString(@Nullable final String urlParamString) {
        mUrlParamString = urlParamString;
        return this;
    }

    /**
     * Indicates that the request supports edge caching, so no Accept-Language header is added.
     */
    public @Nonnull HttpRequestBuilder<T> supportsEdgeCaching() {
        // Only the Accept-Language header is affected; x-gasc-enabled and caller headers are still
        // sent.
        this.mSupportsEdgeCaching = true;
        return this;
    }

    /**
     * Sets Retry policy to basically never retry.
     */
    public @Nonnull HttpRequestBuilder<T> withNoRetryPolicy() {
        mShouldRetry = false;
        return this;
    }
}
