package com.amazon.bolthttp.internal.command;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.AivUnknownHostException;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.CancelledException;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.NetworkStrategy;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.internal.Affinity;
import com.amazon.bolthttp.internal.Command;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.NetworkSharedState;
import com.amazon.bolthttp.internal.net.WifiLockHolder;
import com.amazon.bolthttp.internal.util.StrategyHelper;
import com.amazon.bolthttp.internal.util.TimeUtils;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.bolthttp.policy.RequestContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Fetches data from a network location.
 *
 * @param <T> Request/Response type.
 */
final class FetchFromServer<T> extends Command<Affinity.NetworkAffinity, NetworkSharedState> {

    /**
     * Runs one request on the network affinity. An outer request-level retry check and backoff
     * come first, then an inner loop repeats network attempts until one returns a response or the
     * network retry policy gives up.
     */
    private final Request<T> mRequest;
    @Nonnull
    private final DownloadStatistics.DownloadStatisticsBuilder mDownloadStatisticsBuilder;
    /**
     * These strategy objects and contexts are unset until initializeStrategyAndContext runs at the
     * start of execute.
     */
    private StrategyHelper<T> mStrategyHelper;
    private RequestStrategy mRequestStrategy;
    private RequestContext mRequestContext;
    private NetworkStrategy mNetworkStrategy;
    private NetworkContext mNetworkContext;
    private Logger mLogger;

    FetchFromServer(@Nonnull final Request<T> request, @Nullable final StrategyHelper<T> strategyHelper) {
        super(Affinity.NetworkAffinity.class);
        mRequest = Preconditions.checkNotNull(request, "request");
        mStrategyHelper = strategyHelper;
        mDownloadStatisticsBuilder = new DownloadStatistics.DownloadStatisticsBuilder();
    }

    /**
     * Executes a single request, until it reaches the point where {@link Response}'s headers are parsed by okhttp.
     *
     * @return the {@link HttpResponse} of a successful attempt, or null if the attempt failed with an {@link IOException}.
     * @throws CancelledException if {@link Request} has been cancelled
     */
    @Nullable
    private HttpResponse<T> executeAttempt() throws CancelledException, InterruptedException {
        // Runs one network attempt. An IOException is caught and turned into a null return so the
        // caller's loop may retry, while CancelledException and InterruptedException propagate to
        // execute. On every path, download statistics get a close event and the okhttp response is
        // closed.
        HttpResponse<T> httpResponse = null;
        okhttp3.Response response = null;
        long startTime = 0L;
        long elapsedTimeNanos = 0L;
        final long startNanos = System.nanoTime();
        try {
            startTime = TimeUtils.getTimeMillis();

            waitForNetwork();

            // Blocks until okhttp has parsed the okhttp3.Response's headers
            response = executeCall(startTime);
            final long headersElapsedNanos = System.nanoTime() - startNanos;

            // Reads okhttp3.Response's body into a byte[] to produce an immutable HttpResponse
            httpResponse = processResponse(response);

            // Completed successfully, log and return response
            mLogger.log(
                    Logger.Type.INFO,
                    "FetchFromServer: (%sms, #%s) Completed %s",
                    mNetworkContext.getTotalElapsedTime(),
                    mNetworkContext.getAttemptCount(),
                    mRequest);

            // Track headers received metrics for download statistics
            elapsedTimeNanos = System.nanoTime() - startNanos;
            // The headers time is measured right after executeCall, so it excludes reading the body.
            mDownloadStatisticsBuilder.onHeadersReceived(headersElapsedNanos, response.headers().toMultimap(), mRequest.getUrl().toString());
            // Manually update the bytes to record the content-length, to handle the
            // case, where the consumption of bytes stream is not handled by bolthttp.
            final ResponseBody responseBody = response.body();
            mDownloadStatisticsBuilder.onBytesProcessed(responseBody != null ? responseBody.contentLength() : 0L);

            final long elapsedAttemptTime = TimeUtils.getTimeMillis() - startTime;
            reportNetworkEvent(EventListener.NetworkEvent.State.SUCCESS, mNetworkContext.getAttemptCount(), elapsedAttemptTime, (Exception) null);
        } catch (final IOException e) {
            IOException exceptionToLog = e;
            // Only UnknownHostException is wrapped, to attach the request URL; other IOExceptions
            // are recorded as thrown.
            if (exceptionToLog instanceof UnknownHostException) {
                exceptionToLog =
                        new AivUnknownHostException((UnknownHostException) e, mRequest.getUrl());
            }
            // Recording the failure on the network context lets the retry policy see it on the
            // next loop turn.
            mNetworkContext.onAttemptFailure(exceptionToLog);
            mLogger.log(Logger.Type.WARN,
                    "FetchFromServer: (%sms, #%s) Caught exception %s for %s",
                    mNetworkContext.getTotalElapsedTime(),
                    mNetworkContext.getAttemptCount(),
                    exceptionToLog,
                    mRequest.toSimpleString());

            final long elapsedAttemptTime = TimeUtils.getTimeMillis() - startTime;
            reportNetworkEvent(EventListener.NetworkEvent.State.FAILURE, mNetworkContext.getAttemptCount(), elapsedAttemptTime, exceptionToLog);
        } finally {
            // Zero means the success path never set the duration, so it is measured here; on
            // success the earlier value is kept.
            elapsedTimeNanos = elapsedTimeNanos != 0L ? elapsedTimeNanos : System.nanoTime() - startNanos;
            mDownloadStatisticsBuilder.onConnectionClosed(elapsedTimeNanos);
            if (response != null) {
                // Closing also covers the CancelledException path out of processResponse, where
                // the body was never read.
                response.close(); //closes the okhttp3 body
            }
            if (mRequest.getHttpLogger() != null) {
                mRequest.getHttpLogger().flush(mRequest);
            }
        }

        return httpResponse;
    }

