/*
 * Declares the HTTP client contract: every execute overload takes a built bolthttp Request or its
 * async builder and returns at once. An optional callback receives the Response, on the given
 * Handler or Executor where one is passed. executeSync blocks and returns the Response itself.
 * initialize and isInitialized set up and report the client's readiness.
 */
package com.amazon.avod.http;

import android.content.Context;
import android.os.Handler;

import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executes HTTP requests, asynchronously with an optional callback or synchronously.
 */
public interface ServiceClientInterface {
    <T> void execute(@Nonnull Request.AsyncBuilder<T> request);

    <T> void execute(@Nonnull Request.AsyncBuilder<T> request, @Nullable Response.Callback<T> callback);

    <T> void execute(@Nonnull Request.AsyncBuilder<T> request, @Nullable Response.Callback<T> callback,
            @Nullable Handler handler);

    <T> void execute(@Nonnull Request.AsyncBuilder<T> request, @Nullable Response.Callback<T> callback,
            @Nullable Executor executor);

    <T> void execute(@Nonnull Request<T> request);

    <T> void execute(@Nonnull Request<T> request, @Nullable Response.Callback<T> callback);

    <T> void execute(@Nonnull Request<T> request, @Nullable Response.Callback<T> callback, @Nullable Handler handler);

    <T> void execute(@Nonnull Request<T> request, @Nullable Response.Callback<T> callback,
            @Nullable Executor executor);

    <T> Response<T> executeSync(Request.AsyncBuilder<T> request);

    <T> Response<T> executeSync(Request<T> request);

    /**
     * Takes the application Context, which lives as long as the process, rather than an
     * activity's.
     */
    void initialize(@Nonnull Context applicationContext);

    /**
     * Lets callers check readiness before issuing requests through execute or executeSync.
     */
    boolean isInitialized();
}
