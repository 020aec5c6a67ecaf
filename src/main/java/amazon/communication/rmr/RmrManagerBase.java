package amazon.communication.rmr;

import amazon.communication.CommunicationManager;
import amazon.communication.Message;
import amazon.communication.identity.EndpointIdentity;

import com.amazon.client.metrics.MetricEvent;

/**
 * This class is responsible for managing RMRs.
 */
public abstract class RmrManagerBase extends com.amazon.communication.rmr.RmrManagerBase {

    /**
     * Create an RmrManagerBase
     *
     * @param protocolVersion
     *            the protocol revision used for underlying communication
     * @param manager
     *            the amazon.communication.CommunicationManager that will be used to communicate with the
     *            server.
     */
    public RmrManagerBase(final int protocolVersion, final CommunicationManager manager)
            throws RmrInitializationFailedException {
        // All setup is done by the inherited base class, and its failures surface here as
        // RmrInitializationFailedException.
        super(protocolVersion, manager);
    }

    /**
     * Creates a remote method request that may receive multiple responses.
     *
     * @param publicIdentity
     *            identity of the endpoint to send the request to
     * @param message
     *            the request message
     * @param handler
     *            a handler for response data
     * @param eventMetrics
     *            the {@link MetricEvent} to use for this RMR
     *
     * @return the {@link RmrRequest} object
     */
    public RmrRequest makeRequestMultipleResponses(final EndpointIdentity publicIdentity, final Message message,
            final RmrResponseHandler handler, final MetricEvent eventMetrics) {
        // A thin public entry point: all four arguments pass unchanged to the inherited
        // createRmrRequest, and nothing is checked for null here.
        return createRmrRequest(publicIdentity, message, handler, eventMetrics);
    }

}
