package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;

/**
 * Gives the authority (host and port) of the weblab service to call, from the endpoint's setting.
 */
class BasePathProvider {
    /**
     * @param marketplaceId the marketplace of the request (sent as a parameter, not part of the host)
     * @param endpoint the service endpoint configured
     * @return the authority set for the endpoint
     * @throws IllegalStateException if no host is set for the endpoint
     */
    String getBasePath(final String marketplaceId, final MobileWeblabServiceEndpoint endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("endpoint can't be null.");
        }
        final String host = System.getProperty(endpoint.getHostProperty());
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalStateException("No weblab service host set in " + endpoint.getHostProperty());
        }
        return host.trim();
    }
}
