/*
 * Measures whether a live manifest keeps pace with real time. Each observeAndReport call takes the
 * wall time since the previous call and how far the last period's end moved, and feeds both into a
 * duration-bounded sliding window. It then reports from the window's growth factor. A factor
 * strictly between zero and the slow-manifest threshold raises a slow-manifest metric and an error
 * event; other values are only logged. The stopwatch restarts after each observation, so calls
 * should come once per refresh, in order.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.framework.util.GrowthCalculatorOnDurationBasedSlidingWindow;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks how far the end of the last period advances between manifest refreshes compared to the
 * time elapsed between them, within a sliding window, and reports when the growth rate falls
 * below the slow manifest threshold.
 */
public class NearStaleManifestWatchDog {
    /**
     * The convenience constructor creates it unstarted, so the first observation records 0 ms
     * elapsed.
     */
    private final Stopwatch mStopwatch;
    private final GrowthCalculatorOnDurationBasedSlidingWindow
            mGrowthCalculatorOnDurationBasedSlidingWindow;
    private final PlaybackEventReporter mPlaybackEventReporter;
    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;
    private final VideoSpecification mVideoSpecification;
    /**
     * Growth factor below which, while still above zero, the manifest counts as slow.
     */
    private final float mSlowManifestThreshold;
    private String mOrigin;
    private String mCdn;
    /**
     * Both periods are set by observeAndReport before getReportableString reads them, so that
     * method must not run earlier.
     */
    private PeriodView.Period mCurrentPeriod;
    private PeriodView.Period mPreviousPeriod;

    public NearStaleManifestWatchDog(
            @Nonnull final GrowthCalculatorOnDurationBasedSlidingWindow
                    growthCalculatorOnDurationBasedSlidingWindow,
            @Nonnull final Stopwatch stopwatch,
            @Nonnull final PlaybackEventReporter playbackEventReporter,
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter,
            final float slowManifestThreshold) {
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
        mGrowthCalculatorOnDurationBasedSlidingWindow = Preconditions.checkNotNull(
                growthCalculatorOnDurationBasedSlidingWindow,
                "growthCalculatorOnDurationBasedSlidingWindow");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter,
                "playbackEventReporter");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification,
                                                         "videoSpecification");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter,
                "playbackPmetMetricReporter");
        mSlowManifestThreshold = slowManifestThreshold;
    }

    public NearStaleManifestWatchDog(final PlaybackEventReporter playbackEventReporter,
                                     final VideoSpecification videoSpecification,
                                     final long maxSlidingWindowDurationInMillis) {
        // The threshold comes from the shared validator config's slow-manifest factor, and metrics
        // go to the process-wide reporter instance.
        this(new GrowthCalculatorOnDurationBasedSlidingWindow(maxSlidingWindowDurationInMillis),
             Stopwatch.createUnstarted(Tickers.androidTicker()),
             playbackEventReporter,
             videoSpecification,
             PlaybackPmetMetricReporter.getInstance(),
             RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance().getSlowManifestThresholdFactor());
    }

    /**
     * Uses the upper endpoint of the period's time range, truncated from nanoseconds to
     * milliseconds.
     */
    private long getLastFragmentTimeInPeriodInMillis(final PeriodView.Period period) {
        return TimeUnit.NANOSECONDS.toMillis(period.getTimeRangeInNanos().upperEndpoint());
    }

    private String getReportableString() {
        return String.format(Locale.US, "manifest-growth current_period_id : %s, previous_period_id :"
                             + " %s, growth_rate : %f, gained_time_millis: %d, elapsed_time_millis in the window: %d,"
                             + " accumulated_fragments_in_millis in the window : %d window_size : %d ",
                             mCurrentPeriod.getId(),
                             mPreviousPeriod.getId(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getCurrentGrowthFactor(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getNetGain(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getTotalElapsedTime(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getTotalGainedTime(),
                             mGrowthCalculatorOnDurationBasedSlidingWindow.getMaxWindowDuration());
    }

    private void report(final long timeGained) {
        // Only positive gains are published as a metric; a zero or negative change still goes
        // through the growth check.
        if (timeGained > 0) {
            mPlaybackPmetMetricReporter.reportTimerMetric(PlaybackPmetMetric.FRAGMENT_GAINED, null,
                    timeGained, ContentTypePivot.LIVE, mCdn, mOrigin,
                    mVideoSpecification.getTitleId());
        }
        reportGrowth();
    }

    private void reportGrowth() {
        final double growth = mGrowthCalculatorOnDurationBasedSlidingWindow.getCurrentGrowthFactor();
        // With a threshold of 0.9, a factor of 0.5 raises the slow event, while 0.95 or 0 is only
        // logged.
        if (growth <= 0 || growth >= mSlowManifestThreshold) {
            DLog.logf(getReportableString());
        } else {
            mPlaybackPmetMetricReporter.reportLivePlaybackSlowManifestEvent(mCdn, mOrigin,
                    mVideoSpecification.getTitleId());
            if (mPlaybackEventReporter != null) {
                mPlaybackEventReporter.reportError(
                        "SlowManifest",
                        getReportableString(),
                        null,
                        mVideoSpecification.getTitleId(),
                        false);
            }
        }
    }

    public void observeAndReport(@Nonnull final PeriodView.Period previousLastPeriod, @Nonnull final PeriodView.Period currentLastPeriod,
                                 @Nullable final String cdn, @Nullable final String origin) {
        mCurrentPeriod = Preconditions.checkNotNull(currentLastPeriod, "currentLastPeriod");
        mPreviousPeriod = Preconditions.checkNotNull(previousLastPeriod, "previousLastPeriod");

        mCdn = cdn;
        mOrigin = origin;

        // Read before the reset below, so it covers the time since the previous observation.
        final long timeLost = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        // A previous period ending at 60,000 ms and a current one ending at 62,000 ms give 2,000
        // ms gained; if 4,000 ms passed since the last call, both numbers enter the window
        // together.
        final long timeGained = getLastFragmentTimeInPeriodInMillis(currentLastPeriod)
                                - getLastFragmentTimeInPeriodInMillis(previousLastPeriod);
        mGrowthCalculatorOnDurationBasedSlidingWindow.recordTimeLostAndGained(timeLost, timeGained);
        // Reporting runs after recording, so the growth factor and the log text include this
        // observation.
        report(timeGained);
        // restart the timer for the next observation
        mStopwatch.reset();
        // Reset must come first, because Guava's Stopwatch.start throws on a stopwatch that is
        // already running.
        mStopwatch.start();
    }
}
