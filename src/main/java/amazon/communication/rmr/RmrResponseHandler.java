package amazon.communication.rmr;

import amazon.communication.Message;

/**
 * Receives the responses of a remote method request; a request may have several.
 */
public interface RmrResponseHandler {
    void onResponse(Message response);

    /** The request failed; no responses follow. */
    void onFailure(RmrException failure);
}
