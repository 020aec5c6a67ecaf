package amazon.communication.authentication;

/**
 * Whom a request is authenticated as: the account, or the device when no account is named.
 */
public class RequestContext {
    private final String mDirectedId;

    public RequestContext(final String directedId) {
        mDirectedId = directedId;
    }

    /** @return the account, or null for the device itself */
    public String getDirectedId() {
        return mDirectedId;
    }
}
