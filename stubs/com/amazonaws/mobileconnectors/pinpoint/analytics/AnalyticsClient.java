// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.pinpoint.analytics;

import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.internal.LocalEndpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates and records analytics events. Recorded events are kept on the device (up to
 * {@value #MAX_PENDING_EVENTS}, oldest dropped first) until submitted; submitting posts them to the
 * endpoint set in {@value #ENDPOINT_PROPERTY}, and keeps them when none is set or the post fails.
 */
public class AnalyticsClient {
    public static final String ENDPOINT_PROPERTY = "pinpoint.endpoint";
    static final int MAX_PENDING_EVENTS = 1000;
    private static final String TAG = "AnalyticsClient";

    private final String mAppId;
    private final LinkedList<AnalyticsEvent> mPending = new LinkedList<>();
    private volatile String mSessionId;

    public AnalyticsClient(final String appId) {
        mAppId = appId;
    }

    void setSessionId(final String sessionId) {
        mSessionId = sessionId;
    }

    public AnalyticsEvent createEvent(final String eventType) {
        return new AnalyticsEvent(eventType, mSessionId, System.currentTimeMillis());
    }

    public void recordEvent(final AnalyticsEvent event) {
        synchronized (mPending) {
            mPending.add(event);
            while (mPending.size() > MAX_PENDING_EVENTS) {
                mPending.removeFirst();
            }
        }
        Log.i(TAG, "Kept on the device: " + event);
    }

    public void submitEvents() {
        final URL endpoint;
        try {
            endpoint = LocalEndpoint.fromSetting(ENDPOINT_PROPERTY);
        } catch (final AmazonClientException e) {
            Log.w(TAG, e.getMessage());
            return;
        }
        if (endpoint == null) {
            return;
        }
        final List<AnalyticsEvent> batch;
        synchronized (mPending) {
            batch = new ArrayList<>(mPending);
        }
        if (batch.isEmpty()) {
            return;
        }
        try {
            final JSONArray events = new JSONArray();
            for (final AnalyticsEvent event : batch) {
                events.put(event.toJson());
            }
            final JSONObject body = new JSONObject().put("appId", mAppId).put("events", events);
            LocalEndpoint.post(endpoint, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            synchronized (mPending) {
                mPending.removeAll(batch);
            }
        } catch (final JSONException | AmazonClientException e) {
            Log.w(TAG, "Events kept for a later submit: " + e.getMessage());
        }
    }
}
