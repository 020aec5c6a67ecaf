package com.amazon.avod.events;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.CancelledException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class provides a base implementation of events from which service calls are made.
 */
public abstract class ServiceCallV2Event<T> extends AbstractEvent {

    /**
     * Matched against the exact class of a BoltException's component cause, so subclasses of these
     * types do not match. A match turns the failure into a skipped event.
     */
    private static final ImmutableSet<Class<? extends Exception>> IGNORABLE_EXCEPTION_TYPES = ImmutableSet.<Class<? extends Exception>>builder()
            .addAll(Retryability.AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS)
            .add(MissingAuthTokenException.class)
            .add(CancelledException.class)
            .add(InterruptedException.class)
            .build();

    protected final ServiceClient mServiceClient;
    protected final NetworkConnectionManager mNetworkConnectionManager;
    protected final String mLogTag;

    public ServiceCallV2Event(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        this(eventData, policy, NetworkConnectionManager.getInstance(), ServiceClient.getInstance());
    }

    @VisibleForTesting
    ServiceCallV2Event(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy,
                       @Nonnull final NetworkConnectionManager networkConnectionManager, @Nonnull final ServiceClient serviceClient) {
        super(eventData, policy);
        this.mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        this.mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        // The log prefix is the runtime subclass name, so messages identify the concrete event.
        this.mLogTag = this.getClass().getSimpleName();
    }

    /**
     * Build the service request based on the information in {@link EventData} found in {@link EventPersistance}.
     *
     * @return a {@link Request} formed based on the persisted {@link EventData}.
     * @throws RequestBuildException if unable to build a complete {@link Request} to be made for this event.
     */
    @Nonnull
    protected abstract Request<T> createRequest(@Nonnull final EventPersistance persistence) throws RequestBuildException;

    /**
     * Final, so subclasses change behavior only through preProcess, postProcessSuccess and
     * postProcessFailure. Only RequestBuildException is caught; runtime exceptions from
     * createRequest or executeSync reach the caller.
     */
    @Override
    public final EventResponse process(final EventPersistance persistance) {
        EventResponse response;

        // Check preprocess / connectivity issues
        final EventResponse preprocessEventResponse = this.preProcessInternal(persistance);
        if (preprocessEventResponse != null) {
            response = preprocessEventResponse;
        } else {
            // synchronous call
            try {
                final Request<T> request = createRequest(persistance);
                final Response<T> serviceResponse = mServiceClient.executeSync(request);
                response = this.postProcessInternal(persistance, serviceResponse);
            } catch (RequestBuildException e) {
                DLog.exceptionf(e, "%s: failed generating request", mLogTag);
                // A request that cannot be built is a non-retriable "BuildRequest" failure, and no
                // service call is made.
                EventResponse.FailureType failureType = EventResponse.FailureType.NON_RETRIABLE;
                String failureCategory = "BuildRequest";
                response = EventResponse.forFailure(failureType, failureCategory);
            }
        }

        return response;
    }

    /**
     * Subclasses should only use their own extra processing by overriding this method. Returning an event response in this
     * method will skip calling build request and will result in the given {@link EventResponse} being returned as the result
     * of processing this event.
     *
     * @param persistence gives access to {@link EventData}.
     * @return a non null skip, retry, discard event response in the event special handling of pre/post processing is needed.
     */
    @Nullable
    protected EventResponse preProcess(@Nonnull final EventPersistance persistence) {
        return null;
    }

