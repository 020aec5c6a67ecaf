package com.amazon.weblab.mobile.model;

/**
 * Class used to store the user session info. It has the session and marketplace attributes.
 * <p/>
 * Immutable class.
 *
 */
public final class SessionInfo {

    /**
     * The marketplace id.
     */
    private String mMarketplaceId;

    /**
     * The session id.
     */
    private String mSessionId;

    /**
     * Create a {@link SessionInfo} object based on an existing {@link SessionInfo} instance.
     *
     * @param info the {@link SessionInfo} being replicated.
     */
    public SessionInfo(SessionInfo info) {
        // The copy goes through the validating constructor. A null info throws
        // NullPointerException on the field access.
        this(info.mSessionId, info.mMarketplaceId);
    }

    /**
     * <p>
     * Create a {@link SessionInfo}
     * </p>
     *
     * @param sessionId    the session id.
     * @param marketplace the marketplace.
     *
     * @throws IllegalArgumentException if any parameter doesn't satisfy the method's contract.
     */
    public SessionInfo(String sessionId, String marketplace) throws IllegalArgumentException {
        // The session id is checked first, so if both values are invalid, the session error is the
        // one thrown.
        setSessionId(sessionId);
        setMarketplaceId(marketplace);
    }

    /**
     * Sets the marketplace.
     *
     * @param marketplace the marketplace. Shouldn't be {@code null} or empty.
     */
    private String setMarketplaceId(String marketplace) {
        // After construction the marketplace is never null or empty.
        if (marketplace == null) {
            throw new IllegalArgumentException("Marketplace can't be null");
        }

        if (marketplace.isEmpty()) {
            throw new IllegalArgumentException("Marketplace can't be empty");
        }

        mMarketplaceId = marketplace;

        return null;
    }

    /**
     * Sets the session id.
     *
     * @param sessionId the session id. Shouldn't be {@code null} or empty.
     */
    private String setSessionId(String sessionId) {
        // After construction the session id is never null or empty.
        if (sessionId == null) {
            throw new IllegalArgumentException("Session can't be null");
        }

        if (sessionId.isEmpty()) {
            throw new IllegalArgumentException("Session can't be empty");
        }

        mSessionId = sessionId;

        return null;
    }

    /**
     * Checks whether this {@link SessionInfo} and the specified object are equal.
     *
     * @param obj the object to compare with.
     *
     * @return {@code true} if both objects are equal; otherwise {@code false}.
     */
    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since null is not an instance of SessionInfo.
        if (!(obj instanceof SessionInfo)) {
            return false;
        }

        SessionInfo sessionInfo = (SessionInfo) obj;

        // No null checks are needed here, because the constructor guarantees both fields are
        // non-null.
        return (sessionInfo.mMarketplaceId.equals(mMarketplaceId) && sessionInfo.mSessionId.equals(mSessionId));
    }

    /**
     * Returns the marketplace.
     *
     * @return the marketplace used.
     */
    public String getMarketplaceId() {
        return mMarketplaceId;
    }

    /**
     * Returns the session id stored.
     *
     * @return the session id.
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * Returns a hash code for this object.
     *
     * @return a hash code for this object.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same two fields that equals compares, so equal instances hash alike.
        result = prime * result + ((mMarketplaceId == null) ? 0 : mMarketplaceId.hashCode());
        result = prime * result + ((mSessionId == null) ? 0 : mSessionId.hashCode());

        return result;
    }
}
