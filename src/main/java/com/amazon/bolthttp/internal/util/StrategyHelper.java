/*
 * Resolves which request-level and network-level strategies apply to one request, and builds the
 * contexts their policies run against. Each strategy comes from the request, and the config
 * supplies it only when the request returns null. Callers must run
 * initializeRequestContextAndPolicies before initializeNetworkContextAndPolicies, because the
 * network context is built from the stored request context. If the order is reversed, the null
 * request context makes the NetworkContext constructor throw.
 */
package com.amazon.bolthttp.internal.util;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.NetworkStrategy;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.bolthttp.policy.RequestContext;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Simple class for transferring NetworkStrategy, RequestContext, etc. during a
 * request execution.
 */
public final class StrategyHelper<T> {
    private final NetworkStrategy mNetworkStrategy;
    private final Request<T> mRequest;
    private final RequestStrategy mRequestStrategy;
    /**
     * Not final: it is null until initializeRequestContextAndPolicies runs, and each later call to
     * that method replaces it.
     */
    private RequestContext mRequestContext;

    public StrategyHelper(@Nonnull final Request<T> request,
                          @Nonnull final BoltConfig config) {
        mRequest = Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(config, "config");

        final RequestStrategy requestStrategy = request.getRequestStrategy();
        final NetworkStrategy networkStrategy = request.getNetworkStrategy();

        mRequestStrategy = requestStrategy == null ? config.getRequestStrategy()
                : requestStrategy;
        mNetworkStrategy = networkStrategy == null ? config.getNetworkStrategy()
                : networkStrategy;
    }

    public NetworkStrategy getNetworkStrategy() {
        return mNetworkStrategy;
    }

    public RequestContext getRequestContext() {
        return mRequestContext;
    }

    public RequestStrategy getRequestStrategy() {
        return mRequestStrategy;
    }

    public NetworkContext initializeNetworkContextAndPolicies() {
        // Each call builds a fresh network context with its own attempt tracking. Its retry,
        // backoff and timeout policies are then prepared in that order.
        final NetworkContext context = new NetworkContext(mRequestContext);

        mNetworkStrategy.getRetryPolicy().before(context);
        mNetworkStrategy.getBackoffPolicy().before(context);
        mNetworkStrategy.getTimeoutPolicy().before(context);

        return context;
    }

    public void initializeRequestContextAndPolicies() {
        // At request level only the retry and backoff policies are prepared; no timeout policy is
        // consulted here.
        mRequestContext = new RequestContext(mRequest);

        mRequestStrategy.getRetryPolicy().before(mRequestContext);
        mRequestStrategy.getBackoffPolicy().before(mRequestContext);
    }
}
