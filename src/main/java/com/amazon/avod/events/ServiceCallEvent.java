/*
 * Base for events that report themselves through a service call. process first asks
 * preprocessLocally for an early response and, only when that is null, builds a request with
 * createRequest and executes it through the client from getClient. makeServiceCall turns each
 * outcome into an EventResponse: success, skipped when a retry limit was hit on an ignorable
 * cause, or a retriable or non-retriable failure. Subclasses supply the client and the request,
 * and the connection manager is used only for the data-connection check.
 */
package com.amazon.avod.events;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.service.AbstractServiceClient;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.amazon.bolthttp.policy.impl.Retryability;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides a base implementation of events from which service calls are made.
 */
@Deprecated
public abstract class ServiceCallEvent<T> extends AbstractEvent {
    protected final NetworkConnectionManager mNetworkConnectionManager;

    public ServiceCallEvent(@Nonnull final EventData eventData,
                            @Nonnull final EventPolicy policy,
                            final NetworkConnectionManager networkConnectionManager) {
        super(eventData, policy);
        mNetworkConnectionManager = networkConnectionManager;
    }

    @Nonnull
    protected abstract AbstractServiceClient<T> getClient();

    @Nonnull
    protected abstract HttpServiceClientRequest createRequest(@Nonnull EventPersistance persistence);

    /**
     * Matches the exact class rather than using instanceof, so a subclass of a listed exception is
     * not ignorable. Returns true for MissingAuthTokenException or any class in either
     * Retryability network list, and false for null.
     */
    protected boolean isIgnorableException(@javax.annotation.Nullable final Throwable wrapped) {
        if (wrapped == null) {
            return false;
        }

        if (MissingAuthTokenException.class.equals(wrapped.getClass())) {
            return true;
        }

        for (Class<? extends Throwable> ignorable : Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS) {
            if (ignorable.equals(wrapped.getClass())) {
                return true;
            }
        }

        for (Class<? extends Throwable> ignorable : Retryability.AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS) {
            if (ignorable.equals(wrapped.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if we should process the event locally.
     */
    @Nullable
    protected EventResponse preprocessLocally(@Nonnull final EventPersistance persistence) {
        // Skip the event while there is no data connection.
        if (!mNetworkConnectionManager.hasDataConnection()) {
            // A non-null result here stops process before createRequest is called, so no request
            // is built while offline.
            return EventResponse.forSkipped();
        }

        return null;
    }

    @Override
    public EventResponse process(final EventPersistance persistance) {
        final EventResponse response = preprocessLocally(persistance);
        // Null means continue to the service call; any non-null response, such as the skipped one
        // above, is returned unchanged.
        if (response != null) {
            return response;
        }

        final HttpServiceClientRequest request = createRequest(persistance);
        return makeServiceCall(request);
    }

    private EventResponse makeServiceCall(@Nonnull final HttpServiceClientRequest serviceRequest) {
        EventResponse eventResponse;
        try {
            getClient().execute(serviceRequest);
            eventResponse = EventResponse.forSuccess();
        } catch (BoltException e) {
            final Throwable cause = e.getCause();
            // Only a RetryLimitException that wraps an ignorable cause is skipped. For example,
            // BoltException → RetryLimitException → MissingAuthTokenException gives skipped, but a
            // MissingAuthTokenException wrapped directly in the BoltException falls to the
            // retriable branch.
            if (cause instanceof RetryLimitException && isIgnorableException(cause.getCause())) {
                DLog.logf("Skipping ignorable exception: %s", cause.getCause().getClass().getSimpleName());
                eventResponse = EventResponse.forSkipped();
            } else {
                DLog.exceptionf(e, "Absorbing an exception occurred while reporting an event");
                eventResponse = EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "ServiceCall");
            }

        } catch (AVODRemoteException e) {
            DLog.exceptionf(e, "Absorbing an exception occurred while reporting an event");
            eventResponse = EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "ServiceCall");

        } catch (RequestBuildException rbe) {
            Throwables2.propagateIfWeakMode("ServiceCallEvent", rbe);
            DLog.exceptionf(rbe, "Suppressing a RequestBuildException that occurred while reporting an event");
            // A request that cannot be built is the only case reported as non-retriable; every
            // other caught failure is marked retriable.
            eventResponse = EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "ServiceCall");

        } catch (RuntimeException rte) {
            Throwables2.propagateIfWeakMode("ServiceCallEvent", rte);
            // Any other runtime exception is reported as retriable, with no log line in this
            // branch.
            eventResponse = EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "ServiceCall");
        }

        return eventResponse;
    }
}
