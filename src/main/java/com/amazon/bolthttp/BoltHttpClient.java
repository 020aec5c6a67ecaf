package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkNotNull;

import android.os.Handler;

import com.amazon.bolthttp.internal.AsyncResponseHandler;
import com.amazon.bolthttp.internal.Dispatcher;
import com.amazon.bolthttp.internal.ExecutionTracker;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.SyncResponseHandler;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entry point for executing requests. Every variant pairs a request or request builder with a
 * response handler and passes both to the one Dispatcher owned by this client. The execute
 * variants return without waiting. The executeSync variants block the calling thread.
 */
public final class BoltHttpClient {
    private final Logger mLogger;
    private final Dispatcher mDispatcher;

    public BoltHttpClient(@Nonnull BoltConfig config) {
        checkNotNull(config, "config");

        // The logger is created first because the dispatcher takes it in its constructor.
        this.mLogger = new Logger(config);
        this.mDispatcher = new Dispatcher(config, mLogger);
    }

    /**
     * Package-private so tests can inspect the dispatcher.
     */
    @VisibleForTesting Dispatcher getDispatcher() {
        return mDispatcher;
    }

    // ************ Async execution variants using Request.AsyncBuilder ************

    /**
     * Creates and asynchronously executes a {@link Request} built against the given
     * {@link Request.AsyncBuilder}, then runs the {@link HttpResponse.Handler} from the builder
     * against the {@link HttpResponse}.
     * <p>
     * No response outcome notification will be sent to the calling code.
     *
     * @param asyncRequestBuilder to build
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request.AsyncBuilder<T> asyncRequestBuilder) {
        // A new ExecutionTracker is started for every call, so each execution is tracked on its
        // own. No callback is passed, so the caller gets no outcome.
        mDispatcher.initiateRequest(asyncRequestBuilder, new AsyncResponseHandler(
                ExecutionTracker.start()));
    }

    /**
     * Creates and asynchronously executes a {@link Request} built against the given
     * {@link Request.AsyncBuilder}, then runs the {@link HttpResponse.Handler} from the builder
     * against the {@link HttpResponse}.
     *
     * @param asyncRequestBuilder to build
     * @param callback or null
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request.AsyncBuilder<T> asyncRequestBuilder,
                            @Nullable Response.Callback<T> callback) {
        mDispatcher.initiateRequest(asyncRequestBuilder, new AsyncResponseHandler(
                ExecutionTracker.start(), callback));
    }

    /**
     * Creates and asynchronously executes a {@link Request} built against the given
     * {@link Request.AsyncBuilder}, then runs the {@link HttpResponse.Handler} from the builder
     * against the {@link HttpResponse}.
     *
     * @param asyncRequestBuilder to build
     * @param callback or null
     * @param handler or null
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request.AsyncBuilder<T> asyncRequestBuilder,
                            @Nullable Response.Callback<T> callback,
                            @Nullable Handler handler) {
        // Arguments are evaluated left to right. A null builder therefore throws
        // NullPointerException before the tracker is started or the handler created.
        mDispatcher.initiateRequest(checkNotNull(asyncRequestBuilder, "requestBuilder"),
                new AsyncResponseHandler(ExecutionTracker.start(), callback, handler));
    }

    /**
     * Creates and asynchronously executes a {@link Request} built against the given
     * {@link Request.AsyncBuilder}, then runs the {@link HttpResponse.Handler} from the builder
     * against the {@link HttpResponse}.
     *
     * @param asyncRequestBuilder to build
     * @param callback or null
     * @param executor or null
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request.AsyncBuilder<T> asyncRequestBuilder,
                            @Nullable Response.Callback<T> callback,
                            @Nullable Executor executor) {
        // The Handler and Executor overloads share their first two parameter types. Passing a bare
        // null as the third argument does not compile unless it is cast to one of them.
        mDispatcher.initiateRequest(checkNotNull(asyncRequestBuilder, "requestBuilder"),
                new AsyncResponseHandler(ExecutionTracker.start(), callback, executor));
    }

    // ************ Async execution variants using Request ************

    /**
     * Asynchronously executes the given {@link Request}.
     * <p>
     * No response outcome notification will be sent to the calling code.
     *
     * @param request to execute
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request<T> request) {
        // Same as the builder variant, but for a request that is already built.
        mDispatcher.initiateRequest(request, new AsyncResponseHandler(ExecutionTracker.start()));
    }

    /**
     * Asynchronously executes the given {@link Request}.
     *
     * @param request to execute
     * @param callback or null
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request<T> request,
                            @Nullable Response.Callback<T> callback) {
        mDispatcher.initiateRequest(request, new AsyncResponseHandler(
                ExecutionTracker.start(), callback));
    }

    /**
     * Asynchronously executes the given {@link Request}.
     *
     * @param request to execute
     * @param callback or null
     * @param handler or null
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request<T> request,
                            @Nullable Response.Callback<T> callback,
                            @Nullable Handler handler) {
        // The request is null-checked before the tracker starts, as in the builder overload.
        mDispatcher.initiateRequest(checkNotNull(request, "request"),
                new AsyncResponseHandler(ExecutionTracker.start(), callback, handler));
    }

    /**
     * Asynchronously executes the given {@link Request}.
     *
     * @param request to execute
     * @param callback or null
     * @param executor or null
     * @param <T> response type
     */
    public <T> void execute(@Nonnull Request<T> request,
                            @Nullable Response.Callback<T> callback,
                            @Nullable Executor executor) {
        mDispatcher.initiateRequest(checkNotNull(request, "request"),
                new AsyncResponseHandler(ExecutionTracker.start(), callback, executor));

    }

    // ************ Sync execution variants ************

    /**
     * Creates and executes a {@link Request} built against the given
     * {@link Request.AsyncBuilder}, blocking until the {@link Response} is available.
     *
     * @param asyncRequestBuilder to build
     * @param <T> response type
     */
    public <T> Response<T> executeSync(@Nonnull Request.AsyncBuilder<T> asyncRequestBuilder) {
        // The handler is created before the request is initiated, so it exists before the
        // dispatcher can deliver a response to it.
        SyncResponseHandler<T> responseHandler = new SyncResponseHandler<>(ExecutionTracker.start());
        mDispatcher.initiateRequest(
                checkNotNull(asyncRequestBuilder, "requestBuilder"),
                responseHandler);
        // Blocks the calling thread until the handler receives a response.
        return responseHandler.awaitResponse();
    }

    /**
     * Executes the given {@link Request}, blocking until the {@link Response} is available.
     *
     * @param request to execute
     * @param <T> response type
     */
    public <T> Response<T> executeSync(@Nonnull Request<T> request) {
        SyncResponseHandler<T> responseHandler = new SyncResponseHandler<>(ExecutionTracker.start());
        mDispatcher.initiateRequest(
                checkNotNull(request, "request"),
                responseHandler);
        // Blocks the calling thread until the handler receives a response, as in the builder
        // variant.
        return responseHandler.awaitResponse();
    }
}
