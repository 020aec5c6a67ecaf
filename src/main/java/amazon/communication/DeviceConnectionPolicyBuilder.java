package amazon.communication;

import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.connection.ConnectionPolicyException;
import amazon.communication.connection.Policy;

/**
 * Builds the {@link ConnectionPolicy} of a connection from this device.
 */
public class DeviceConnectionPolicyBuilder {
    private Policy mPolicy = Policy.SHARED_BIDI;
    private boolean mKeepAlive;
    private boolean mLowLatency;

    public DeviceConnectionPolicyBuilder setPolicy(final Policy policy) {
        mPolicy = policy;
        return this;
    }

    public DeviceConnectionPolicyBuilder setKeepAlive(final boolean keepAlive) {
        mKeepAlive = keepAlive;
        return this;
    }

    public DeviceConnectionPolicyBuilder setLowLatency(final boolean lowLatency) {
        mLowLatency = lowLatency;
        return this;
    }

    /**
     * @throws ConnectionPolicyException when no kind is set, or a send-only connection is asked to
     *         stay open
     */
    public ConnectionPolicy build() throws ConnectionPolicyException {
        if (mPolicy == null) {
            throw new ConnectionPolicyException("A connection policy needs a kind");
        }
        if (mPolicy == Policy.SHARED_OUTBOUND && mKeepAlive) {
            throw new ConnectionPolicyException("A send-only connection is not kept open");
        }
        return new ConnectionPolicy(mPolicy, mKeepAlive, mLowLatency);
    }
}
