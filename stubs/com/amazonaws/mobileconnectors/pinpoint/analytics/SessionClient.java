// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.pinpoint.analytics;

import java.util.UUID;

/**
 * Tracks the app session; session starts, stops, pauses and resumes are recorded as events.
 */
public class SessionClient {
    private final AnalyticsClient mAnalyticsClient;
    private String mSessionId;

    public SessionClient(final AnalyticsClient analyticsClient) {
        mAnalyticsClient = analyticsClient;
    }

    public synchronized void startSession() {
        if (mSessionId != null) {
            stopSession();
        }
        mSessionId = UUID.randomUUID().toString();
        mAnalyticsClient.setSessionId(mSessionId);
        mAnalyticsClient.recordEvent(mAnalyticsClient.createEvent("_session.start"));
    }

    public synchronized void stopSession() {
        if (mSessionId == null) {
            return;
        }
        mAnalyticsClient.recordEvent(mAnalyticsClient.createEvent("_session.stop"));
        mSessionId = null;
        mAnalyticsClient.setSessionId(null);
    }

    public synchronized void pauseSession() {
        if (mSessionId != null) {
            mAnalyticsClient.recordEvent(mAnalyticsClient.createEvent("_session.pause"));
        }
    }

    public synchronized void resumeSession() {
        if (mSessionId == null) {
            startSession();
        } else {
            mAnalyticsClient.recordEvent(mAnalyticsClient.createEvent("_session.resume"));
        }
    }
}
