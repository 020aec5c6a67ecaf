/*
 * Holds one lazily built Pinpoint analytics client in static state shared by every caller. init
 * must run first, because it supplies the context, application id and identity-pool id that the
 * client is built from. Until then, getPinpointManager, and so every public method, throws
 * IllegalStateException. The first call after init builds a Cognito caching credentials provider
 * and a Pinpoint configuration, both for US_EAST_1, and later calls reuse that client. Sessions
 * are started and stopped through its session client, and events go through its analytics client.
 */
package com.amazon.asnext.metrics.pinpoint;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.amazonaws.regions.Regions;

import java.util.Map;

public class PinpointManagerImpl {
    private static final String TAG = PinpointManagerImpl.class.getSimpleName();

    private static String mPoolId;
    private static String mApplicationId;
    private static Context mApplicationContext;
    private static PinpointManager mPinpointManager;

    /**
     * Builds the client only on first use after init and keeps it in mPinpointManager. A second
     * init call changes the stored ids but does not rebuild an existing client.
     */
    private static PinpointManager getPinpointManager() {
        if (mApplicationContext == null) {
            throw new IllegalStateException(
                    TAG + " Application Context has not been initialized.");
        } else {
            if (mPinpointManager == null) {
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        mApplicationContext,
                        mPoolId,
                        Regions.US_EAST_1);

                PinpointConfiguration pinpointConfig = new PinpointConfiguration(
                        mApplicationContext,
                        mApplicationId,
                        Regions.US_EAST_1,
                        credentialsProvider);

                mPinpointManager = new PinpointManager(pinpointConfig);
            }
            return mPinpointManager;
        }
    }

    /**
     * Initialize the Pinpoint SDK.
     *
     * @param applicationContext the Android {@link Context}
     */
    public static void init(Context applicationContext, String applicationId, String poolId) {
        // Stores the application-level context, so the static field holds that rather than the
        // caller's context. A null applicationContext throws NullPointerException here.
        mApplicationContext = applicationContext.getApplicationContext();
        mApplicationId = applicationId;
        mPoolId = poolId;
    }

    public static void startSession() {
        getPinpointManager().getSessionClient().startSession();
        Log.i(TAG, "Starting session.");
    }

    public static void recordEvent(final String eventName, final Map<String, String> attributes,
                                   final Map<String, Double> metrics)  {

        // Attributes and metrics are copied one entry at a time onto the new event. A null map
        // throws NullPointerException before anything is recorded.
        final AnalyticsEvent customEvent = getPinpointManager().getAnalyticsClient().createEvent(eventName);
        for (Map.Entry<String, String> attribute: attributes.entrySet()) {
            customEvent.addAttribute(attribute.getKey(), attribute.getValue());
        }
        for (Map.Entry<String, Double> metric: metrics.entrySet()) {
            customEvent.addMetric(metric.getKey(), metric.getValue());
        }
        getPinpointManager().getAnalyticsClient().recordEvent(customEvent);
    }

    /**
     * Stops the current session.
     */
    public static void stopSession() {
        Log.i(TAG, "Closing session.");
        // The session is stopped before submitSubmits runs, so the queued events are flushed after
        // the session ends.
        getPinpointManager().getSessionClient().stopSession();
        getPinpointManager().getAnalyticsClient().submitEvents();
    }

}
