/*
 * Delivers one finished Response to every response handler registered for its request in the
 * shared multimap, running on the overlord thread. onFailure wraps the exception in a
 * BoltException tagged with the failing component. onSuccess wraps the value, which may be null.
 * execute takes all handlers for the request out of the multimap, including any queued by
 * CheckDuplicateRequests for coalesced duplicates. It then chooses the response to hand out and
 * calls each handler in turn. Once the handlers are removed, the key is absent, so a later equal
 * request passes the duplicate check and starts a new fetch.
 */
package com.amazon.bolthttp.internal.command;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.CancelledException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.amazon.bolthttp.internal.Affinity;
import com.amazon.bolthttp.internal.Command;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.OverlordSharedState;
import com.amazon.bolthttp.internal.ResponseHandler;
import com.amazon.bolthttp.internal.ResponseHandlerMultimap;
import com.google.common.base.Preconditions;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Invokes the developer's callback with the provided {@link Response}.
 *
 * @param <T> Request/Response type.
 */
final class InvokeCallback<T> extends Command<Affinity.OverlordAffinity, OverlordSharedState> {

    /**
     * Carries its own request, which is used as the multimap key when the handlers are looked up.
     */
    @Nonnull
    private final Response<T> mResponse;

    InvokeCallback(@Nonnull final Response<T> response) {
        super(Affinity.OverlordAffinity.class);
        mResponse = Preconditions.checkNotNull(response, "response");
    }

    /**
     * All four arguments are checked before wrapping. The component records the failing stage:
     * FetchFromServer passes NETWORK when its network retry policy gives up or the thread is
     * interrupted. It passes RESPONSE_HANDLER on cancellation or when the request retry policy
     * rejects the first attempt.
     */
    static <T> InvokeCallback<T> onFailure(
            @Nonnull final Request<T> failedRequest,
            @Nonnull final BoltException.Component component,
            @Nonnull final Exception exception,
            @Nonnull final DownloadStatistics downloadStatistics) {

        Preconditions.checkNotNull(failedRequest, "request");
        Preconditions.checkNotNull(component, "component");
        Preconditions.checkNotNull(exception, "exception");
        Preconditions.checkNotNull(downloadStatistics, "statistics");

        return new InvokeCallback<>(Response.create(
                failedRequest,
                new BoltException(component, failedRequest.getUrl(), exception),
                downloadStatistics));
    }

    static <T> InvokeCallback<T> onSuccess(
            @Nonnull final Request<T> request,
            @Nullable final T responseValue,
            @Nonnull final DownloadStatistics downloadStatistics) {

        return new InvokeCallback<>(Response.create(request, responseValue, downloadStatistics));
    }

    @Override
    protected void execute() {
        final Request<T> request = mResponse.getRequest();

        /*
         * Get any other response handlers for requests that were coalesced.
         */
        final ResponseHandlerMultimap responseHandlerMultimap = getSharedState().getResponseHandlerMultimap();
        // Every request reaching here must still have handlers registered by
        // CheckDuplicateRequests. A second InvokeCallback for the same request finds the key
        // already removed and throws.
        if (!responseHandlerMultimap.containsKey(request)) {
            throw new IllegalStateException("callback not found for request: " + request);
        }

        // removeAll both fetches the handlers and clears the entry, so each handler is invoked at
        // most once per request.
        final Collection<ResponseHandler<T>> responseHandlers = responseHandlerMultimap.removeAll(request);
        getLogger().log(Logger.Type.VERBOSE, "InvokeCallback: Invoking %s callback(s) for Request@%s",
                responseHandlers.size(), request.toSimpleString());

        /*
         * The request may have been successful, but it may have been cancelled after it completed.
         */
        final boolean isCancelledException = mResponse.getException() != null
                && mResponse.getException().getCause() instanceof CancelledException;
        final Response<T> response;
        // Example: a fetch succeeds, then the request is cancelled before this runs. Handlers then
        // get a RESPONSE_HANDLER failure wrapping a new CancelledException, keeping the original
        // download statistics. If the exception's cause is already a CancelledException, as thrown
        // by FetchFromServer.processResponse, the original response is kept unchanged.
        if (request.isCancelled() && !isCancelledException) {
            response = Response.create(
                    request,
                    new BoltException(
                            BoltException.Component.RESPONSE_HANDLER,
                            request.getUrl(),
                            new CancelledException("Completed request cancelled")),
                    mResponse.getDownloadStatistics());
        } else {
            response = mResponse;
        }

        // All handlers receive the same response object. If one throws, the exception leaves the
        // loop, and the handlers after it are not called.
        for (final ResponseHandler<T> responseHandler : responseHandlers) {
            responseHandler.handleResponse(response);
        }
    }

    @Override
    public String getTraceName() {
        return String.format("%s:%s", this.getClass().getSimpleName(), mResponse.getRequest().getUrl().getPath());
    }

    @Override
    public String toString() {
        return String.format("Command[class=%s, %s, %s]", this.getClass().getSimpleName(),
                mResponse.getRequest().toSimpleString(), mResponse);
    }
}
