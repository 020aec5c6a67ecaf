package amazon.communication.rmr;

import amazon.communication.Message;
import amazon.communication.identity.EndpointIdentity;

/**
 * A remote method request: a message to an endpoint whose responses go to a handler, matched by
 * the request id.
 */
public class RmrRequest {
    private final long mId;
    private final EndpointIdentity mDestination;
    private final Message mMessage;
    private final RmrResponseHandler mHandler;
    private volatile boolean mCancelled;

    public RmrRequest(final long id, final EndpointIdentity destination, final Message message,
                      final RmrResponseHandler handler) {
        mId = id;
        mDestination = destination;
        mMessage = message;
        mHandler = handler;
    }

    public long getId() {
        return mId;
    }

    public EndpointIdentity getDestination() {
        return mDestination;
    }

    public Message getMessage() {
        return mMessage;
    }

    public RmrResponseHandler getHandler() {
        return mHandler;
    }

    /** Responses that arrive after this are dropped. */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
