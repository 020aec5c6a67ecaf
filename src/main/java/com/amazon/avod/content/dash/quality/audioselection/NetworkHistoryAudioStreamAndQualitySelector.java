package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.QALog.QAEvent;
import com.amazon.avod.util.QALog.QAMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An {@link AudioStreamAndQualitySelector} that chooses the audio quality level that is
 * closest and less than or equal to the bandwidth share derived from the measured
 * average and standard deviation of the network throughput.
 */
public class NetworkHistoryAudioStreamAndQualitySelector implements AudioStreamAndQualitySelector {


    /**
     * NetworkHistoryManager that is used to fetch history of
     * average and stdev measured network speeds.
     */
    private final NetworkHistoryManager mNetworkHistoryManager;

    /**
     * Heuristics that provide the current bandwidth estimates
     * and the heuristics playback config.
     */
    private final Heuristics mHeuristics;

    /**
     * An array of audio variation to speed share pairs,
     * the ith element of which is another array of pair {stdev factor, allowed speed share}
     * represented as a double[2].
     *
     * Each pair bounds the supported bitrate by (mean - stdev factor * stdev) * speed share;
     * the smallest bound over all pairs is used.
     */
    private final double[][] mAudioTransferSpeedVariationToSpeedShare;

    /** The maximum bit rate in bps. */
    private final int mMaxBitrate;

    /**
     * Public constructor for the class.
     *
     * @param networkHistoryManager History manager to get the average and stdev speeds
     * @param heuristics The heuristics to be used for fetching the max bitrate to consider
     * @param maxBPS Biggest bitrate that one will pass
     */
    public NetworkHistoryAudioStreamAndQualitySelector(
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final Heuristics heuristics,
            final int maxBPS) {
        mHeuristics = checkNotNull(heuristics, "heuristics");
        mNetworkHistoryManager = checkNotNull(networkHistoryManager, "networkHistoryManager");
        // Checked up front because the line below dereferences the config.
        checkNotNull(mHeuristics.getHeuristicsPlaybackConfig(), "heuristicPlaybackConfig");

        // The pairs are read once here, so later config changes do not affect this instance.
        mAudioTransferSpeedVariationToSpeedShare
                = mHeuristics.getHeuristicsPlaybackConfig().getAudioTransferSpeedVariationFactorToTransferSpeedSharePair();

        // Not validated; it only caps the computed bitrate in getMaximumSupportedBitrate.
        mMaxBitrate = maxBPS;
    }

    /** Returns the {@link AudioStreamAndQualityPair} with audio quality level
     * closest and less than or equal to {@code maximumDownloadBitrate}. */
    @VisibleForTesting
    AudioStreamAndQualityPair getHighestSupportedQuality(
            @Nonnull final List<StreamIndex> audioStreams,
            final int maximumDownloadBitrate) {
        StreamIndex selectedAudioStreamIndex = null;
        // Only each stream's first level is compared. Starting at 0 excludes bitrates of 0 or
        // below, the cap is inclusive, and ties keep the earlier stream.
        int highestSupportedQuality = 0;
        for (final StreamIndex currentAudioStreamIndex : audioStreams) {
            final int bitrate = currentAudioStreamIndex.getSortedQualityLevels(0)[0].getBitrate();
            if (bitrate > highestSupportedQuality && bitrate <= maximumDownloadBitrate) {
                selectedAudioStreamIndex = currentAudioStreamIndex;
                highestSupportedQuality = bitrate;
            }
        }
        // If no stream fits, the lowest bitrate is returned even when it exceeds the limit.
        return selectedAudioStreamIndex == null
            ? AudioStreamSelectionUtils.getLowestBitratePair(audioStreams)
            : new AudioStreamAndQualityPair(
                selectedAudioStreamIndex,
                (AudioQualityLevel) selectedAudioStreamIndex.getSortedQualityLevels(0)[0]);
    }

    /**
     * Returns the maximum supported bitrate for audio selection, from mean and stdev historyThroughputs.
     *
     * @param historyThroughputMeanBits mean historical throughput
     * @param historyThroughputStdevBits stdev of the historical throughputs
     */
    @VisibleForTesting
    long getMaximumSupportedBitrate(
            final long historyThroughputMeanBits,
            final long historyThroughputStdevBits) {
        // An empty pair array leaves Long.MAX_VALUE, so the result is just mMaxBitrate.
        final int len = mAudioTransferSpeedVariationToSpeedShare.length;
        long maximumSupportedBitrate = Long.MAX_VALUE;
        for (int i = 0; i < len; ++i) {
            final double historyMeanThroughputFraction = mAudioTransferSpeedVariationToSpeedShare[i][1];
            final double historyStdevThroughPutVariationFactor = mAudioTransferSpeedVariationToSpeedShare[i][0];
            // For example, a mean of 2000000, a stdev of 500000, a factor of 1.0 and a share of
            // 0.5 give (2000000 - 500000) * 0.5 = 750000. The bound turns negative when stdev *
            // factor exceeds the mean. The cast truncates toward zero.
            final long maximumThroughput = (long) ((historyThroughputMeanBits - (historyThroughputStdevBits * historyStdevThroughPutVariationFactor)) * historyMeanThroughputFraction);
            maximumSupportedBitrate = Math.min(maximumSupportedBitrate, maximumThroughput);
        }

        // Return the minimum of the calculated bitrate and the max possible
        return Math.min(mMaxBitrate, maximumSupportedBitrate);
    }

    /** Selects a stream from the provided streams and made a decision based on historical speed. */
    @Nonnull
    @Override
    public List<AudioStreamAndQualityPair> select(@Nonnull final List<StreamIndex> audioStreams) {
        checkNotNull(audioStreams, "audioStreams");
        checkArgument(audioStreams.size() > 0, "Number of audio streams must be positive");

        final long historyThroughputMeanBytes = mHeuristics.getBandwidthAverageBytesPerSecond();
        final long historyThroughputStdevBytes = mHeuristics.getBandwidthStandardDeviationBytesPerSecond();

        final long historyThroughputMeanBits;
        final long historyThroughputStdevBits;
        // A zero heuristic mean is treated as having no estimate, so the stored network history is
        // used instead.
        if (historyThroughputMeanBytes != 0) {
            // The heuristics report bytes per second, but stream bitrates are compared in bits.
            historyThroughputMeanBits = DataUnit.BYTES.toBits(historyThroughputMeanBytes);
            historyThroughputStdevBits = DataUnit.BYTES.toBits(historyThroughputStdevBytes);
        } else {
            final NetworkHistory networkHistory = mNetworkHistoryManager.getCurrentNetworkHistory();
            // Without history both values are 0, so each bound is 0. In that case no positive
            // bitrate fits and the lowest bitrate is selected.
            historyThroughputMeanBits = networkHistory == null ? 0 : networkHistory.getHeuristicAverageBandwidthBps();
            historyThroughputStdevBits = networkHistory == null ? 0 : networkHistory.getHeuristicStdevBandwidthBps();
        }

        // Log the heuristic network information
        QALog.newQALog(QAEvent.HEURISTIC_NETWORK_INFO_LOAD)
                .addMetric(QAMetric.BANDWIDTH, historyThroughputMeanBits)
                .addMetric(QAMetric.BANDWIDTH_STDEV, historyThroughputStdevBits)
                .send();

        final long maximumSupportedBitrate = getMaximumSupportedBitrate(historyThroughputMeanBits, historyThroughputStdevBits);
        // The minimum with mMaxBitrate above keeps the upper end within int range.
        return ImmutableList.of(getHighestSupportedQuality(audioStreams, (int) maximumSupportedBitrate));
    }
}