    /**
     * Executes a {@link Request} using okhttp3.
     *
     * @return the {@link okhttp3.Response}
     * @throws IOException        if okhttp3 throws an exception or if an {@link HttpInterceptor} throws an exception
     */
    private okhttp3.Response executeCall(@Nonnegative final long startTime) throws IOException {
        // Apply HttpInterceptors
        final HttpInterceptor.Params interceptorParams = new HttpInterceptor.Params(mRequest.getUrl(), mRequest.getHeaders());
        // The interceptor may change the URL and headers in interceptorParams. Only those values,
        // not the Request's own, go into the okhttp request.
        final HttpInterceptor interceptor = mRequest.getHttpInterceptor();
        if (interceptor != null) {
            interceptor.beforeExecute(interceptorParams, mNetworkContext);
        }

        // Configure and use client for request
        final OkHttpClient client = newHttpClient(startTime);

        final okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(interceptorParams.getUrl());

        /**
         * Checks if the HTTP method requires a request body while the mRequest has none, and if the
         * mRequest has a body that the HTTP method doesn't permit.
         */
        final boolean allowEmptyBody = HttpMethod.requiresRequestBody(mRequest.getMethod().name()) && mRequest.getBody() == null;
        final boolean containsBody = !HttpMethod.permitsRequestBody(mRequest.getMethod().name()) && (mRequest.getBody() != null);

        // okhttp's builder rejects a null body for methods that require one, such as POST, so a
        // zero-length body is sent instead.
        if (allowEmptyBody) {
            okHttpRequestBuilder.method(
                    mRequest.getMethod().name(),
                    RequestBody.create(null /*contentType*/, new byte[0]));
        } else if (containsBody) {
            mLogger.log(
                    Logger.Type.WARN,
                    "FetchFromServer: (%sms, #%s) Request contains body which is being dropped due to incompatible method (%s) for %s",
                    mNetworkContext.getTotalElapsedTime(),
                    mNetworkContext.getAttemptCount(),
                    mRequest.getMethod().name(),
                    mRequest);

            // okhttp rejects a body for methods that don't permit one, such as GET, so the body is
            // dropped with a warning rather than failing the call.
            okHttpRequestBuilder.method(mRequest.getMethod().name(), null);
        } else {
            okHttpRequestBuilder.method(
                    mRequest.getMethod().name(),
                    mRequest.getBody() == null ? null : mRequest.getBody().toRequestBody()
            );
        }

        /**
         * By design, okHttpRequestBuilder only allows us to combine headers by adding more headers
         * with the same name; it doesn't provide any way to replace the existing headers. It turns
         * out to be important that the header List in interceptorParams replaces those in the
         * Request, so we manually set each one here.
         */
        final Headers interceptedHeaders = interceptorParams.getHeaders();
        // header() replaces any earlier value of the same name. If interceptedHeaders repeats a
        // name, only its last value is sent: "X-A: 1" then "X-A: 2" sends just "X-A: 2".
        for (int i = 0; i < interceptedHeaders.size(); i++) {
            okHttpRequestBuilder.header(interceptedHeaders.name(i), interceptedHeaders.value(i));
        }

        // Execute a blocking okhttp3.Response
        final okhttp3.Call call = client.newCall(okHttpRequestBuilder.build());
        // Blocks the network-affinity thread until the response headers arrive.
        return call.execute();
    }

