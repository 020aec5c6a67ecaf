/*
 * Forwards the outcome of each network event of a request to a limited connectivity detector,
 * keyed by the request URL. Success events report a success, failure events report a failure, and
 * events carrying a MissingAuthTokenException report nothing. Response handler events are ignored.
 */
package com.amazon.avod.http;

import com.amazon.avod.connectivity.LimitedConnectivityDetector;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.identity.Identity;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Reports the success or failure of a network call to limited connectivity detector.
 */
public class LimitedConnectivityEventListener extends EventListener {

    /**
     * Holds no per-request state, because HttpRequestBuilder shares one instance of this listener
     * across every request it builds.
     */
    private final LimitedConnectivityDetector mLimitedConnectivityDetector;

    /**
     * Construct an {@link LimitedConnectivityEventListener}
     */
    public LimitedConnectivityEventListener() {
        this(LimitedConnectivityDetector.getInstance(), Identity.getInstance());
    }

    @VisibleForTesting
    LimitedConnectivityEventListener(@Nonnull final LimitedConnectivityDetector limitedConnectivityDetector, @Nonnull final Identity identity) {
        mLimitedConnectivityDetector = Preconditions.checkNotNull(limitedConnectivityDetector, "limitedConnectivityDetector");
    }

    @Override
    public void onNetworkEvent(@Nonnull final NetworkEvent networkEvent, @Nonnull final Request<?> request) {
        // Local MissingAuthTokenExceptions are ignored, since they aren't related to the remote
        // endpoint's connectivity.
        final Exception exception = networkEvent.getException();

        if (exception instanceof MissingAuthTokenException) {
            return;
        }

        // Any state other than FAILURE or SUCCESS falls through without a report.
        if (networkEvent.getState() == NetworkEvent.State.FAILURE) {
            // For requests from HttpRequestBuilder, this URL already includes the sorted, encoded
            // query parameters.
            mLimitedConnectivityDetector.onNetworkCallFailed(request.getUrl());
        } else if (networkEvent.getState() == NetworkEvent.State.SUCCESS){
            mLimitedConnectivityDetector.onNetworkCallSucceeded(request.getUrl());
        }
    }

    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent event, @Nonnull final Request<?> request) {
        // do nothing
    }
}
