package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.amazon.bolthttp.internal.HttpLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Describes a particular HTTP request, including URL & headers, etc.
 * 
 * <p>NOTE: It should only ever be constructed through the nested {@link Builder} class.
 * 
 */
public class Request<T> {
    /**
     * Represents "unset" timeout value.
     */
    public static final long UNSET_TIMEOUT = -1;
    
    /**
     * Route to use for HTTP request.
     */
    private final URL mUrl;
    
    /**
     * Method to use for HTTP request.
     */
    private final HttpMethod mMethod;
    
    /*
     * Headers for HTTP request.
     */
    private final Headers mHeaders;
    
    /**
     * Body for HTTP request.
     */
    @Nullable
    private final Body mBody;
    
    /**
     * Response handler to get parsed response body.
     */
    private final HttpResponse.Handler<T> mResponseHandler;

    /**
     * Defines retry/backoff policies for this request.
     */
    @Nullable
    private final RequestStrategy mRequestStrategy;

    /**
     * Defines network strategies for this request.
     */
    @Nullable
    private final NetworkStrategy mNetworkStrategy;

    /**
     * Interceptor used for this request.
     */
    @Nullable
    private final HttpInterceptor mHttpInterceptor;
    
    /**
     * Logger used for this request.
     */
    @Nullable
    private final HttpLogger mHttpLogger;

    /**
     * Event listeners for this request.
     */
    private final List<EventListener> mEventListenerList;

    /**
     * An easy to read description of this request (for logs).
     */
    private final String mSimpleLogString;

    /**
     * Full description of this request (for logs).
     */
    private final String mFullLogString;
    
    /**
     * Key used for request.
     */
    private final String mRequestKey;
    
    /**
     * Request cancelled?
     */
    // volatile because same Request could potentially be executed on different threads
    private volatile boolean mIsCancelled;

    /**
     * Enum of HTTP methods.
     *
     */
    public enum HttpMethod {
        GET,
        POST,
        HEAD,
        PUT,
        PATCH,
        DELETE
    }

    /**
     * Interface to provide {@link Request} string description for logs.
     *
     */
    public interface LogOutputFormatter {
        String toString(@Nonnull Request<?> input);
    }

    /**
     * Interface to provide 'key' associated with {@link Request}.
     *
     */
    public interface KeyStrategy {
        String buildKeyFromRequest(@Nonnull Request<?> request);
    }

    /**
     * Interface to define how to build {@link Request} for asynchronous requests.
     *
     * @param <T> Type of the response body.
     */
    public interface AsyncBuilder<T> {
        /**
         * Build asynchronous request.
         */
        @Nonnull
        Request<T> buildAsync();

        /**
         * Gets the executor for asynchronous request.
         */
        @Nonnull
        Executor getExecutor();
    }

    /**
     * Represents body for an HTTP request, be it FormData, text/json, etc.
     *
     */
    public abstract static class Body {
        /**
         * Body instance that supports different content-types via byte arrays.
         */
        private static class ByteArrayBody extends Request.Body {
            private final MediaType mMediaType;
            private final byte[] mBytes;

            private ByteArrayBody(MediaType mediaType, byte[] bytes) {
                mMediaType = mediaType;
                mBytes = bytes;
            }

            @Override
            public okhttp3.RequestBody toRequestBody() {
                return okhttp3.RequestBody.create(mMediaType, mBytes);
            }
        }

        private static class FormRequestBody extends Body {
            private final Map<String, String> mFormValues;

            private FormRequestBody(@Nonnull final Map<String, String> formValues) {
                mFormValues = formValues;
            }

            @Nonnull
            @Override
            public RequestBody toRequestBody() {
                final FormBody.Builder builder = new FormBody.Builder();
                // Fields come out in the map's iteration order. Map keys are unique, so the form
                // cannot carry repeated field names.
                for (final Map.Entry<String, String> pair : mFormValues.entrySet()) {
                    builder.add(pair.getKey(), pair.getValue());
                }
                
                return builder.build();
            }
        }

