/*
 * Provides the smooth-streaming bitrate heuristic settings through typed getters. Each setting is
 * a configuration value with a "heuristic_" key and a default, registered through
 * VideoQualityConfig, which receives the device configuration and the "heuristic" prefix. Time
 * settings come back either as TimeSpan or as total nanoseconds. getDownshiftBitrateFactor
 * replaces any non-positive configured value with 1.0. A single instance is created under the
 * class lock on the first getInstance call, and the DeviceConfiguration from that first call is
 * the only one ever used.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.ContentSessionConfiguration.ABRMode;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.VideoQualityConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.util.DLog;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper for smooth streaming heuristic configs
 */
public class SmoothStreamingHeuristicConfig extends VideoQualityConfig {
    /**
     * Passed to the VideoQualityConfig constructor together with the device configuration.
     */
    protected static final String PREFIX = "heuristic";
    /**
     * Separates the entries of list-valued settings; it is used for the component class-name set
     * below.
     */
    protected static final String CONFIG_LIST_SPLITTER = ";";

    /**
     * Null until the first getInstance call; it is assigned once, inside the synchronized block.
     */
    private static SmoothStreamingHeuristicConfig INSTANCE = null;

    private final ConfigurationValue<Boolean> mEnableMultiBitrateSwitch =
            newBooleanConfigValue("heuristic_enableMultiBitrateSwitch", true);
    private final ConfigurationValue<Integer> mHighThreshhold =
            newIntConfigValue("heuristic_highThreshhold", 15);
    private final ConfigurationValue<Integer> mLookForwardDuration =
            newIntConfigValue("heuristic_lookForwardDuration", 120);
    /**
     * Two separate lookup factors, both defaulting to 0.8, with separate getters.
     */
    private final ConfigurationValue<Float> mSSPKBandwdithLookupFactor =
            newFloatConfigValue("heuristic_sspk_lookupFactor", 0.8f);
    private final ConfigurationValue<Float> mLookupFactor =
            newFloatConfigValue("heuristic_lookupFactor", 0.8f);
    private final ConfigurationValue<Integer> mLowThreshhold =
            newIntConfigValue("heuristic_lowThreshhold", 5);
    /**
     * The default 10/13 is about 0.769.
     */
    private final ConfigurationValue<Float> mTrickmodeBitrateFactor =
            newFloatConfigValue("heuristic_trickModeBitrateFactor", 10.0f / 13.0f);
    /**
     * The defaults are 15 s before any downshift and 10 s before any upshift; both are returned as
     * TimeSpan.
     */
    private final TimeConfigurationValue mNoDownshiftBufferDurationSeconds =
            newTimeConfigurationValue("heuristic_noDownshiftBufferDurationSeconds", TimeSpan.fromSeconds(15), TimeUnit.SECONDS);
    private final TimeConfigurationValue mNoUpshiftBufferDurationSeconds =
            newTimeConfigurationValue("heuristic_noUpshiftBufferDurationSeconds", TimeSpan.fromSeconds(10), TimeUnit.SECONDS);
    private final ConfigurationValue<Integer> mHeuristicOutputQualityPessimisticAverageCount =
            newIntConfigValue("heuristic_outputQualityPessimisticAverageCount", 3);
    private final ConfigurationValue<Float> mStreamingFragmentRetryDownswitchFactor =
            newFloatConfigValue("heuristic_streamingFragmentRetryDownswitchFactor", 0.5f);
    /**
     * The default is 25 s; the getter returns it as 25 000 000 000 nanoseconds.
     */
    private final TimeConfigurationValue mBufferedTimeRequiredToGoAboveLowestHD =
            newTimeConfigurationValue("heuristic_bufferedTimeRequiredToGoAboveLowestHDSeconds", TimeSpan.fromSeconds(25), TimeUnit.SECONDS);
    private final TimeConfigurationValue mLowBufferControlDuration =
            newTimeConfigurationValue("heuristic_lowBufferControlDuration", TimeSpan.fromSeconds(3), TimeUnit.SECONDS);
    /**
     * The configured string is split on ";" into a set; the default holds the single name
     * MinimalizingBitrateSelectionComponent.
     */
    private final ConfigurationValue<Set<String>> mBlacklistedComponentClassNames =
            newStringSetConfigValue("heuristic_blackListedComponentClassNames", "MinimalizingBitrateSelectionComponent", CONFIG_LIST_SPLITTER);
    /**
     * The raw value may be zero or negative; getDownshiftBitrateFactor guards against that.
     */
    private final ConfigurationValue<Float> mDownshiftBitrateFactor =
            newFloatConfigValue("heuristic_downshiftBitrateFactor", 1.0f);
    private final TimeConfigurationValue mPanicModeBufferThreshold =
            newTimeConfigurationValue("heuristic_panicModeBufferThreshold", TimeSpan.fromSeconds(3), TimeUnit.SECONDS);
    /**
     * Enum overrides whose defaults are HEURISTIC for video and LEGACY_FIXED_AUDIO_BIRATE for
     * audio.
     */
    private final ConfigurationValue<ABRMode> mOverrideVideoAbrMode =
            newEnumConfigValue("heuristic_overrideVideoAbrMode", ABRMode.HEURISTIC, ABRMode.class);
    private final ConfigurationValue<ABRMode> mOverrideAudioAbrMode =
            newEnumConfigValue("heuristic_overrideAudioAbrMode", ABRMode.LEGACY_FIXED_AUDIO_BIRATE, ABRMode.class);
    /**
     * Default interval of 1, returned as a raw int.
     */
    private final ConfigurationValue<Integer> mOverrideVideoAbrInterval =
            newIntConfigValue("heuristic_overrideVideoAbrInterval", 1);

