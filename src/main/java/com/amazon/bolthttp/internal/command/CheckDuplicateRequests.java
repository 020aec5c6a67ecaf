package com.amazon.bolthttp.internal.command;

import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.Affinity;
import com.amazon.bolthttp.internal.Command;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.OverlordSharedState;
import com.amazon.bolthttp.internal.ResponseHandler;
import com.amazon.bolthttp.internal.ResponseHandlerMultimap;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Before executing a {@link Request}, that same request must be checked for it's duplicate and dispatched to the {@link #mResponseHandler}
 * to be processed to avoid having in-flight duplicate requests.
 *
 * @param <T> Request/Response type.
 */
public final class CheckDuplicateRequests<T> extends Command<Affinity.OverlordAffinity, OverlordSharedState> {

    /**
     * Both this command and InvokeCallback declare OverlordAffinity and read the same response
     * handler multimap.
     */
    private final Request<T> mRequest;
    private final ResponseHandler<T> mResponseHandler;

    public CheckDuplicateRequests(
            @Nonnull final Request<T> request,
            @Nonnull final ResponseHandler<T> responseHandler) {

        super(Affinity.OverlordAffinity.class);
        mRequest = Preconditions.checkNotNull(request, "request");
        mResponseHandler = Preconditions.checkNotNull(responseHandler, "responseHandler");
    }

    /**
     * To prepare request for execution, dispatch it to the FetchFromServer command which is bound to a {@link Affinity.NetworkAffinity} thread.
     */
    private void handleRequest() {
        // A null strategy helper makes FetchFromServer build a fresh one, so the request starts
        // from new request and network contexts.
        dispatch(new FetchFromServer<>(mRequest, null));
    }

    @Override
    protected void execute() {
        final ResponseHandlerMultimap responseHandlerMultimap = getSharedState().getResponseHandlerMultimap();

        /*
         * If the response handler multimap already contains an enqueued request, there is no point
         * in making the same call again to the network as the request is already in progress. It will
         * be sufficient to queue the callback to receive its response when the in progress request
         * completes.
         */
        final boolean isDuplicate = responseHandlerMultimap.containsKey(mRequest);
        // containsKey must be read before put. After the put the key is always present, so
        // reversing the order would mark every request a duplicate and none would reach the
        // network. The handler is stored in both cases so InvokeCallback can deliver the single
        // response to every queued handler.
        responseHandlerMultimap.put(mRequest, mResponseHandler);

        if (!isDuplicate) {
            handleRequest();
        } else {
            getLogger().log(Logger.Type.DEBUG, "CheckDuplicateRequests: Found duplicate %s", mRequest.toSimpleString());
        }
    }

    @Override
    public String getTraceName() {
        return String.format("%s:%s", this.getClass().getSimpleName(), mRequest.getUrl().getPath());
    }

    @Override
    public String toString() {
        return String.format("Command[class=%s, %s]", this.getClass().getSimpleName(), mRequest.toSimpleString());
    }
}
