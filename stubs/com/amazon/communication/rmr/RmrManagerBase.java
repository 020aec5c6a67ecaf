// Stand-in for the device messaging library's com.amazon.communication.rmr.RmrManagerBase (no registry serves it).
package com.amazon.communication.rmr;

import amazon.communication.CommunicationManager;
import amazon.communication.Message;
import amazon.communication.MessageHandler;
import amazon.communication.RegistrationFailedException;
import amazon.communication.RequestFailedException;
import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.connection.ConnectionPolicyException;
import amazon.communication.connection.Policy;
import amazon.communication.identity.EndpointIdentity;
import amazon.communication.rmr.RmrException;
import amazon.communication.rmr.RmrInitializationFailedException;
import amazon.communication.rmr.RmrRequest;
import amazon.communication.rmr.RmrResponseHandler;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends remote method requests through a {@link CommunicationManager} and hands each framed
 * response to the handler of its request. Subclasses choose the connection policy and framing.
 */
public abstract class RmrManagerBase {
    /** The channel remote method requests travel on. */
    public static final int RMR_CHANNEL = 100;

    private final int mProtocolVersion;
    private final CommunicationManager mManager;
    private final AtomicLong mNextRequestId = new AtomicLong(1);
    private final Map<Long, RmrRequest> mPending = new ConcurrentHashMap<>();

    /**
     * @throws RmrInitializationFailedException if the connection policy is invalid or the message
     *         handler cannot be registered
     */
    protected RmrManagerBase(final int protocolVersion, final CommunicationManager manager)
            throws RmrInitializationFailedException {
        if (manager == null) {
            throw new RmrInitializationFailedException("No communication manager");
        }
        mProtocolVersion = protocolVersion;
        mManager = manager;
        try {
            getConnectionPolicy();
            registerMessageHandler();
        } catch (final ConnectionPolicyException | RegistrationFailedException e) {
            throw new RmrInitializationFailedException(e);
        }
    }

    @Deprecated
    protected abstract ConnectionPolicy getConnectionPolicy() throws ConnectionPolicyException;

    protected abstract Policy getPolicy();

    protected abstract RmrProtocolHandler getRmrProtocolHandler();

    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    /**
     * Registers, again if need be, the handler that receives the responses on {@link #RMR_CHANNEL}.
     */
    protected void registerMessageHandler() throws RegistrationFailedException {
        mManager.deregisterMessageHandler(RMR_CHANNEL);
        mManager.registerMessageHandler(RMR_CHANNEL, new MessageHandler() {
            @Override
            public void onMessage(final EndpointIdentity from, final Message message) {
                onResponse(message);
            }
        });
    }

    /**
     * Sends the request; a failure to send is reported to the handler at once.
     *
     * @param metricEvent the metric event of the caller; this library reports no metrics of its own
     */
    protected RmrRequest createRmrRequest(final EndpointIdentity destination, final Message message,
                                          final RmrResponseHandler handler, final Object metricEvent) {
        final RmrRequest request = new RmrRequest(mNextRequestId.getAndIncrement(), destination, message, handler);
        mPending.put(request.getId(), request);
        try {
            mManager.sendMessage(destination, getRmrProtocolHandler().encode(request.getId(), message), RMR_CHANNEL);
        } catch (final RequestFailedException e) {
            mPending.remove(request.getId());
            handler.onFailure(new RmrException(e));
        }
        return request;
    }

    private void onResponse(final Message framed) {
        final RmrProtocolHandler protocol = getRmrProtocolHandler();
        final long id = protocol.decodeRequestId(framed);
        final RmrRequest request = mPending.get(id);
        if (request == null) {
            return;
        }
        if (request.isCancelled()) {
            mPending.remove(id);
            return;
        }
        request.getHandler().onResponse(protocol.decodePayload(framed));
    }

    static Message messageOf(final ByteBuffer bytes) {
        final ByteBuffer copy = bytes.slice().asReadOnlyBuffer();
        return new Message() {
            @Override
            public ByteBuffer getPayload() {
                return copy.duplicate();
            }
        };
    }
}
