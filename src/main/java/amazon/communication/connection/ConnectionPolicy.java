package amazon.communication.connection;

/**
 * How a connection to the messaging service is to be kept: its kind, whether it must stay open
 * and whether it must be low-latency.
 */
public class ConnectionPolicy {
    private final Policy mPolicy;
    private final boolean mKeepAlive;
    private final boolean mLowLatency;

    public ConnectionPolicy(final Policy policy, final boolean keepAlive, final boolean lowLatency) {
        mPolicy = policy;
        mKeepAlive = keepAlive;
        mLowLatency = lowLatency;
    }

    public Policy getPolicy() {
        return mPolicy;
    }

    public boolean isKeepAlive() {
        return mKeepAlive;
    }

    public boolean isLowLatency() {
        return mLowLatency;
    }
}
