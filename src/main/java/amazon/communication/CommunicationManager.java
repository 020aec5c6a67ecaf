package amazon.communication;

import amazon.communication.identity.EndpointIdentity;

/**
 * Sends messages to endpoints and hands arriving messages to the handler of their channel.
 */
public interface CommunicationManager {
    /**
     * @throws RegistrationFailedException if the channel has a handler already
     */
    void registerMessageHandler(int channel, MessageHandler handler) throws RegistrationFailedException;

    void deregisterMessageHandler(int channel);

    /**
     * @throws RequestFailedException if the message could not be sent
     */
    void sendMessage(EndpointIdentity to, Message message, int channel) throws RequestFailedException;
}
