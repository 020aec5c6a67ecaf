// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.pinpoint;

import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.SessionClient;

/**
 * Entry point of the analytics client: its event client and its session client.
 */
public class PinpointManager {
    private final AnalyticsClient mAnalyticsClient;
    private final SessionClient mSessionClient;

    public PinpointManager(final PinpointConfiguration configuration) {
        mAnalyticsClient = new AnalyticsClient(configuration.getAppId());
        mSessionClient = new SessionClient(mAnalyticsClient);
    }

    public AnalyticsClient getAnalyticsClient() {
        return mAnalyticsClient;
    }

    public SessionClient getSessionClient() {
        return mSessionClient;
    }
}
