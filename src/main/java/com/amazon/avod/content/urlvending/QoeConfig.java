/*
 * Registers each quality-of-experience setting as a configuration value under a qoe_ key with a
 * default, and exposes it through a getter. The settings fall into on/off switches, integer sample
 * counts, float weights, two time spans, a cap on switches, a switching threshold and a model name
 * held as a string and turned into a QoeModelType on read. Callers reach them only through
 * INSTANCE, since the constructor is private; the getters implement QoeConfigInterface, and
 * nothing here combines or checks the values.
 */
package com.amazon.avod.content.urlvending;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * The configured settings of rating the quality of experience and of switching CDNs when it
 * drops. Heuristics configs fall back to these values where they set none. The evaluation is off
 * unless turned on by configuration.
 */
public class QoeConfig extends MediaConfigBase implements QoeConfigInterface {
    /**
     * The only instance; every reader shares these configuration values.
     */
    public static final QoeConfig INSTANCE = new QoeConfig();

    /**
     * Live and VOD evaluation have separate switches, so one can be turned on without the other;
     * all three booleans here default to false.
     */
    private final ConfigurationValue<Boolean> mQoeEvaluatorEnabledForLive = newBooleanConfigValue("qoe_isQoeEvaluatorEnabledForLive", false);
    private final ConfigurationValue<Boolean> mQoeEvaluatorEnabledForVOD = newBooleanConfigValue("qoe_isQoeEvaluatorEnabledForVOD", false);
    /**
     * The CDN switching flag is read independently of the two evaluator flags; no getter here ties
     * them together.
     */
    private final ConfigurationValue<Boolean> mQoeCdnSwitchingEnabled = newBooleanConfigValue("qoe_isQoeCdnSwitchingEnabled", false);
    /**
     * Averages default to 10 samples for download bandwidth and latency but 5 for manifest
     * latency.
     */
    private final ConfigurationValue<Integer> mNumOfSamplesForAvgBandwidth = newIntConfigValue("qoe_numOfSamplesForAvgBandwidth", 10);
    private final ConfigurationValue<Integer> mNumOfSamplesForAvgLatency = newIntConfigValue("qoe_numOfSamplesForAvgLatency", 10);
    private final ConfigurationValue<Integer> mNumOfSamplesForManifestAvgLatency = newIntConfigValue("qoe_numOfSamplesForManifestAvgLatency", 5);
    /**
     * Change-smoothing counts default to 5, and to 3 for manifest latency.
     */
    private final ConfigurationValue<Integer> mNumOfSamplesForBandwidthChangeSmoothing = newIntConfigValue("qoe_numOfSamplesForBandwidthChangeSmoothing", 5);
    private final ConfigurationValue<Integer> mNumOfSamplesForLatencyChangeSmoothing = newIntConfigValue("qoe_numOfSamplesForLatencyChangeSmoothing", 5);
    private final ConfigurationValue<Integer> mNumOfSamplesForManifestLatencyChangeSmoothing = newIntConfigValue("qoe_numOfSamplesForManifestLatencyChangeSmoothing", 3);
    /**
     * Per-feature smoothing counts likewise default to 5, with manifest latency again at 3.
     */
    private final ConfigurationValue<Integer> mNumOfSamplesForBitrateSmoothing = newIntConfigValue("qoe_numOfSamplesForBitrateSmoothing", 5);
    private final ConfigurationValue<Integer> mNumOfSamplesForFrontBufferSizeSmoothing = newIntConfigValue("qoe_numOfSamplesForFrontBufferSizeSmoothing", 5);
    private final ConfigurationValue<Integer> mNumOfSamplesForLatencySmoothing = newIntConfigValue("qoe_numOfSamplesForLatencySmoothing", 5);
    private final ConfigurationValue<Integer> mNumOfSamplesForBandwidthSmoothing = newIntConfigValue("qoe_numOfSamplesForBandwidthSmoothing", 5);
    private final ConfigurationValue<Integer> mNumOfSamplesForManifestLatencySmoothing = newIntConfigValue("qoe_numOfSamplesForManifestLatencySmoothing", 3);
    /**
     * The QoE score has its own averaging count (10) and change-smoothing count (5).
     */
    private final ConfigurationValue<Integer> mNumOfSamplesForAvgQoe = newIntConfigValue("qoe_numOfSamplesForAvgQoe", 10);
    private final ConfigurationValue<Integer> mNumOfSamplesForQoeChangeSmoothing = newIntConfigValue("qoe_numOfSamplesForQoeChangeSmoothing", 5);
    /**
     * Defaults: 10 for the samples-before-switching count and 1 for the cap on QoE-caused CDN
     * switches within a window.
     */
    private final ConfigurationValue<Integer> mNumOfSamplesBeforeSwitching = newIntConfigValue("qoe_numOfSamplesBeforeSwitching", 10);
    private final ConfigurationValue<Integer> mMaxNumOfCdnSwitchesCausedByQoeWithinWindow = newIntConfigValue("qoe_maxNumOfCdnSwitchesCausedByQoeWithinWindow", 1);
    /**
     * The key is read in minutes (TimeUnit.MINUTES), so a configured 5 means five minutes, which
     * is also the default.
     */
    private final TimeConfigurationValue mWindowLengthForTrackingBufferingEvent =
            newTimeConfigurationValue("qoe_windowLengthForTrackingBufferingEventMinutes", TimeSpan.fromMinutes(5), TimeUnit.MINUTES);
    /**
     * Same minutes unit; the default window for counting QoE-caused CDN switches is 10 minutes,
     * twice the buffering window.
     */
    private final TimeConfigurationValue mWindowLengthForTrackingCdnSwitchesCausedByQoe =
            newTimeConfigurationValue("qoe_windowLengthForTrackingCdnSwitchesCausedByQoeMinutes", TimeSpan.fromMinutes(10), TimeUnit.MINUTES);
    /**
     * The threshold defaults to a negative value, -0.5f; this class only supplies it and makes no
     * comparison.
     */
    private final ConfigurationValue<Float> mThresholdForCdnSwitching = newFloatConfigValue("qoe_thresholdForCdnSwitching", -0.5f);
    /**
     * Each of the ten feature weights from here on defaults to 1.0f, so until configured none is
     * set above another.
     */
    private final ConfigurationValue<Float> mBitrateWeight = newFloatConfigValue("qoe_bitrateWeight", 1.0f);
    private final ConfigurationValue<Float> mFrontBufferSizeWeight = newFloatConfigValue("qoe_frontBufferSizeWeight", 1.0f);
    private final ConfigurationValue<Float> mBandwidthWeight = newFloatConfigValue("qoe_bandwidthWeight", 1.0f);
    private final ConfigurationValue<Float> mBandwidthChangeWeight = newFloatConfigValue("qoe_bandwidthChangeWeight", 1.0f);
    private final ConfigurationValue<Float> mLatencyWeight = newFloatConfigValue("qoe_latencyWeight", 1.0f);
    private final ConfigurationValue<Float> mLatencyChangeWeight = newFloatConfigValue("qoe_latencyChangeWeight", 1.0f);
    private final ConfigurationValue<Float> mManifestLatencyWeight = newFloatConfigValue("qoe_manifestLatencyWeight", 1.0f);
    private final ConfigurationValue<Float> mManifestLatencyChangeWeight = newFloatConfigValue("qoe_manifestLatencyChangeWeight", 1.0f);
    private final ConfigurationValue<Float> mTimeSpentBufferingWeight = newFloatConfigValue("qoe_timeSpentBufferingWeight", 1.0f);
    private final ConfigurationValue<Float> mNumOfBufferingEventWeight = newFloatConfigValue("qoe_numOfBufferingEventWeight", 1.0f);
    /**
     * The model is kept as the enum constant's name so it can be configured as a plain string; the
     * default is the network-features model.
     */
    private final ConfigurationValue<String> mQoeModelType = newStringConfigValue("qoe_qoeModelType", QoeModelType.MODEL_USING_NETWORK_FEATURES.name());

