/*
 * Forwards buffering statistics to the platform as an Android broadcast intent.
 * reportBufferingMetric copies ten MetricsBuilder fields as strings into a Bundle.
 * sendMetricsIntent then gates the send on canReportNow, adds the runtime and method-name keys,
 * broadcasts the intent and records the send on the throttle. The throttle therefore suppresses
 * further sends within its period, which comes from PlatformMetricsConfig (120 seconds by
 * default).
 */
package com.amazon.avod.qos.reporter.internal;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.playback.weblabs.PlatformMetricsWeblab;
import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.sequence.ConstantIntSequence;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The gate check and the throttle update in sendMetricsIntent are separate steps, so callers must
 * confine an instance to one thread.
 */
@NotThreadSafe
public class PlatformMetricsEventSender {
    /**
     * Intent action and extra keys that a receiver of the broadcast reads.
     */
    @VisibleForTesting
    static final String METRICS_INTENT_NAME = "com.amazon.intent.action.RECORD_METRICS";
    @VisibleForTesting
    static final String BUNDLE_METHOD_NAME_KEY = "methodName";
    @VisibleForTesting
    static final String BUNDLE_RUNTIME_KEY = "runtime";

    private final PlatformMetricsConfig mConfig;
    private final Context mContext;
    private final EventThrottle mThrottle;
    private final PlatformMetricsWeblab mWeblab;

    public PlatformMetricsEventSender(final @Nonnull Context context) {
        // Uses the process-wide config singleton.
        this(context, PlatformMetricsConfig.getInstance());
    }

    private PlatformMetricsEventSender(final @Nonnull Context context, final @Nonnull PlatformMetricsConfig config) {
        // The throttle period is read once here as an int, so this instance's throttle ignores
        // later changes to that config value.
        this(context, config, new EventThrottle(new ConstantIntSequence(config.getThrottlePeriodSeconds()), TimeUnit.SECONDS),
                new PlatformMetricsWeblab());
    }

    @VisibleForTesting
    PlatformMetricsEventSender(final @Nonnull Context context,
                               final @Nonnull PlatformMetricsConfig config,
                               final @Nonnull EventThrottle throttle,
                               final @Nonnull PlatformMetricsWeblab weblab) {
        mContext = Preconditions.checkNotNull(context, "context");
        mConfig = Preconditions.checkNotNull(config, "config");
        mThrottle = Preconditions.checkNotNull(throttle, "throttle");
        mWeblab = Preconditions.checkNotNull(weblab, "weblab");
    }

    private static @Nonnull String nullSafeToString(final @Nullable Object object) {
        // Null fields become the literal string "null", so every Bundle key always carries a
        // string.
        return object == null ? "null" : object.toString();
    }

    public boolean canReportNow() {
        // Evaluated left to right with short-circuiting, so the throttle is consulted only when
        // both the config and the weblab enable reporting.
        return mConfig.isPlatformMetricsEnabled() && mWeblab.isEnabled() && mThrottle.shouldSendEvent();
    }

    public void reportBufferingMetric(final @Nonnull MetricsBuilder metricsBuilder) {
        final Bundle metricsParams = new Bundle();
        // Keys are the receiver's names; lastBandwidth is taken from downloadBandwidth and
        // lastFragmentBitrate from streamingBitRate.
        metricsParams.putString("bufferCount", nullSafeToString(metricsBuilder.bufferCount));
        metricsParams.putString("timeSpentBuffering", nullSafeToString(metricsBuilder.timeSpentBuffering));
        metricsParams.putString("avgBandwidth", nullSafeToString(metricsBuilder.avgBandwidth));
        metricsParams.putString("stddevBandwidth", nullSafeToString(metricsBuilder.stddevBandwidth));
        metricsParams.putString("lastBandwidth", nullSafeToString(metricsBuilder.downloadBandwidth));
        metricsParams.putString("avgFragmentBitrate", nullSafeToString(metricsBuilder.avgFragmentBitrate));
        metricsParams.putString("stddevFragmentBitrate", nullSafeToString(metricsBuilder.stddevFragmentBitrate));
        metricsParams.putString("lastFragmentBitrate", nullSafeToString(metricsBuilder.streamingBitRate));
        metricsParams.putString("connectionType", nullSafeToString(metricsBuilder.connectionType));
        metricsParams.putString("signalStrength", nullSafeToString(metricsBuilder.signalStrength));

        sendMetricsIntent("immediate", "recordVideoRebuffer", metricsParams);
    }

    private void sendMetricsIntent(final @Nonnull String runtime,
                                   final @Nonnull String methodName,
                                   final @Nonnull Bundle metricsParams) {
        // When disabled or throttled, the metric is dropped silently and the Bundle is left
        // unchanged.
        if (!canReportNow()) {
            return;
        }

        // These two keys are written after the caller's params, so they overwrite any caller value
        // under the same keys.
        metricsParams.putString(PlatformMetricsEventSender.BUNDLE_RUNTIME_KEY, runtime);
        metricsParams.putString(PlatformMetricsEventSender.BUNDLE_METHOD_NAME_KEY, methodName);

        final Intent intent = new Intent(PlatformMetricsEventSender.METRICS_INTENT_NAME);
        intent.putExtras(metricsParams);

        DLog.logf("Broadcasting metrics intent %s with runtime=%s, methodName=%s, extras=%s",
                intent.getAction(), runtime, methodName, intent.getExtras());
        mContext.sendBroadcast(intent);
        // Recorded only after a broadcast, so the throttle window starts from the last real send.
        mThrottle.onEvent();
    }

    @VisibleForTesting
    static class PlatformMetricsConfig extends ServerConfigBase {
        private static final String IS_ENABLED_KEY = "platformMetrics_isEnabled";
        private static final boolean IS_ENABLED_DEFAULT_VALUE = false;
        private final ConfigurationValue<Boolean> mIsPlatformMetricsEnabled =
                newBooleanConfigValue(IS_ENABLED_KEY, IS_ENABLED_DEFAULT_VALUE);
        private final ConfigurationValue<Integer> mPlatformMetricsThrottlePeriodSeconds =
                newIntConfigValue("platformMetrics_throttlePeriodSeconds", 60 * 2);

        private static final class SingletonHolder {
            /**
             * Holder idiom: the instance is created on the first getInstance call, and JVM class
             * initialization makes that creation happen once.
             */
            private static final PlatformMetricsConfig INSTANCE = new PlatformMetricsConfig();
        }
        private PlatformMetricsConfig() {}
        public static final PlatformMetricsConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        public int getThrottlePeriodSeconds() {
            return mPlatformMetricsThrottlePeriodSeconds.getValue();
        }

        public boolean isPlatformMetricsEnabled() {
            // Reporting is enabled when either the server value or the Knobs override under the
            // same key is true; both default to false.
            return mIsPlatformMetricsEnabled.getValue() || Knobs.get(IS_ENABLED_KEY, IS_ENABLED_DEFAULT_VALUE);
        }
    }
}
