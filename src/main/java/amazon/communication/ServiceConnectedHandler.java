package amazon.communication;

/**
 * Told each time the connection to the messaging service is established, again after a loss too.
 */
public interface ServiceConnectedHandler {
    void onServiceConnected();
}
