package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.service.ratelimiter.ServiceProxyGetAssignmentRateLimiter;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

/**
 * Creates the service proxy of a client: the proxy to the service behind a rate limiter of its
 * treatment lookups.
 */
public final class ServiceProxyFactory {
    private ServiceProxyFactory() {
    }

    public static IServiceProxy createServiceProxy(final ITriggerRequestListener listener,
            final IMobileWeblabClientAttributes attributes, final IMobileWeblabRuntimeConfiguration configuration) {
        return new ServiceProxyGetAssignmentRateLimiter(new ServiceProxy(attributes, configuration, listener),
                attributes.getIdentifier());
    }
}
