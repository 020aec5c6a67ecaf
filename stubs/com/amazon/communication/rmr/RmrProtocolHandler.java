// Stand-in for the device messaging library's com.amazon.communication.rmr.RmrProtocolHandler (no registry serves it).
package com.amazon.communication.rmr;

import amazon.communication.Message;

/**
 * Frames remote method requests and their responses on the wire: each carries the request id.
 */
public interface RmrProtocolHandler {
    Message encode(long requestId, Message message);

    /**
     * @return the request id of a framed message, or -1 when the message is not one
     */
    long decodeRequestId(Message framed);

    /**
     * @return the payload of a framed message
     */
    Message decodePayload(Message framed);
}
