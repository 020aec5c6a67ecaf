package com.amazon.avod.throughput;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Settings of the bandwidth statistics taken from the traffic of the app.
 */
public class BandwidthStatsConfig extends MediaConfigBase {
    private static final BandwidthStatsConfig INSTANCE = new BandwidthStatsConfig();

    private final ConfigurationValue<Integer> mNumberOfSamples =
            newIntConfigValue("bandwidthStats_numberOfSamples", 10);
    private final ConfigurationValue<Integer> mTimeStepToCollectSampleMillis =
            newIntConfigValue("bandwidthStats_timeStepToCollectSampleMillis", 1000);
    private final ConfigurationValue<Integer> mSampleBottomThresholdBps =
            newIntConfigValue("bandwidthStats_sampleBottomThresholdBps", 8000);
    private final ConfigurationValue<Boolean> mMonitorAllApplicationsThroughput =
            newBooleanConfigValue("bandwidthStats_monitorAllApplicationsThroughput", false);

    private BandwidthStatsConfig() {
    }

    public static BandwidthStatsConfig getInstance() {
        return INSTANCE;
    }

    /**
     * @return how many of the latest samples the averages are taken over.
     */
    public int getNumberOfSamples() {
        return mNumberOfSamples.getValue();
    }

    /**
     * @return how often the traffic is sampled, in milliseconds.
     */
    public int getTimeStepToCollectSampleMills() {
        return mTimeStepToCollectSampleMillis.getValue();
    }

    /**
     * @return the throughput below which a sample is not taken into account, in bits per second.
     */
    public int getSampleBottomThresholdBps() {
        return mSampleBottomThresholdBps.getValue();
    }

    /**
     * @return whether the traffic of all applications is sampled, rather than this app's alone.
     */
    public boolean monitorAllApplicationsThroughput() {
        return mMonitorAllApplicationsThroughput.getValue();
    }
}