    /**
     * With the constructor private, these fields are created once, by INSTANCE.
     */
    private QoeConfig() {
    }

    /**
     * Each getter calls getValue on every call and keeps no copy, so it returns whatever the
     * configuration value holds at that moment.
     */
    @Override
    public boolean isQoeEvaluatorEnabledForLive() {
        return mQoeEvaluatorEnabledForLive.getValue();
    }

    @Override
    public boolean isQoeEvaluatorEnabledForVOD() {
        return mQoeEvaluatorEnabledForVOD.getValue();
    }

    /**
     * Returns only its own flag; whether switching can act while the evaluator flags are off is
     * left to the caller.
     */
    @Override
    public boolean isQoeCdnSwitchingEnabled() {
        return mQoeCdnSwitchingEnabled.getValue();
    }

    @Override
    public int getNumOfSamplesForAvgBandwidth() {
        return mNumOfSamplesForAvgBandwidth.getValue();
    }

    @Override
    public int getNumOfSamplesForAvgLatency() {
        return mNumOfSamplesForAvgLatency.getValue();
    }

    @Override
    public int getNumOfSamplesForManifestAvgLatency() {
        return mNumOfSamplesForManifestAvgLatency.getValue();
    }

    @Override
    public int getNumOfSamplesForBandwidthChangeSmoothing() {
        return mNumOfSamplesForBandwidthChangeSmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForLatencyChangeSmoothing() {
        return mNumOfSamplesForLatencyChangeSmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForManifestLatencyChangeSmoothing() {
        return mNumOfSamplesForManifestLatencyChangeSmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForBitrateSmoothing() {
        return mNumOfSamplesForBitrateSmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForFrontBufferSizeSmoothing() {
        return mNumOfSamplesForFrontBufferSizeSmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForLatencySmoothing() {
        return mNumOfSamplesForLatencySmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForBandwidthSmoothing() {
        return mNumOfSamplesForBandwidthSmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForManifestLatencySmoothing() {
        return mNumOfSamplesForManifestLatencySmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesForAvgQoe() {
        return mNumOfSamplesForAvgQoe.getValue();
    }

    @Override
    public int getNumOfSamplesForQoeChangeSmoothing() {
        return mNumOfSamplesForQoeChangeSmoothing.getValue();
    }

    @Override
    public int getNumOfSamplesBeforeSwitching() {
        // Returned as configured; this class enforces no lower bound, so zero passes through as
        // zero.
        return mNumOfSamplesBeforeSwitching.getValue();
    }

    @Override
    public int getMaxNumOfCdnSwitchesCausedByQoeWithinWindow() {
        return mMaxNumOfCdnSwitchesCausedByQoeWithinWindow.getValue();
    }

    @Override
    @Nonnull
    public TimeSpan getWindowLengthForTrackingBufferingEvent() {
        return mWindowLengthForTrackingBufferingEvent.getValue();
    }

    @Override
    @Nonnull
    public TimeSpan getWindowLengthForTrackingCdnSwitchesCausedByQoe() {
        return mWindowLengthForTrackingCdnSwitchesCausedByQoe.getValue();
    }

    @Override
    public float getThresholdForCdnSwitching() {
        // A float, so a configured value such as -0.25 keeps its fraction; unlike the weights, its
        // default is below zero.
        return mThresholdForCdnSwitching.getValue();
    }

    @Override
    public float getBitrateWeight() {
        return mBitrateWeight.getValue();
    }

    @Override
    public float getFrontBufferSizeWeight() {
        return mFrontBufferSizeWeight.getValue();
    }

    @Override
    public float getBandwidthWeight() {
        return mBandwidthWeight.getValue();
    }

    @Override
    public float getBandwidthChangeWeight() {
        return mBandwidthChangeWeight.getValue();
    }

    @Override
    public float getLatencyWeight() {
        return mLatencyWeight.getValue();
    }

    @Override
    public float getLatencyChangeWeight() {
        return mLatencyChangeWeight.getValue();
    }

    @Override
    public float getManifestLatencyWeight() {
        return mManifestLatencyWeight.getValue();
    }

    @Override
    public float getManifestLatencyChangeWeight() {
        return mManifestLatencyChangeWeight.getValue();
    }

    @Override
    public float getTimeSpentBufferingWeight() {
        // The two buffering weights are separate, one for time spent buffering and one for the
        // count of buffering events, each 1.0f by default.
        return mTimeSpentBufferingWeight.getValue();
    }

    @Override
    public float getNumOfBufferingEventWeight() {
        return mNumOfBufferingEventWeight.getValue();
    }

    @Override
    @Nonnull
    public QoeModelType getQoeModelType() {
        // valueOf matches the configured string to a constant name exactly and is case-sensitive;
        // any other string makes this getter throw IllegalArgumentException rather than fall back
        // to the default model.
        return QoeModelType.valueOf(mQoeModelType.getValue());
    }
}
