package com.amazon.identity.auth.device.env;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * The environment the library normally runs in. All its services are reached on one host, read
 * from the system property "com.amazon.identity.endpoint.host" (this machine when unset), on the
 * port of "com.amazon.identity.endpoint.port" (443 when unset).
 */
class ProductionEnvironment extends EnvironmentUtils {
    static final String HOST_PROPERTY = "com.amazon.identity.endpoint.host";
    static final String PORT_PROPERTY = "com.amazon.identity.endpoint.port";
    private static final String DEFAULT_DOMAIN = ".amazon.com";
    /** The newest version of the endpoints' protocol this environment speaks. */
    private static final int MAX_VERSION = 1;

    private static String host() {
        return System.getProperty(HOST_PROPERTY, "localhost");
    }

    @Override
    public String getAccountEndpoint() {
        return host();
    }

    @Override
    public String getAuthorizeEndpoint() {
        return host();
    }

    @Override
    public String getDeviceEndpoint() {
        return host();
    }

    @Override
    public String getFrcEndpoint() {
        return host();
    }

    @Override
    public int getHttpsPort() {
        return Integer.getInteger(PORT_PROPERTY, 443);
    }

    @Override
    public int getMaxVersion() {
        return MAX_VERSION;
    }

    @Override
    public String getProfileEndpoint() {
        return host();
    }

    @Override
    public String getRegionalEndpoint(final String region) {
        return host();
    }

    @Override
    public String getRegisterEndpoint() {
        return host();
    }

    @Override
    protected String getEndpointOverride(final Bundle options) {
        return getSignInFullEndpoint(options);
    }

    @Override
    public String getServiceEndpoint(final Bundle options) {
        final String override = getEndpointOverride(options);
        return TextUtils.isEmpty(override) ? host() : override;
    }

    /**
     * @return the given domain, or the default one when none is given
     */
    @Override
    public String getMarketplaceDomain(final String domain) {
        return TextUtils.isEmpty(domain) ? DEFAULT_DOMAIN : domain;
    }

    @Override
    public String getSignInEndpoint(final String domain) {
        return "https://" + host() + ":" + getHttpsPort() + "/ap/signin?domain=" + getMarketplaceDomain(domain);
    }

    @Override
    public String getSignOutEndpoint() {
        return host();
    }

    @Override
    public String getTokenEndpoint() {
        return host();
    }

    @Override
    public String getUserInfoEndpoint() {
        return host();
    }
}