    /**
     * Called when the service response carries a {@link BoltException}. If a non-null {@link EventResponse} is returned,
     * that is the event's return status.
     *
     * @param persistence gives access to {@link EventData}.
     * @param boltException the exception carried by the response.
     * @return a non-null retry, discard, or success event response in the event special handling of pre/post processing is needed.
     */
    @Nullable
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance persistence, @Nonnull final BoltException boltException) {
        return null;
    }

    /**
     * As long as the response doesn't carry a {@link com.amazon.bolthttp.BoltException}, this method is called with the deserialized body or null.
     * If a non-null {@link EventResponse} is returned, that will be the event's return status.
     *
     * @param persistence gives access to {@link EventData}.
     * @param body the deserialized type.
     * @return a non-null success / retry / discard {@link EventResponse} based on the deserialized type.
     */
    @Nullable
    protected EventResponse postProcessSuccess(@Nonnull final EventPersistance persistence, @Nullable final T body) {
        return null;
    }

    /**
     * Maps to categories for transferring to metrics. This may not entirely match how they are handled in
     * {@link #postProcessFailure(EventPersistance, BoltException)} regardless of what's returned from that function.
     *
     * @param boltComponent {@link com.amazon.bolthttp.BoltException.Component}
     * @return failure category that should match how events monitor their exceptions.
     */
    @Nonnull
    protected static String toFailureCategory(@Nonnull final BoltException.Component boltComponent) {
        final String failureCategory;
        // NETWORK maps to "ServiceCall"; every other component maps to "Parsing".
        if (boltComponent == BoltException.Component.NETWORK) {
            failureCategory = "ServiceCall";
        } else {
            failureCategory = "Parsing";
        }
        return failureCategory;
    }

    /**
     * The category follows the exception's component, so a retryable non-network failure is still
     * reported under "Parsing".
     */
    @Nonnull
    protected EventResponse createAndLogFailure(@Nonnull final EventResponse.FailureType failureType, @Nonnull final BoltException boltException) {
        return this.logResponse(EventResponse.forFailure(failureType, toFailureCategory(boltException.getComponent())),
                boltException);
    }

    @Nonnull
    protected EventResponse logResponse(@Nonnull final EventResponse response, @Nonnull final BoltException boltException) {
        DLog.logf("%s: returning %s based on %s %s", this.mLogTag, response, boltException.getComponentCause().getClass().getSimpleName(),
                boltException.getComponentCause().getMessage());
        return response;
    }

    @Nonnull
    private EventResponse postProcessInternal(@Nonnull final EventPersistance persistence, @Nonnull final Response<T> response) {
        EventResponse eventResponse;
        // A response without an exception is a success unless postProcessSuccess returns another
        // response. postProcessSuccess is called even when the body is null.
        if (!response.hasException()) {
            eventResponse = Optional.fromNullable(postProcessSuccess(persistence, response.getValue()))
                    .or(EventResponse.forSuccess());
        } else {
            final BoltException boltException = response.getException();
            // Decision order: a non-null postProcessFailure result wins. Next, an ignorable cause
            // type gives skipped. Then a NETWORK component or a retryable exception gives a
            // retriable failure, and anything else is non-retriable.
            final EventResponse postProcessExceptionResponse = postProcessFailure(persistence, boltException);
            if (postProcessExceptionResponse != null) {
                eventResponse = logResponse(postProcessExceptionResponse, boltException);
            } else if (IGNORABLE_EXCEPTION_TYPES.contains(boltException.getComponentCause().getClass())) {
                eventResponse = logResponse(EventResponse.forSkipped(), boltException);
            } else if (boltException.getComponent() == BoltException.Component.NETWORK || boltException.wasRetryable()) {
                eventResponse = createAndLogFailure(EventResponse.FailureType.RETRIABLE, boltException);
            } else {
                eventResponse = createAndLogFailure(EventResponse.FailureType.NON_RETRIABLE, boltException);
            }
        }

        return eventResponse;
    }

    /**
     * for applying connectivity logic that applies to all service client oriented events
     */
    @Nullable
    private EventResponse preProcessInternal(@Nonnull final EventPersistance persistance) {
        // Connectivity is checked first, so preProcess never runs without a data connection. Such
        // events are skipped rather than failed.
        if (!mNetworkConnectionManager.hasDataConnection()) {
            return EventResponse.forSkipped();
        }
        return this.preProcess(persistance);
    }
}