        /**
         * Build a {@link Body} with string content. Note: If
         * {@code contentType#charset()} is null then UTF-8 will be used by
         * default.
         *
         * @param contentType MediaType for the content.
         * @param content String request content.
         */
        public static Body create(@Nonnull final MediaType contentType, @Nonnull final String content) {
            checkNotNull(contentType, "contentType");
            checkNotNull(content, "content");
            
            // use UTF-8 if charset not set
            final MediaType mediaType;
            if (contentType.charset() == null) {
                // The charset is appended to the full type string, so "application/json" becomes
                // "application/json; charset=utf-8". The bytes below are then encoded with that
                // charset.
                mediaType = MediaType.parse(contentType.toString() + "; charset=utf-8");
            } else {
                mediaType = contentType;
            }
            
            // The string is encoded once, here. The returned body holds only the bytes and the
            // media type.
            return new ByteArrayBody(mediaType, content.getBytes(mediaType.charset()));
        }
        
        /**
         * @param formValues Read-only bag of Form Key/Value pairs.
         */
        public static Body createFormBody(@Nonnull final Map<String, String> formValues) {
            // The map is kept as given, not copied. Its entries are read each time toRequestBody()
            // runs, so it must not change before then.
            return new FormRequestBody(checkNotNull(formValues, "formValues"));
        }
        
        /**
         * @return Converts the {@link Request.Body} into an {@link okhttp3.RequestBody}.
         */
        @Nonnull
        public abstract okhttp3.RequestBody toRequestBody() throws IOException;
    }

    /**
     * Default implementation of log message output.
     */
    private static class DefaultLogOutputFormatter implements LogOutputFormatter {
        @Override
        public String toString(@Nonnull final Request<?> request) {
            // Only says whether a body exists; the body content is never rendered into logs.
            final String bodyDesc = (request.getBody() != null ? " w/ body" : "");
            return String.format("%s[%s %s%s]", request.toSimpleString(), request.getMethod(), request.getUrl(), bodyDesc);
        }
    }

    private static class DefaultKeyStrategy implements KeyStrategy {
        @Override
        public String buildKeyFromRequest(@Nonnull final Request<?> request) {
            // The key is the full URL string only. Two requests to the same URL get the same key
            // even if their method, headers or body differ.
            return request.getUrl().toString();
        }
    }
    
    /**
     * Builds a {@code Request}.
     * 
     */
    public static class Builder<T> {
        /**
         * Stateless, so one shared instance serves every builder.
         */
        public static final DefaultLogOutputFormatter DEFAULT_LOG_OUTPUT_FORMATTER = new DefaultLogOutputFormatter();
        public static final DefaultKeyStrategy DEFAULT_KEY_STRATEGY = new DefaultKeyStrategy();
        private URL mUrl;
        private HttpMethod mMethod = HttpMethod.GET;
        private final Headers.Builder mHeadersBuilder = new Headers.Builder();
        private Body mBody;
        private HttpResponse.Handler<T> mResponseHandler;
        private RequestStrategy mRequestStrategy;
        private NetworkStrategy mNetworkStrategy;
        private HttpInterceptor mHttpInterceptor;
        private HttpLogger mHttpLogger;
        private List<EventListener> mEventListenerList = new LinkedList<>();
        private LogOutputFormatter mLogOutput = DEFAULT_LOG_OUTPUT_FORMATTER;
        private KeyStrategy mKeyStrategy = DEFAULT_KEY_STRATEGY;
        
        /**
         * Only reachable through Request.builder().
         */
        private Builder() {
        }

        /**
         * Add event listener.
         */
        public Builder<T> addEventListener(@Nonnull final EventListener listener) {
            mEventListenerList.add(checkNotNull(listener, "listener"));
            return this;
        }

        /**
         * Adds header to request.
         */
        public Builder<T> addHeader(@Nonnull final String fieldName, @Nonnull final String value) {
            // Keeps any existing values for this name, so a header can be sent more than once. Use
            // setHeader to replace them instead.
            mHeadersBuilder.add(checkNotNull(fieldName, "fieldName"), checkNotNull(value, "value"));
            return this;
        }

