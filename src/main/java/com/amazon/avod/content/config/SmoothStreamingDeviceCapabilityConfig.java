package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * The bitrates that devices without hardware acceleration can sustain, by number of cores and core
 * frequency, as configured on the server.
 */
public class SmoothStreamingDeviceCapabilityConfig extends MediaConfigBase {
    /**
     * The only instance; every reader shares these configuration values.
     */
    public static final SmoothStreamingDeviceCapabilityConfig INSTANCE = new SmoothStreamingDeviceCapabilityConfig();

    private final ConfigurationValue<Integer> mLowestPlaybackBitrate =
            newIntConfigValue("smoothStreaming_lowestPlaybackBitrate", 600000);
    private final ConfigurationValue<Integer> mSingleCoreNominalFrequencyThresholdInMHz =
            newIntConfigValue("smoothStreaming_singleCoreNominalFrequencyThresholdInMHz", 1000);
    private final ConfigurationValue<Integer> mDualCoreNominalFrequencyThresholdInMHz =
            newIntConfigValue("smoothStreaming_dualCoreNominalFrequencyThresholdInMHz", 1000);
    private final ConfigurationValue<Integer> mSingleCoreHighBitrate =
            newIntConfigValue("smoothStreaming_singleCoreHighBitrate", 1500000);
    private final ConfigurationValue<Integer> mSingleCoreLowBitrate =
            newIntConfigValue("smoothStreaming_singleCoreLowBitrate", 900000);
    private final ConfigurationValue<Integer> mDualCoreHighBitrate =
            newIntConfigValue("smoothStreaming_dualCoreHighBitrate", 2500000);
    private final ConfigurationValue<Integer> mDualCoreLowBitrate =
            newIntConfigValue("smoothStreaming_dualCoreLowBitrate", 1500000);
    private final ConfigurationValue<Integer> mLowEndDeviceStartingBitrate =
            newIntConfigValue("smoothStreaming_lowEndDeviceStartingBitrate", 900000);

    private SmoothStreamingDeviceCapabilityConfig() {
    }

    /**
     * @return the bitrate every device can play at, in bits per second.
     */
    public int getLowestPlaybackBitrate() {
        return mLowestPlaybackBitrate.getValue();
    }

    /**
     * @return from which core frequency, in MHz, a single core device gets its high bitrate.
     */
    public int getSingleCoreNominalFrequencyThresholdInMHz() {
        return mSingleCoreNominalFrequencyThresholdInMHz.getValue();
    }

    /**
     * @return from which core frequency, in MHz, a dual core device gets its high bitrate.
     */
    public int getDualCoreNominalFrequencyThresholdInMHz() {
        return mDualCoreNominalFrequencyThresholdInMHz.getValue();
    }

    public int getSingleCoreHighBitrate() {
        return mSingleCoreHighBitrate.getValue();
    }

    public int getSingleCoreLowBitrate() {
        return mSingleCoreLowBitrate.getValue();
    }

    public int getDualCoreHighBitrate() {
        return mDualCoreHighBitrate.getValue();
    }

    public int getDualCoreLowBitrate() {
        return mDualCoreLowBitrate.getValue();
    }

    /**
     * @return the bitrate low end devices start, and outside streaming stay, at.
     */
    public int getLowEndDeviceStartingBitrate() {
        return mLowEndDeviceStartingBitrate.getValue();
    }
}
