package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.DLog;

import java.util.concurrent.TimeUnit;

/**
 * Tunable values for the short buffer heuristics, each read under its own configuration key with
 * the default shown beside it. Shared through getInstance.
 */
class ShortBufferHeuristicsConfig extends MediaConfigBase {
    /*
     * Concurrent download requests to send to the network for audio, subtitle streams.
     */
    private final ConfigurationValue<Integer> mAudioSubtitleConcurrentDownloadRequests =
            newIntConfigValue("playback_ShortBufferHeuristicsAudioSubtitleConcurrentDownloadRequests", 2);

    /*
     * Concurrent download requests to send to the network for video stream.
     */
    private final ConfigurationValue<Integer> mVideoConcurrentDownloadRequests =
            newIntConfigValue("playback_ShortBufferHeuristicsVideoConcurrentDownloadRequests", 1);

    /*
     * How many future fragments to check.
     */
    private final ConfigurationValue<Integer> mNumberOfFutureFragmentsToCheck =
            newIntConfigValue("playback_ShortBufferHeuristicsNumberOfFutureFragmentsToCheck", 5);

    /*
     * Timeout for audio/subtitle fragment download requests.
     */
    private final TimeConfigurationValue mAudioSubtitleDownloadTimeout =
            newTimeConfigurationValue("playback_ShortBufferHeuristicsAudioSubtitleTimeout",
                                      TimeSpan.fromMilliseconds(3000),
                                      TimeUnit.MILLISECONDS);

    /*
     * Minimum timeout for video fragment download requests.
     */
    private final TimeConfigurationValue mMinVideoDownloadTimeout =
            newTimeConfigurationValue("playback_ShortBufferHeuristicsMinVideoDownloadTimeout_2",
                                      TimeSpan.fromMilliseconds(2500),
                                      TimeUnit.MILLISECONDS);

    /*
     * Maximum timeout for video fragment download requests.
     */
    private final TimeConfigurationValue mMaxVideoDownloadTimeout =
            newTimeConfigurationValue("playback_ShortBufferHeuristicsMaxVideoDownloadTimeout",
                                      TimeSpan.fromMilliseconds(7000),
                                      TimeUnit.MILLISECONDS);

    /*
     * Amount of time reserved when downloading video fragments.
     */
    private final TimeConfigurationValue mVideoDownloadReservedTime =
            newTimeConfigurationValue("playback_ShortBufferHeuristicsVideoDownloadReservedTime",
                                      TimeSpan.fromMilliseconds(2000),
                                      TimeUnit.MILLISECONDS);

    /* Minimum confidence. */
    private final ConfigurationValue<Float> mMinConfidence =
            newFloatConfigValue("playback_ShortBufferHeuristicsMinConfidence", 0.2f);

    /* Maximum confidence. */
    private final ConfigurationValue<Float> mMaxConfidence =
            newFloatConfigValue("playback_ShortBufferHeuristicsMaxConfidence", 0.8f);

    /* Starting confidence. */
    private final ConfigurationValue<Float> mStartConfidence =
            newFloatConfigValue("playback_ShortBufferHeuristicsStartConfidence", 0.4f);

    /*
     * Amount by which confidence is increased or decreased.
     */
    private final ConfigurationValue<Float> mConfidenceStep =
            newFloatConfigValue("playback_ShortBufferHeuristicsConfidenceStep", 0.025f);

    /*
     * Overhead factor applied to estimated fragment sizes.
     */
    private final ConfigurationValue<Float> mFragmentSizeOverhead =
            newFloatConfigValue("playback_ShortBufferHeuristicsFragmentSizeOverhead", 1.3f);

    /*
     * Graph mapping buffer duration in milliseconds to the drained bandwidth ratio.
     *
     * The format for this string is a list of [x, y] coordinate points wrapped in brackets.
     */
    private final ConfigurationValue<String> mBufferDurationMillisToDrainedBandwidthRatioGraph =
            newStringConfigValue("playback_ShortBufferHeuristicsBufferDurationMillisToDrainedBandwidthRatioGraph",
                    "[ [2000, 0.1], [4000, 0.5], [5000, 1], [6000, 1], [6100, 1.3] ]");