        /**
         * Builds {@link Request} instance from builder.
         */
        @Nonnull
        public Request<T> build() {
            // These are the only required fields. The method defaults to GET, the body may stay
            // null, and all strategies, the interceptor and the logger are optional.
            checkState(mUrl != null, "setUrl() never called");
            checkState(mResponseHandler != null, "setResponseHandler() never called");
            return new Request<>(this);
        }

        /**
         * Remove header from request.
         */
        public Builder<T> removeHeader(@Nonnull final String fieldName) {
            // Removes all values for this name.
            mHeadersBuilder.removeAll(checkNotNull(fieldName, "fieldName"));
            return this;
        }

        /**
         * Set body of request.
         */
        public Builder<T> setBody(@Nullable final Body body) {
            mBody = body;
            return this;
        }

        /**
         * Set header on request.
         */
        public Builder<T> setHeader(@Nonnull final String fieldName, @Nonnull final String value) {
            // Replaces every existing value for this name with this single value.
            mHeadersBuilder.set(checkNotNull(fieldName, "fieldName"), checkNotNull(value, "value"));
            return this;
        }

        /**
         * Set interceptor for request.
         */
        public Builder<T> setHttpInterceptor(@Nullable final HttpInterceptor httpInterceptor) {
            mHttpInterceptor = httpInterceptor;
            return this;
        }
        
        /**
         * Set logger for request.
         */
        public Builder<T> setHttpLogger(@Nullable final HttpLogger httpLogger) {
            mHttpLogger = httpLogger;
            return this;
        }

        /**
         * Set strategy used to build the request key.
         * By default, request URL is used.
         */
        public Builder<T> setKeyStrategy(@Nonnull final KeyStrategy keyStrategy) {
            mKeyStrategy = checkNotNull(keyStrategy, "keyStrategy");
            return this;
        }

        /**
         * Set log string output for request.
         */
        public Builder<T> setLogOutputFormatter(@Nonnull final LogOutputFormatter logOutputFormatter) {
            mLogOutput = checkNotNull(logOutputFormatter, "logOutputFormatter");
            return this;
        }

        /**
         * Set method of HTTP request.
         */
        public Builder<T> setMethod(@Nonnull final HttpMethod method) {
            mMethod = checkNotNull(method, "method");
            return this;
        }

        /**
         * Sets network strategies for request.
         */
        public Builder<T> setNetworkStrategy(@Nullable final NetworkStrategy networkStrategy) {
            mNetworkStrategy = networkStrategy;
            return this;
        }

        /**
         * Sets retry policies for request.
         */
        public Builder<T> setRequestStrategy(@Nullable final RequestStrategy requestStrategy) {
            mRequestStrategy = requestStrategy;
            return this;
        }

        /**
         * Sets response handler for HTTP response.
         */
        public Builder<T> setResponseHandler(@Nonnull final HttpResponse.Handler<T> responseHandler) {
            mResponseHandler = checkNotNull(responseHandler, "responseHandler");
            return this;
        }

        /**
         * Set URL for HTTP request.
         */
        public Builder<T> setUrl(@Nonnull final String url) {
            try {
                // A null url fails with NullPointerException from checkNotNull. Only a malformed
                // url becomes IllegalArgumentException.
                return setUrl(new URL(checkNotNull(url, "url")));
            } catch (final MalformedURLException e) {
                throw new IllegalArgumentException("malformed url: " + url);
            }
        }

        /**
         * Set URL for HTTP request.
         */
        public Builder<T> setUrl(@Nonnull final URL url) {
            mUrl = checkNotNull(url, "url");
            return this;
        }
    }
    
    public static <T2> Builder<T2> builder() {
        return new Builder<T2>();
    }
    