    /**
     * Initializes mStrategyHelper, if not already provided, and fetches all applicable strategy objects and contexts.
     */
    private void initializeStrategyAndContext() {
        // A helper passed in is reused with its existing request context, so its request attempt
        // count carries over; a new helper starts from zero.
        if (mStrategyHelper == null) {
            mStrategyHelper = new StrategyHelper<>(mRequest, getSharedState().getConfig());
            mStrategyHelper.initializeRequestContextAndPolicies();
        }

        mRequestContext = mStrategyHelper.getRequestContext();
        mRequestStrategy = mStrategyHelper.getRequestStrategy();

        /**
         * This constructs a new NetworkContext.
         */
        mNetworkContext = mStrategyHelper.initializeNetworkContextAndPolicies();
        // The network context is re-initialized on every execute, whether or not the helper was
        // reused, so network attempt counts never carry over between executions.
        mNetworkStrategy = mStrategyHelper.getNetworkStrategy();
    }

    /**
     * Creates an {@link OkHttpClient} and applies provided strategies, interceptors, and listeners, if any.
     *
     * @return the fully constructed {@link OkHttpClient}
     */
    private OkHttpClient newHttpClient(@Nonnegative final long startTime) {
        final OkHttpClient.Builder clientBuilder = getSharedState().newOkHttpClientBuilder();

        // Apply timeout options; -1 means unspecified
        final long connectTimeout = mNetworkStrategy.getTimeoutPolicy().getConnectTimeoutMillis(mNetworkContext);
        // A value of -1 leaves the client builder's own default in place.
        if (connectTimeout != -1L) {
            // Values above Integer.MAX_VALUE are refused. For example, 3,000,000,000 ms throws
            // IllegalStateException instead of reaching okhttp.
            if (connectTimeout > Integer.MAX_VALUE) {
                throw new IllegalStateException("Connect timeout too large: " + connectTimeout);
            }
            clientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        final long readTimeout = mNetworkStrategy.getTimeoutPolicy().getReadTimeoutMillis(mNetworkContext);
        if (readTimeout != -1L) {
            if (readTimeout > Integer.MAX_VALUE) {
                throw new IllegalStateException("Read timeout too large: " + readTimeout);
            }
            clientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }

        // Log HTTP body
        if (mRequest.getHttpLogger() != null) {
            final HttpLoggingInterceptor logger = new HttpLoggingInterceptor(mRequest.getHttpLogger());
            // BODY level logs headers and full bodies. executeAttempt flushes this logger after
            // every attempt.
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            clientBuilder.addInterceptor(logger);
        }

        // Add _this_ request's EventListener
        clientBuilder.eventListenerFactory(new NetworkEventListener.Factory(mRequest, startTime));

        return clientBuilder.build();
    }

    /**
     * Transforms {@param okHttpResponse} into an immutable {@link HttpResponse} that only exposes
     * byte data and headers instead on okhttp3 objects like {@link ResponseBody}.
     *
     * <p>This method blocks until the okhttp3 {@link ResponseBody} is fully read.
     *
     * @param okHttpResponse the okhttp3 response to transform
     * @return the {@link HttpResponse} created from {@param okHttpResponse} without okhttp3 classes
     * @throws CancelledException if {@link Request} has been cancelled
     * @throws IOException        if okhttp throws an exception while reading the body of {@param okHttpResponse}
     */
    @Nonnull
    private HttpResponse<T> processResponse(@Nonnull final okhttp3.Response okHttpResponse) throws CancelledException, IOException {
        Preconditions.checkNotNull(okHttpResponse, "response");
        final HttpResponse.Builder<T> responseBuilder = HttpResponse.builder();

        responseBuilder.setRequest(mRequest);

        // Bail out immediately if the request has been cancelled
        if (mRequest.isCancelled()) {
            throw new CancelledException("Request cancelled");
        }

        // Load properties
        responseBuilder.setResponseCode(okHttpResponse.code());
        responseBuilder.setResponseMessage(okHttpResponse.message());
        for (final Map.Entry<String, List<String>> entry : okHttpResponse.headers().toMultimap().entrySet()) {
            final String headerKey = entry.getKey();
            if (headerKey == null) {
                continue; // Trying to be safe here
            }
            final List<String> headerValues = entry.getValue();
            for (final String headerValue : headerValues) {
                responseBuilder.addHeader(headerKey, headerValue);
            }
        }

        // This will block while the body of the response is read
        final byte[] bytes = okHttpResponse.body().bytes();
        responseBuilder.setBody(bytes);

        return responseBuilder.build();
    }

    /**
     * @param state        the current state of the networking request
     * @param attemptCount the attempt that is in progress
     * @param exception    any exception that is thrown from the networking request
     */
    private void reportNetworkEvent(
            @Nonnull final EventListener.NetworkEvent.State state,
            final int attemptCount,
            final long elapsedTimeMillis,
            @Nullable final Exception exception) {

        if (!mRequest.getEventListeners().isEmpty()) {
            final EventListener.NetworkEvent networkEvent =
                    new EventListener.NetworkEvent(state, attemptCount, elapsedTimeMillis, exception);

            for (final EventListener listener : mRequest.getEventListeners()) {
                //warning, this is all done on the NetworkAffinity thread
                listener.onNetworkEvent(networkEvent, mRequest);
            }
        }
    }

    private void reportStartFetchEvent() {
        // This is called once per execute, after the request-level attempt has started, not once
        // per network attempt.
        for (final EventListener eventListener : mRequest.getEventListeners()) {
            eventListener.onExecutionStart(mRequest);
        }
    }

    private void waitForNetwork() throws IOException, InterruptedException {
        // Blocks until connected or until the connectivity timeout for the current NetworkContext
        // elapses. An IOException thrown here counts as a failed attempt in executeAttempt.
        getSharedState().getConnectivityChecker().waitUntilConnected(
                mNetworkStrategy.getTimeoutPolicy().getConnectivityTimeoutMillis(mNetworkContext));
    }

    @Override
    protected void execute() {
        mLogger = getLogger();

        final WifiLockHolder wifiLockHolder = getSharedState().getWifiLockHolder();
        try {
            // The lock is held for the whole execute, including backoff sleeps and retries. It is
            // released in finally on every exit, including the early return.
            wifiLockHolder.acquireLock();

            initializeStrategyAndContext();

            // Check if first attempt and prerequisites are satisfied
            if (mRequestContext.getAttemptCount() == 0) {
                if (!mRequestStrategy.getRetryPolicy().shouldRetry(mRequestContext)) {
                    final Exception returnedException = mRequestStrategy.getRetryPolicy().getReturnedException(mRequestContext);

                    mLogger.log(
                            Logger.Type.WARN,
                            "FetchFromServer: (%sms, #%s) Aborting request due to %s for %s",
                            mNetworkContext.getTotalElapsedTime(),
                            mNetworkContext.getAttemptCount(),
                            returnedException,
                            mRequest);

                    dispatch(
                            InvokeCallback.onFailure(
                                    mRequest,
                                    BoltException.Component.RESPONSE_HANDLER,
                                    returnedException,
                                    mDownloadStatisticsBuilder.build()));
                    // Returns without any network attempt; the finally block still releases the
                    // WiFi lock.
                    return;
                }
            }

            //Wait for RequestStrategy backoff
            TimeUtils.sleep(mRequestStrategy.getBackoffPolicy().getBackoffMillis(mRequestContext));

            mRequestContext.onStartNextAttempt();
            reportStartFetchEvent();

            HttpResponse<T> httpResponse;
            while (true) {
                // This is checked before every attempt, including the first, so a policy can
                // refuse before any network call.
                if (!mNetworkStrategy.getRetryPolicy().shouldRetry(mNetworkContext)) {
                    // Give up and propagate the error to the client
                    final Exception returnedException = mNetworkStrategy.getRetryPolicy().getReturnedException(mNetworkContext);
                    Preconditions.checkNotNull(returnedException, "RetryPolicy.getReturnedException() == null");

                    mLogger.log(
                            Logger.Type.WARN,
                            "FetchFromServer: (%sms, #%s) Aborting network retry due to %s for %s",
                            mNetworkContext.getTotalElapsedTime(),
                            mNetworkContext.getAttemptCount(),
                            returnedException,
                            mRequest);

                    dispatch(
                            InvokeCallback.onFailure(
                                    mRequest,
                                    BoltException.Component.NETWORK,
                                    returnedException,
                                    mDownloadStatisticsBuilder.build()));
                    break;
                } else {
                    TimeUtils.sleep(mNetworkStrategy.getBackoffPolicy().getBackoffMillis(mNetworkContext));
                }

                // An attempt is not considered to have started until the parameters have been applied
                mNetworkContext.onStartNextAttempt();

                // Blocking network operation, returns null if the attempt failed and may be retried.
                httpResponse = executeAttempt();
                if (httpResponse != null) {
                    // Request complete without error, dispatch task to ProcessResponse
                    dispatch(new ProcessResponse<>(mRequest, mStrategyHelper, httpResponse, mDownloadStatisticsBuilder.build()));
                    break;
                }
            }
        } catch (final CancelledException e) {
            mLogger.log(
                    Logger.Type.INFO,
                    "FetchFromServer: (%sms, #%s) Aborting network request because it was cancelled: %s",
                    mNetworkContext.getTotalElapsedTime(),
                    mNetworkContext.getAttemptCount(),
                    mRequest);

            dispatch(
                    InvokeCallback.onFailure(
                            mRequest,
                            BoltException.Component.RESPONSE_HANDLER,
                            e,
                            mDownloadStatisticsBuilder.build()));
        } catch (final InterruptedException e) {
            mLogger.log(Logger.Type.WARN, "FetchFromServer: (%sms, #%s) Aborting network attempt due to %s for %s", mNetworkContext.getTotalElapsedTime(),
                    mNetworkContext.getAttemptCount(), e, mRequest);
            dispatch(InvokeCallback.onFailure(mRequest, BoltException.Component.NETWORK, e, mDownloadStatisticsBuilder.build()));
        } finally {
            wifiLockHolder.releaseLock();
        }
    }

    @Override
    public String getTraceName() {
        return String.format("%s:%s", this.getClass().getSimpleName(), mRequest.getUrl().getPath());
    }

    @Override
    public String toString() {
        return String.format("Command[class=%s, %s]", this.getClass().getSimpleName(),
                mRequest.toSimpleString());
    }
}