    /*
     * Graph mapping bandwidth in kbps to the drained bandwidth ratio.
     *
     * The format for this string is a list of [x, y] coordinate points wrapped in brackets.
     */
    private final ConfigurationValue<String> mBandwidthKbpsToDrainedBandwidthRatioGraph =
            newStringConfigValue("playback_ShortBufferHeuristicsBandwidthKbpsToDrainedBandwidthRatioGraph",
                    "[ [7000, 1], [7001, 1.3] ]");

    /*
     * Specify the starting bitrate
     */
    private final ConfigurationValue<Integer> mStartVideoBitrateBitsPerSecond =
            newIntConfigValue("playback_ShortBufferHeuristicsStartVideoBitrateBitsPerSecond",
                    2500000);

    /*
     * Graph mapping bandwidth in kbps to the drained bandwidth ratio when playback is not active.
     *
     * The format for this string is a list of [x, y] coordinate points wrapped in brackets.
     */
    private final ConfigurationValue<String> mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying =
            newStringConfigValue("playback_ShortBufferHeuristicsMinBandwidthAdjustRatioWhenNotPlaying",
                    "[ [1000, 0.3], [2000, 0.5], [3000, 0.75] ]");

    /*
     * Amount of time between re-reviews
     */
    private final TimeConfigurationValue mUnReviewTime =
            newTimeConfigurationValue("playback_ShortBufferHeuristicsUnReviewTime",
                    TimeSpan.fromMilliseconds(500),
                    TimeUnit.MILLISECONDS);

    /*
     * Timeout for video fragment download requests when playback is not active.
     */
    private final TimeConfigurationValue mVideoDownloadTimeoutWhenNotPlaying =
            newTimeConfigurationValue("playback_ShortBufferHeuristicsVideoDownloadTimeoutWhenNotPlaying",
                    TimeSpan.fromMilliseconds(8000),
                    TimeUnit.MILLISECONDS);

    /*
     * Number of samples used for average latency statistic.
     */
    private final ConfigurationValue<Integer> mNumberOfLatencySamples =
            newIntConfigValue("playback_ShortBufferHeuristicsNumberOfLatencySamples", 10);

    /*
     * The strategy used by Heuristics to calculate timeout
     */
    private final ConfigurationValue<TimeoutStrategy> mTimeoutCalculationStrategy =
            newEnumConfigValue(
                    "playback_ShortBufferHeuristicsTimeoutCalculationStrategy",
                    TimeoutStrategy.BUFFERED_DURATION,
                    TimeoutStrategy.class);

    /*
     * The strategy used by Heuristics to review download progress
     */
    private final ConfigurationValue<ReviewDownloadProgressStrategy> mReviewDownloadProgressStrategy =
            newEnumConfigValue(
                    "playback_ShortBufferHeuristicsReviewDownloadProgressStrategy",
                    ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS,
                    ReviewDownloadProgressStrategy.class);

    /*
    *  Buffer threshold used to restrict concurrent downloads
    */
    private final TimeConfigurationValue mBufferThresholdToRestrictConcurrentDownloads =
            newTimeConfigurationValue("playback_bufferThresholdToRestrictConcurrentDownloads",
                    TimeSpan.fromMilliseconds(6000),
                    TimeUnit.MILLISECONDS);

    /**
     * Holder idiom: the instance is created when SingletonHolder is first loaded, on the first
     * call, and class initialization runs once per class loader.
     */
    static ShortBufferHeuristicsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Default 2 concurrent requests for audio and subtitles, against 1 for video.
     */
    int getAudioSubtitleConcurrentDownloadRequests() {
        return mAudioSubtitleConcurrentDownloadRequests.getValue();
    }

    /**
     * Default 3000 ms.
     */
    TimeSpan getAudioSubtitleDownloadTimeout() {
        return mAudioSubtitleDownloadTimeout.getValue();
    }

    /**
     * Each graph getter parses the string on every call and returns a new HeuristicsGraph.
     */
    HeuristicsGraph getBandwidthKbpsToDrainedBandwidthRatioGraph() {
        return getHeuristicsGraph(
                mBandwidthKbpsToDrainedBandwidthRatioGraph.getValue(),
                mBandwidthKbpsToDrainedBandwidthRatioGraph.getDefaultValue());
    }

    /**
     * Default points: 1000 kbps maps to 0.3, 2000 to 0.5, 3000 to 0.75. Its configuration key says
     * MinBandwidthAdjustRatio, not DrainedBandwidthRatio, so search config by that key.
     */
    HeuristicsGraph getBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying() {
        return getHeuristicsGraph(
                mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getValue(),
                mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getDefaultValue());
    }

