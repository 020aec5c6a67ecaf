/*
 * Sets up the shared RMR base class for device use by supplying a shared bidirectional connection
 * policy and a device protocol handler over a hex stream codec. The superclass constructor runs
 * first with the protocol and manager. Only then, if the manager is a RemoteCommunicationManager,
 * a handler is registered that reregisters the message handler each time the service connects
 * again. Reregistration failures are logged as warnings and not passed on.
 */
package amazon.communication.rmr;

import amazon.communication.CommunicationManager;
import amazon.communication.DeviceConnectionPolicyBuilder;
import amazon.communication.RegistrationFailedException;
import amazon.communication.RemoteCommunicationManager;
import amazon.communication.ServiceConnectedHandler;
import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.connection.ConnectionPolicyException;
import amazon.communication.connection.Policy;

import com.amazon.communication.CommonConnectionPolicies;
import com.amazon.communication.rmr.DeviceRmrProtocolHandler;
import com.amazon.communication.rmr.RmrProtocolHandler;
import com.amazon.dp.logger.DPLogger;
import com.dp.framework.HexStreamCodec;

/**
 * Remote method request manager for device.
 *
 */
public class DeviceRmrManager extends RmrManagerBase {

    /**
     * Construct a {@link DeviceRmrManager}.
     *
     * @param manager
     *            the amazon.communication.CommunicationManager to use
     * @param protocol
     *            the protocol revision used for underlying communication
     *
     * @throws RmrInitializationFailedException
     *             if anything at all goes wrong with setting everything up.
     *
     */
    public DeviceRmrManager(final CommunicationManager manager, final int protocol)
            throws RmrInitializationFailedException {
        super(protocol, manager);
        // Only a RemoteCommunicationManager receives the callback; with any other manager nothing
        // reregisters the message handler after a reconnect.
        if (manager instanceof RemoteCommunicationManager) {
            log.info("DeviceRmrManager", "Registering callback for service disconnected handler");
            ((RemoteCommunicationManager) manager).registerServiceConnectedHandler(new ChannelReregistrar());
        }
    }

    @Override
    @Deprecated
    protected ConnectionPolicy getConnectionPolicy() throws ConnectionPolicyException {
        // Builds a new policy on each call, and any ConnectionPolicyException from building it
        // reaches the caller.
        return CommonConnectionPolicies.createConnectionPolicySharedBidirectional(new DeviceConnectionPolicyBuilder());
    }

    @Override
    protected Policy getPolicy() {
        return Policy.SHARED_BIDI;
    }

    @Override
    protected RmrProtocolHandler getRmrProtocolHandler() {
        // Creates a new handler bound to this manager, with its own new codec, on every call.
        return new DeviceRmrProtocolHandler(this, new HexStreamCodec());
    }

    /**
     * A single static logger serves both this class and its inner reconnect handler.
     */
    private static final DPLogger log = new DPLogger("TComm.DeviceRmrManager");

    /**
     * Reregisters the RMR message handler whenever the service connection is established again.
     *
     */
    private class ChannelReregistrar implements ServiceConnectedHandler {

        @Override
        public void onServiceConnected() {
            try {
                log.info("onServiceConnected", "Will reregister the message handler");
                // Runs on every service connection, including the first one after registration.
                registerMessageHandler();

            } catch (final RegistrationFailedException e) {
                // The exception is caught so the callback never throws; the next service
                // connection makes another attempt.
                log.warn("onServiceConnected", "Exception occurred reregistering the message handler", e);
            }
        }

    }

}