    @Deprecated
    public Set<String> getBlacklistedComponentClassNames() {
        return mBlacklistedComponentClassNames.getValue();
    }

    @Deprecated
    public long getBufferedTimeRequiredToGoAboveLowestHDInNanos() {
        // Converts the TimeSpan to nanoseconds on every call rather than caching the result.
        return mBufferedTimeRequiredToGoAboveLowestHD.getValue().getTotalNanoSeconds();
    }

    /**
     * Determines factor to use for downshifting in smooth heuristic.
     *
     * @return  Downshift bitrate factor.
     */
    @Deprecated
    public float getDownshiftBitrateFactor() {
        final float downshiftBitrateFactor;
        // Examples: a configured 0 or -0.5 returns 1.0 and logs a message, while 0.7 returns 0.7
        // unchanged.
        if (mDownshiftBitrateFactor.getValue() <= 0) {
            downshiftBitrateFactor = 1.0f;
            DLog.logf("heuristic_downshiftBitrateFactor cannot be negative or 0, using 1 as default");
        } else {
            downshiftBitrateFactor = mDownshiftBitrateFactor.getValue();
        }
        return downshiftBitrateFactor;
    }

    @Deprecated
    public boolean getEnableMultiBitrateSwitch() {
        return mEnableMultiBitrateSwitch.getValue();
    }

    @Deprecated
    public int getHeuristicOutputQualityPessimisticAverageCount() {
        return mHeuristicOutputQualityPessimisticAverageCount.getValue();
    }

    @Deprecated
    public int getHighThreshhold() {
        return mHighThreshhold.getValue();
    }

    @Deprecated
    public int getLookForwardDuration() {
        return mLookForwardDuration.getValue();
    }

    @Deprecated
    public float getLookupFactor() {
        return mLookupFactor.getValue();
    }

    @Deprecated
    public long getLowBufferControlDurationInNanos() {
        // The default of 3 s comes back as 3 000 000 000 nanoseconds.
        return mLowBufferControlDuration.getValue().getTotalNanoSeconds();
    }

    @Deprecated
    public int getLowThreshhold() {
        return mLowThreshhold.getValue();
    }

    @Deprecated
    public TimeSpan getNoDownshiftBufferDuration() {
        return mNoDownshiftBufferDurationSeconds.getValue();
    }

    @Deprecated
    public TimeSpan getNoUpshiftBufferDuration() {
        return mNoUpshiftBufferDurationSeconds.getValue();
    }

    public ABRMode getOverrideAudioAbrMode() {
        return mOverrideAudioAbrMode.getValue();
    }

    public int getOverrideVideoAbrInterval() {
        return mOverrideVideoAbrInterval.getValue();
    }


    public ABRMode getOverrideVideoAbrMode() {
        return mOverrideVideoAbrMode.getValue();
    }

    @Deprecated
    public long getPanicModeBufferThresholdInNanos() {
        // Shares the 3 s default with the low-buffer control duration but reads its own key.
        return mPanicModeBufferThreshold.getValue().getTotalNanoSeconds();
    }

    @Deprecated
    public float getSSPKBandwidthLookupFactor() {
        return mSSPKBandwdithLookupFactor.getValue();
    }

    @Deprecated
    public float getStreamingFragmentRetryDownswitchFactor() {
        return mStreamingFragmentRetryDownswitchFactor.getValue();
    }

    @Deprecated
    public float getTrickmodeBitrateFactor() {
        return mTrickmodeBitrateFactor.getValue();
    }


    /**
     * The class lock makes concurrent first calls create only one instance. Later calls return
     * that same instance and ignore their deviceConfiguration argument.
     */
    public static SmoothStreamingHeuristicConfig getInstance(final DeviceConfiguration deviceConfiguration) {
        synchronized (SmoothStreamingHeuristicConfig.class) {
            if (INSTANCE == null) {
                INSTANCE = new SmoothStreamingHeuristicConfig(deviceConfiguration);
            }
        }
        return INSTANCE;
    }

    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private SmoothStreamingHeuristicConfig(final DeviceConfiguration deviceConfiguration) {
        super(deviceConfiguration, PREFIX);
    }
}