    /**
     * Default points run from 0.1 at 2000 ms through 0.5 at 4000 ms and 1 between 5000 and 6000
     * ms, up to 1.3 at 6100 ms of buffer.
     */
    HeuristicsGraph getBufferDurationMillisToDrainedBandwidthRatioGraph() {
        return getHeuristicsGraph(
                mBufferDurationMillisToDrainedBandwidthRatioGraph.getValue(),
                mBufferDurationMillisToDrainedBandwidthRatioGraph.getDefaultValue());
    }

    /**
     * Default 6000 ms of buffer.
     */
    public TimeSpan getBufferThresholdToRestrictConcurrentDownloads() {
        return mBufferThresholdToRestrictConcurrentDownloads.getValue();
    }

    /**
     * With the defaults, moving from min 0.2 to max 0.8 takes (0.8 - 0.2) / 0.025 = 24 steps; the
     * start value 0.4 sits 8 steps above min.
     */
    float getConfidenceStep() {
        return mConfidenceStep.getValue();
    }

    /**
     * Default factor 1.3.
     */
    float getFragmentSizeOverhead() {
        return mFragmentSizeOverhead.getValue();
    }

    /**
     * Parses the configured graph string; on any exception it logs the message and parses the
     * default instead. An exception from parsing the fallback is not caught and reaches the
     * caller, so the defaults must stay valid in the [[x, y], ...] format.
     */
    protected HeuristicsGraph getHeuristicsGraph(final String primary, final String fallback) {
        HeuristicsGraph heuristicsGraph;
        try {
            heuristicsGraph = HeuristicsGraph.parseHeuristicsGraphFromString(primary);
        } catch (Exception e) {
            DLog.warnf(e.getMessage());
            heuristicsGraph = HeuristicsGraph.parseHeuristicsGraphFromString(fallback);
        }
        return heuristicsGraph;
    }

    float getMaxConfidence() {
        return mMaxConfidence.getValue();
    }

    TimeSpan getMaxVideoDownloadTimeout() {
        return mMaxVideoDownloadTimeout.getValue();
    }

    float getMinConfidence() {
        return mMinConfidence.getValue();
    }

    /**
     * Defaults are 2500 ms min and 7000 ms max; nothing here checks that min stays at or below
     * max.
     */
    TimeSpan getMinVideoDownloadTimeout() {
        return mMinVideoDownloadTimeout.getValue();
    }

    /**
     * Default 5 fragments.
     */
    int getNumberOfFutureFragmentsToCheck() {
        return mNumberOfFutureFragmentsToCheck.getValue();
    }

    /**
     * Read once per ShortBufferHeuristics construction to size its latency window; default 10.
     */
    int getNumberOfLatencySamples() {
        return mNumberOfLatencySamples.getValue();
    }

    /**
     * Default EARLY_REVIEW_DOWNLOAD_PROGRESS.
     */
    public ReviewDownloadProgressStrategy getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy.getValue();
    }

    float getStartConfidence() {
        return mStartConfidence.getValue();
    }

    /**
     * Default 2,500,000 bits per second, that is 2500 kbps.
     */
    int getStartVideoBitrateBitsPerSecond() {
        return mStartVideoBitrateBitsPerSecond.getValue();
    }

    /**
     * Default BUFFERED_DURATION.
     */
    public TimeoutStrategy getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy.getValue();
    }

    /**
     * Default 500 ms between re-reviews.
     */
    TimeSpan getUnReviewTime() {
        return mUnReviewTime.getValue();
    }

    int getVideoConcurrentDownloadRequests() {
        return mVideoConcurrentDownloadRequests.getValue();
    }

    /**
     * Default 2000 ms.
     */
    TimeSpan getVideoDownloadReservedTime() {
        return mVideoDownloadReservedTime.getValue();
    }

    /**
     * Default 8000 ms, above the 7000 ms default maximum for video timeouts.
     */
    TimeSpan getVideoDownloadTimeoutWhenNotPlaying() {
        return mVideoDownloadTimeoutWhenNotPlaying.getValue();
    }

    private static class SingletonHolder {
        /**
         * Not final, but assigned only during class initialization.
         */
        private static ShortBufferHeuristicsConfig INSTANCE = new ShortBufferHeuristicsConfig();
    }
}
