// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.common;

import android.content.Context;
import android.util.Log;

import com.amazon.client.metrics.common.transport.OAuthHelper;

import java.util.UUID;

/**
 * The metrics factory of the app: records each event on the device log with its priority, channel
 * and the device attributes set, then clears nothing (the caller owns the event). One per process.
 */
public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static final String TAG = "DeviceMetrics";
    private static AndroidMetricsFactoryImpl sInstance;

    private final String mSessionId = UUID.randomUUID().toString();
    private volatile String mDeviceType;
    private volatile String mDeviceId;
    private volatile String mPreferredMarketplace;
    private volatile OAuthHelper mOAuthHelper;

    protected AndroidMetricsFactoryImpl() {
    }

    public static synchronized AndroidMetricsFactoryImpl getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl();
        }
        return sInstance;
    }

    public static void setOAuthHelper(final Context context, final OAuthHelper helper) {
        getInstance(context).mOAuthHelper = helper;
    }

    public static void setDeviceType(final Context context, final String deviceType) {
        getInstance(context).mDeviceType = deviceType;
    }

    public static void setDeviceId(final Context context, final String deviceId) {
        getInstance(context).mDeviceId = deviceId;
    }

    public static void setPreferredMarketplace(final Context context, final String marketplace) {
        getInstance(context).mPreferredMarketplace = marketplace;
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new DataPointMetricEvent(program, source, false);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(final String program, final String source) {
        return new DataPointMetricEvent(program, source, true);
    }

    @Override
    public void record(final MetricEvent event) {
        record(event, Priority.NORMAL, Channel.ANONYMOUS);
    }

    @Override
    public void record(final MetricEvent event, final Priority priority) {
        record(event, priority, Channel.ANONYMOUS);
    }

    @Override
    public void record(final MetricEvent event, final Priority priority, final Channel channel) {
        if (event == null || event.isEmpty()) {
            return;
        }
        // Only a non-anonymous record carries the device id.
        final String device = channel == Channel.NON_ANONYMOUS
                ? String.format("%s/%s", mDeviceType, mDeviceId) : String.valueOf(mDeviceType);
        Log.i(TAG, String.format("[%s %s %s mp=%s session=%s] %s", priority, channel, device,
                mPreferredMarketplace, mSessionId, event));
    }

    @Override
    public String getSessionID() {
        return mSessionId;
    }
}
