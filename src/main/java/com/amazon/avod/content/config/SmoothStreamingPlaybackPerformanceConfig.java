package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Settings of restricting the quality when playback performs badly (dropped frames...): how many
 * levels a major or critical report steps down, how long good performance must last before
 * stepping up again and by how much, and how much buffer is kept when lower qualities replace it.
 */
public class SmoothStreamingPlaybackPerformanceConfig extends MediaConfigBase {
    /**
     * The only instance; every reader shares these configuration values.
     */
    public static final SmoothStreamingPlaybackPerformanceConfig INSTANCE = new SmoothStreamingPlaybackPerformanceConfig();

    private final TimeConfigurationValue mTrimBufferOnPerf =
            newTimeConfigurationValue("playbackPerf_trimBufferOnPerfInSeconds", TimeSpan.fromSeconds(10), TimeUnit.SECONDS);
    private final TimeConfigurationValue mSustainablePerfUpshift =
            newTimeConfigurationValue("playbackPerf_sustainablePerfUpshiftInSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);
    private final ConfigurationValue<Integer> mLowEndPerfPenalty =
            newIntConfigValue("playbackPerf_lowEndPerfPenalty", 1);
    private final ConfigurationValue<Integer> mCriticalPerfDownshiftCount =
            newIntConfigValue("playbackPerf_criticalPerfDownshiftCount", 2);
    private final ConfigurationValue<Integer> mMajorPerfDownshiftCount =
            newIntConfigValue("playbackPerf_majorPerfDownshiftCount", 1);
    private final ConfigurationValue<Integer> mPerfUpshiftCount =
            newIntConfigValue("playbackPerf_perfUpshiftCount", 1);

    private SmoothStreamingPlaybackPerformanceConfig() {
    }

    /**
     * @return how much content ahead of the consumption head is kept when the quality is restricted.
     */
    public TimeSpan getTrimBufferOnPerf() {
        return mTrimBufferOnPerf.getValue();
    }

    /**
     * @return how long performance must stay good before the quality steps up again.
     */
    public TimeSpan getSustainablePerfUpshift() {
        return mSustainablePerfUpshift.getValue();
    }

    /**
     * @return the performance level low end devices start at.
     */
    public int getLowEndPerfPenalty() {
        return mLowEndPerfPenalty.getValue();
    }

    public int getCriticalPerfDownshiftCount() {
        return mCriticalPerfDownshiftCount.getValue();
    }

    public int getMajorPerfDownshiftCount() {
        return mMajorPerfDownshiftCount.getValue();
    }

    public int getPerfUpshiftCount() {
        return mPerfUpshiftCount.getValue();
    }
}
