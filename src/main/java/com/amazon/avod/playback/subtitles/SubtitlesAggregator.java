/*
 * Collects subtitle delivery counters and start/stop play times for a playback session, and
 * formats them into one pipe-delimited summary string. recordStartTimeInNanos and
 * recordEndTimeInNanos read the current play time from the timeline, so initialize (or the test
 * setter) must run before them. reset zeroes every counter and drops the timeline, so initialize
 * must follow reset before timestamps are recorded again. The increment methods do not use the
 * timeline.
 */
package com.amazon.avod.playback.subtitles;

import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class SubtitlesAggregator {
    @VisibleForTesting
    long mDroppedSubtitleSamplesCount;
    @VisibleForTesting
    long mStartTimeInNanos;
    @VisibleForTesting
    long mEndTimeInNanos;
    @VisibleForTesting
    long mStartDownloadCount;
    @VisibleForTesting
    long mStopDownloadCount;
    @VisibleForTesting
    long mSuccessfullySubmittedSubtitleSamplesCount;
    private VideoPlaybackTimeline mVideoPlaybackTimeline;

    public String getQosSummary() {

        // Returns a fixed message whenever nothing was submitted, even if samples were dropped;
        // this also keeps the division below from seeing a zero total.
        if (0 == mSuccessfullySubmittedSubtitleSamplesCount) {
            return "No data - No samples successfully submitted.";
        }

        long totalSampleCount = mDroppedSubtitleSamplesCount + mSuccessfullySubmittedSubtitleSamplesCount;
        // Casting to float avoids integer division, which would always give 0 here; e.g. 3 dropped
        // and 9 submitted gives 3 / 12 = 0.25, printed below as "25.00".
        float droppedSamplePercentage = (float) mDroppedSubtitleSamplesCount / (float) totalSampleCount;

        return String.format(
                "Subtitle download start time in nanoseconds: %s|"
                        + "Subtitle download end time in nanoseconds: %s|Number of caption starts invoked: %s|"
                        + "Number of caption stops invoked: %s|Number of successfully submitted samples: %s|"
                        + "Number of dropped samples: %s|"
                        + "Percentage of dropped samples: %s", mStartTimeInNanos, mEndTimeInNanos,
                                           Long.toString(mStartDownloadCount), Long.toString(mStopDownloadCount),
                                           Long.toString(mSuccessfullySubmittedSubtitleSamplesCount),
                                           Long.toString(mDroppedSubtitleSamplesCount),
                                           String.format("%.2f", droppedSamplePercentage * 100));
    }

    public void incrementDroppedSubtitleSampleCount() {
        mDroppedSubtitleSamplesCount++;
    }

    public void incrementSuccessfulSubmittedSubtitleCount() {
        mSuccessfullySubmittedSubtitleSamplesCount++;
    }

    public void initialize(@Nonnull final VideoPlaybackTimeline videoPlaybackTimeline) {
        mVideoPlaybackTimeline = Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
    }

    public void recordEndTimeInNanos() {
        // Each stop overwrites the end time, so only the latest stop time is kept while the stop
        // count keeps growing.
        mEndTimeInNanos = mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        mStopDownloadCount++;
    }

    public void recordStartTimeInNanos() {
        // As with the end time, only the latest start time survives, while every call adds to the
        // start count.
        mStartTimeInNanos = mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        mStartDownloadCount++;
    }

    public void reset() {
        mVideoPlaybackTimeline = null;
        mSuccessfullySubmittedSubtitleSamplesCount = 0;
        mDroppedSubtitleSamplesCount = 0;
        mStartTimeInNanos = 0;
        mEndTimeInNanos = 0;
        mStartDownloadCount = 0;
        mStopDownloadCount = 0;
    }

    @VisibleForTesting
    void setVideoPlaybackTimeline(@Nonnull final VideoPlaybackTimeline videoPlaybackTimeline) {
        mVideoPlaybackTimeline = Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
    }
}
