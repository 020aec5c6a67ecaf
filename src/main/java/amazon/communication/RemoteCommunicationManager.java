package amazon.communication;

/**
 * A {@link CommunicationManager} in another process, whose connection can be lost and made again.
 */
public interface RemoteCommunicationManager extends CommunicationManager {
    void registerServiceConnectedHandler(ServiceConnectedHandler handler);
}
