// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.pinpoint.analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One analytics event: a type, string attributes and numeric metrics.
 */
public class AnalyticsEvent {
    private final String mEventType;
    private final long mTimestamp;
    private final String mSessionId;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    private final Map<String, Double> mMetrics = new LinkedHashMap<>();

    AnalyticsEvent(final String eventType, final String sessionId, final long timestamp) {
        mEventType = eventType;
        mSessionId = sessionId;
        mTimestamp = timestamp;
    }

    public String getEventType() {
        return mEventType;
    }

    public synchronized AnalyticsEvent addAttribute(final String name, final String value) {
        if (name != null) {
            mAttributes.put(name, value);
        }
        return this;
    }

    public synchronized AnalyticsEvent addMetric(final String name, final Double value) {
        if (name != null) {
            mMetrics.put(name, value);
        }
        return this;
    }

    synchronized JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("eventType", mEventType)
                .put("timestamp", mTimestamp)
                .put("session", mSessionId == null ? JSONObject.NULL : mSessionId)
                .put("attributes", new JSONObject(mAttributes))
                .put("metrics", new JSONObject(mMetrics));
    }

    @Override
    public synchronized String toString() {
        return String.format("%s attributes=%s metrics=%s", mEventType, mAttributes, mMetrics);
    }
}