    /**
     * Marks this request as cancelled; best effort. See {@link Request#isCancelled()}.
     */
    public void cancel() {
        // Only sets a flag; nothing here stops work already running. The field is volatile, so a
        // thread executing the request sees the change.
        mIsCancelled = true;
    }
    
    /**
     * @return Body for request or null if not set.
     */
    @Nullable
    public Body getBody() {
        return mBody;
    }
    
    /**
     * @return Event listeners. If none, result is an empty list.
     */
    @Nonnull
    public List<EventListener> getEventListeners() {
        return mEventListenerList;
    }
    
    /**
     * @return All HTTP headers as key-value pairs.
     */
    @Nonnull
    public Headers getHeaders() {
        return mHeaders;
    }
    
    /**
     * @return HTTP interceptor for request or null if not set.
     */
    @Nullable
    public HttpInterceptor getHttpInterceptor() {
        return mHttpInterceptor;
    }

    /**
     * @return HTTP Logger for all HTTP messages regarding this request or null if not set.
     */
    @Nullable
    public HttpLogger getHttpLogger() {
        return mHttpLogger;
    }

    /**
     * @return HTTP method of this request.
     */
    @Nonnull
    public HttpMethod getMethod() {
        return mMethod;
    }

    /**
     * Gets network strategies for request.
     */
    @Nullable
    public NetworkStrategy getNetworkStrategy() {
        return mNetworkStrategy;
    }

    /**
     * Gets the key used for request.
     */
    @Nonnull
    public String getRequestKey() {
        return mRequestKey;
    }

    /**
     * Gets the {@link RequestStrategy} for this request or null if not set.
     */
    @Nullable
    public RequestStrategy getRequestStrategy() {
        return mRequestStrategy;
    }

    /**
     * Gets response handler for HTTP response.
     */
    @Nonnull
    public HttpResponse.Handler<T> getResponseHandler() {
        return mResponseHandler;
    }

    /**
     * @return URL for this request.
     */
    @Nonnull
    public URL getUrl() {
        return mUrl;
    }
    
    /**
     * @return Request marked cancelled?
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }
    
    /**
     * @return Short string description for this request, useful for logs, etc.
     */
    public String toSimpleString() {
        return mSimpleLogString;
    }
    
    @Override
    public String toString() {
        // The cancelled prefix is evaluated on each call. The rest of the text was fixed when the
        // request was built.
        final String cancelledPrefix = isCancelled() ?
                "cancelled " : "";
        return cancelledPrefix + mFullLogString;
    }

    /**
     * Constructor, initializing all internal variables.
     * 
     * @param builder Builder with fields set.
     */
    private Request(@Nonnull Builder<T> builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        // build() gives an immutable Headers snapshot, so later header calls on the builder do not
        // change this request.
        mHeaders = builder.mHeadersBuilder.build();
        mBody = builder.mBody;
        mResponseHandler = builder.mResponseHandler;
        mRequestStrategy = builder.mRequestStrategy;
        mNetworkStrategy = builder.mNetworkStrategy;
        mHttpInterceptor = builder.mHttpInterceptor;
        mHttpLogger = builder.mHttpLogger;
        // A copy of the builder's list, so listeners added to the builder after build() do not
        // appear on this request or on other requests built from the same builder.
        mEventListenerList = new LinkedList<>(builder.mEventListenerList);

        // The simple string must be set before the formatter runs, because the default formatter
        // calls toSimpleString() on this half-built request. Request does not override hashCode(),
        // so this is the identity hash in hex, e.g. "Request@1b6d3586".
        mSimpleLogString = "Request@" + Integer.toHexString(hashCode());
        // The formatter and the key strategy both receive this request before construction
        // finishes. They may read only the fields assigned above them: mRequestKey is still null
        // while the formatter runs. Neither may return null.
        mFullLogString = checkNotNull(builder.mLogOutput.toString(this), "LogOutputFormatter returned null string");
        mRequestKey = checkNotNull(builder.mKeyStrategy.buildKeyFromRequest(this), "RequestKeyStrategy returned null string");
    }
}
