package amazon.communication;

import amazon.communication.identity.EndpointIdentity;

/**
 * Receives the messages that arrive on a channel.
 */
public interface MessageHandler {
    void onMessage(EndpointIdentity from, Message message);
}
