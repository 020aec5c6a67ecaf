/*
 * Singleton holding the performance reporter's tunables, each backed by a configuration value with
 * a key and a default. Seven coefficients weigh the renderer's counters in a sample, four
 * thresholds set the severity levels, and two time values give the sampling period and the
 * analysis window. Each getter calls getValue on its configuration value on every call and returns
 * the result unchanged.
 */
package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Settings of the {@link PlaybackPerformanceReporter}: how much each renderer counter weighs in a performance
 * sample, the thresholds of each severity, and the sampling and analysis periods.
 */
public class PlaybackPerformanceConfig extends MediaConfigBase {
    /**
     * Created eagerly when the class loads, and with the private constructor this is the only
     * instance, so all callers share one set of values.
     */
    public static final PlaybackPerformanceConfig INSTANCE = new PlaybackPerformanceConfig();

    /**
     * The drop coefficients for the source, codec and renderer default to 1.0, twice the 0.5
     * default of the three time coefficients and the jitter coefficient.
     */
    private final ConfigurationValue<Float> mSourceDropCoefficient =
            newFloatConfigValue("playback_perf_sourceDropCoefficient", 1.0f);
    private final ConfigurationValue<Float> mCodecDropCoefficient =
            newFloatConfigValue("playback_perf_codecDropCoefficient", 1.0f);
    private final ConfigurationValue<Float> mRenderDropCoefficient =
            newFloatConfigValue("playback_perf_renderDropCoefficient", 1.0f);
    private final ConfigurationValue<Float> mSourceTimeCoefficient =
            newFloatConfigValue("playback_perf_sourceTimeCoefficient", 0.5f);
    private final ConfigurationValue<Float> mCodecTimeCoefficient =
            newFloatConfigValue("playback_perf_codecTimeCoefficient", 0.5f);
    private final ConfigurationValue<Float> mRenderTimeCoefficient =
            newFloatConfigValue("playback_perf_renderTimeCoefficient", 0.5f);
    private final ConfigurationValue<Float> mJitterNumCoefficient =
            newFloatConfigValue("playback_perf_jitterNumCoefficient", 0.5f);
    /**
     * Defaults to 30, the same number as the major threshold's default.
     */
    private final ConfigurationValue<Float> mSinglePerfSampleThreshold =
            newFloatConfigValue("playback_perf_singleSampleThreshold", 30.0f);
    /**
     * The severity thresholds default to 10, 30 and 60, rising from minor through major to
     * critical.
     */
    private final ConfigurationValue<Float> mMinorPerfThreshold =
            newFloatConfigValue("playback_perf_minorThreshold", 10.0f);
    private final ConfigurationValue<Float> mMajorPerfThreshold =
            newFloatConfigValue("playback_perf_majorThreshold", 30.0f);
    private final ConfigurationValue<Float> mCriticalPerfThreshold =
            newFloatConfigValue("playback_perf_criticalThreshold", 60.0f);
    /**
     * Both time values take their defaults in seconds and are declared with TimeUnit.MILLISECONDS;
     * with the defaults of one and ten seconds, one analysis window spans ten sampling periods.
     */
    private final TimeConfigurationValue mPerformanceSamplingFrequency =
            newTimeConfigurationValue("playback_perf_samplingFrequency", TimeSpan.fromSeconds(1), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mPerformanceAnalysisWindow =
            newTimeConfigurationValue("playback_perf_analysisWindow", TimeSpan.fromSeconds(10), TimeUnit.MILLISECONDS);

    /**
     * Private so that INSTANCE stays the sole instance; the field initializers set every
     * configuration value before this empty body runs.
     */
    private PlaybackPerformanceConfig() {
    }

    public float getSourceDropCoefficient() {
        return mSourceDropCoefficient.getValue();
    }

    public float getCodecDropCoefficient() {
        return mCodecDropCoefficient.getValue();
    }

    public float getRenderDropCoefficient() {
        return mRenderDropCoefficient.getValue();
    }

    public float getSourceTimeCoefficient() {
        return mSourceTimeCoefficient.getValue();
    }

    public float getCodecTimeCoefficient() {
        return mCodecTimeCoefficient.getValue();
    }

    public float getRenderTimeCoefficient() {
        return mRenderTimeCoefficient.getValue();
    }

    public float getJitterNumCoefficient() {
        return mJitterNumCoefficient.getValue();
    }

    /** A single sample at or above this is critical on its own. */
    public float getSinglePerfSampleThreshold() {
        return mSinglePerfSampleThreshold.getValue();
    }

    public float getMinorPerfThreshold() {
        return mMinorPerfThreshold.getValue();
    }

    public float getMajorPerfThreshold() {
        return mMajorPerfThreshold.getValue();
    }

    public float getCriticalPerfThreshold() {
        return mCriticalPerfThreshold.getValue();
    }

    /**
     * Named a frequency but returned as a TimeSpan: it is the time between samples, one second by
     * default.
     */
    @Nonnull
    public TimeSpan getPerformanceSamplingFrequency() {
        return mPerformanceSamplingFrequency.getValue();
    }

    @Nonnull
    public TimeSpan getPerformanceAnalysisWindow() {
        return mPerformanceAnalysisWindow.getValue();
    }
}
