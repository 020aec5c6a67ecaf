// Stand-in for the device messaging library's com.amazon.communication.CommonConnectionPolicies (no registry serves it).
package com.amazon.communication;

import amazon.communication.DeviceConnectionPolicyBuilder;
import amazon.communication.connection.ConnectionPolicy;
import amazon.communication.connection.ConnectionPolicyException;
import amazon.communication.connection.Policy;

/**
 * The connection policies clients commonly ask for.
 */
public final class CommonConnectionPolicies {
    private CommonConnectionPolicies() {
    }

    /**
     * @return a shared connection that carries messages both ways and is kept open
     */
    public static ConnectionPolicy createConnectionPolicySharedBidirectional(final DeviceConnectionPolicyBuilder builder)
            throws ConnectionPolicyException {
        return builder.setPolicy(Policy.SHARED_BIDI).setKeepAlive(true).build();
    }
}
