package com.amazon.weblab.mobile.settings;

/**
 * The weblab service a client calls. The host of each endpoint comes from a setting: the system
 * property named by {@link #getHostProperty()}.
 */
public enum MobileWeblabServiceEndpoint {
    PROD("mobileweblab.endpoint.prod");

    private final String mHostProperty;

    MobileWeblabServiceEndpoint(final String hostProperty) {
        mHostProperty = hostProperty;
    }

    /**
     * @return the name of the system property holding the endpoint's host (and port)
     */
    public String getHostProperty() {
        return mHostProperty;
    }
}
