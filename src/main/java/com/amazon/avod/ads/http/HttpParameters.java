/*
 * Holds the HTTP settings for ad traffic: the user agent, whether redirects are followed, and
 * separate timeouts and try counts for beacons and for other requests. Values are set through the
 * nested Builder, which starts from the defaults below, and build() copies them into final fields.
 */
package com.amazon.avod.ads.http;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Immutable struct for HTTP related parameters
 */
public class HttpParameters {
    private static final String DEFAULT_USER_AGENT = "AivAndroidPlayer/1.0 (AndroidDevice)";
    private static final boolean DEFAULT_FOLLOW_REDIRECTS = true;
    /**
     * Timeouts are in milliseconds; beacons get 10000 by default and other requests get 3000.
     */
    private static final int DEFAULT_BEACON_TIMEOUT = 10000;
    private static final int DEFAULT_BEACON_RETIES = 3;
    private static final int DEFAULT_REQUEST_TIMEOUT = 3000;
    private static final int DEFAULT_REQUEST_RETIES = 3;

    private final String mUserAgent;
    private final boolean mFollowRedirects;
    private final int mBeaconTimeout;
    private final int mBeaconTries;
    private final int mRequestTimeout;
    private final int mRequestTries;

    public static class Builder {
        /**
         * Each field starts at its default, so build() on a fresh Builder gives the defaults, and
         * a setter that is called again simply replaces the earlier value.
         */
        private String mUserAgent = DEFAULT_USER_AGENT;
        private boolean mFollowRedirects = DEFAULT_FOLLOW_REDIRECTS;
        private Integer mBeaconTimeout = DEFAULT_BEACON_TIMEOUT;
        private Integer mBeaconTries = DEFAULT_BEACON_RETIES;
        private Integer mRequestTimeout = DEFAULT_REQUEST_TIMEOUT;
        private Integer mRequestTries = DEFAULT_REQUEST_RETIES;

        public HttpParameters build() {
            return new HttpParameters(this);
        }

        public Builder followRedirects(final boolean followRedirects) {
            mFollowRedirects = followRedirects;
            return this;
        }

        /**
         * @param numberOfRetries the number of retries for getting a beacon response.
         * @return the builder
         */
        public Builder withBeaconRetryCount(final int numberOfRetries) {
            // The value is stored as given without a range check, so zero or a negative count goes
            // straight into the built object.
            mBeaconTries = numberOfRetries;
            return this;
        }
        /**
         * @param timeoutMillis - the timeout for receiving a beacon request.
         * @return the builder
         */
        public Builder withBeaconTimeout(final int timeoutMillis) {
            mBeaconTimeout = timeoutMillis;
            return this;
        }

        /**
         * @param numberOfRetries defines the number of tries for getting a request response.
         * @return the builder
         */
        public Builder withRequestRetryCount(final int numberOfRetries) {
            mRequestTries = numberOfRetries;
            return this;
        }

        /**
         * @param timeoutMillis the timeout for getting a request response.
         * @return the builder
         */
        public Builder withRequestTimeout(final int timeoutMillis) {
            mRequestTimeout = timeoutMillis;
            return this;
        }

        public Builder withUserAgent(final String userAgent) {
            // A null user agent is accepted here but makes build() throw a NullPointerException
            // from checkNotNull.
            mUserAgent = userAgent;
            return this;
        }
    }

    private HttpParameters(final Builder builder) {
        mFollowRedirects = builder.mFollowRedirects;
        // The user agent is the only field that can be null at this point, which is what lets
        // getUserAgent be marked Nonnull.
        mUserAgent = Preconditions.checkNotNull(builder.mUserAgent);
        // The boxed Integer values are unboxed into int fields, and checkNotNull makes a null fail
        // clearly rather than during unboxing.
        mBeaconTimeout = Preconditions.checkNotNull(builder.mBeaconTimeout);
        mBeaconTries = Preconditions.checkNotNull(builder.mBeaconTries);
        mRequestTimeout = Preconditions.checkNotNull(builder.mRequestTimeout);
        mRequestTries = Preconditions.checkNotNull(builder.mRequestTries);
    }

    public int getBeaconRetries() {
        return mBeaconTries;
    }

    public int getBeaconTimeout() {
        return mBeaconTimeout;
    }

    public boolean getFollowRedirects() {
        return mFollowRedirects;
    }

    public int getRequestRetries() {
        return mRequestTries;
    }

    public int getRequestTimeout() {
        return mRequestTimeout;
    }

    @Nonnull
    public String getUserAgent() {
        return mUserAgent;
    }
}
