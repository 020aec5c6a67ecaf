package com.amazon.avod.content.performance;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackPerformanceConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.capability.RuntimeDeviceCapabilityBasedBitrateResolver;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A {@link PerformanceMonitor} that caps the sustainable quality level based upon the device capability and
 * degrades it further when severe {@link PlaybackPerformanceReport}s are received.
 * <p>
 * On low-end devices a performance penalty is applied from the start. Mitigations are applied only when reported
 * performance is CRITICAL or MAJOR, and the buffer beyond the trim time is restricted to the degraded quality.
 * <p>
 * After a sustained period without new degraded reports, the performance level is upshifted again. A newer degraded
 * report resets the upshift timer.
 */
@ThreadSafe
public class SmoothStreamingPerformanceMonitor implements PerformanceMonitor {
    // Upper bound on the performance level beyond which no further degradation is applied
    private static final int MAX_DEGRADATION_LEVEL = 20;

    private final SmoothStreamingDeviceCapabilityConfig mDeviceCapsConfig;
    private final DeviceCapability mDeviceCapability;

    private final TimeSpan mBufferToKeepOnTrimTime;
    private final TimeSpan mTimeToSustainPerformanceBeforeUpshift;
    private final int mLowEndPerfPenalty;
    private final int mCriticalDownshiftCount;
    private final int mMajorDownshiftCount;
    private final int mUpshiftCount;

    /**
     * Guards every mutable field below. Public entry points take it, and the package-private
     * overloads expect the caller to hold it already.
     */
    private final Object mPerformanceReportLock = new Object();
    // Monitor all guarded by this
    private PlaybackPerformanceReport mMostRecentReport;
    private PlaybackPerformanceReport mProcessingReport;
    private boolean mIsMonitoring = false;
    private ScheduledExecutorService mExecutor;
    private StreamIndex mStreamIndex;
    private ContentAccessor mContentAccessor;
    private ContentSessionState mSessionState;
    private int mStaticBitrateCap;
    private int mPerformanceLevel;
    private ScheduledFuture<?> mUpshiftFuture;

    public SmoothStreamingPerformanceMonitor(
            @Nonnull final SmoothStreamingPlaybackPerformanceConfig config,
            @Nonnull final SmoothStreamingDeviceCapabilityConfig deviceCapsConfig,
            @Nonnull final DeviceCapability deviceCapability) {
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(deviceCapability);
        Preconditions.checkNotNull(deviceCapsConfig);

        mDeviceCapsConfig = deviceCapsConfig;
        mDeviceCapability = deviceCapability;

        mBufferToKeepOnTrimTime = config.getTrimBufferOnPerf();
        mTimeToSustainPerformanceBeforeUpshift = config.getSustainablePerfUpshift();
        mLowEndPerfPenalty = config.getLowEndPerfPenalty();
        mCriticalDownshiftCount = config.getCriticalPerfDownshiftCount();
        mMajorDownshiftCount = config.getMajorPerfDownshiftCount();
        mUpshiftCount = config.getPerfUpshiftCount();
    }

    /**
     * Gets the highest bitrate we can possibly degrade to based upon the current {@link #mPerformanceLevel}.
     *
     * @return resultQualityLevel the quality we can possibly degrade to
     */
    @Nullable
    private QualityLevel getQualityLevelForDegradation() {
        // Local copy, counted down once per quality step
        int performanceLevel = mPerformanceLevel;

        // Starting point: the quality level closest to the static bitrate cap. With a performance level of zero
        // this is the result.
        final QualityLevel defaultQualityLevel = mStreamIndex.getClosestQualityLevel(mSessionState.getConsumptionHead
                (mStreamIndex.getIndex()), mStaticBitrateCap);
        // With a null starting level the loop never runs and null is returned.
        QualityLevel resultQualityLevel = defaultQualityLevel;
        // Remembers the last non-null level so that stepping past the lowest one returns the
        // lowest. Example: levels 3000/1500/800 kbps, cap 3000, performance level 5 gives 3000,
        // 1500, 800, null, and 800 is returned.
        QualityLevel lastQualityLevel = defaultQualityLevel;

        while (performanceLevel > 0 && resultQualityLevel != null) {
            final int baseBitrate = resultQualityLevel.getBitrate();
            lastQualityLevel = resultQualityLevel;
            // Step down to the next quality level strictly below the current one
            resultQualityLevel = mStreamIndex.getQualityLevelLessThanEqual(mSessionState.getConsumptionHead(mStreamIndex
                    .getIndex()), baseBitrate - 1);
            // A performance level of N means up to N quality steps below the cap. Zero or negative
            // leaves the cap's level.
            --performanceLevel;
        }

        // If we stepped below the lowest quality level, keep the last one found
        return resultQualityLevel != null ? resultQualityLevel : lastQualityLevel;
    }

    /**
     * Helper method to check the severity level of the PlaybackPerformanceReport to determine if we've degraded performance.
     *
     * @param lastReport The {@link PlaybackPerformanceReport} to check.
     * @return isDegraded whether the report is CRITICAL or MAJOR.
     */
    private boolean isDegradedPerformanceReport(@Nullable final PlaybackPerformanceReport lastReport) {
        return lastReport != null &&
                (lastReport.getSeverity() == PlaybackPerformanceReport.PlaybackPerformanceSeverity.CRITICAL || lastReport.getSeverity() == PlaybackPerformanceReport.PlaybackPerformanceSeverity.MAJOR);
    }

    /**
     * Determines whether a report is new by comparing time stamps.
     *
     * @param newReport     {@link PlaybackPerformanceReport} which is represented as being more recent than mMostRecentReport.
     * @param currentReport Most recent {@link PlaybackPerformanceReport} we have stored locally.
     * @return Whether or not the new report is more recent than our current report tracker.
     */
    private boolean isNewReportMoreRecent(@Nullable final PlaybackPerformanceReport newReport,
                                          @Nullable final PlaybackPerformanceReport currentReport) {
        // The comparison is strict, so a report with the same time stamp as the stored one is not
        // newer and does not restart the upshift timer.
        return newReport != null && (currentReport == null || newReport.getTimeStamp().greaterThan(currentReport.getTimeStamp()));
    }

    /**
     * Helper predicate that determines if a report, extended by the given buffer time, lies before {@code now}.
     *
     * @param lastReport       {@link PlaybackPerformanceReport} to check.
     * @param now              Current {@link TimeSpan}.
     * @param bufferToSubtract {@link TimeSpan} added to the report's time stamp before comparing with {@code now}.
     * @return isStale Whether the report is missing or stale w.r.t. {@code now}
     */
    private boolean isReportStale(@Nullable final PlaybackPerformanceReport lastReport, @Nonnull final TimeSpan now,
                                  @Nonnull final TimeSpan bufferToSubtract) {
        // Stale once time stamp plus buffer is strictly before now. Example: report at 10s with a
        // 5s buffer is still fresh at exactly 15s and stale at 16s.
        return lastReport == null || TimeSpan.add(lastReport.getTimeStamp(), bufferToSubtract).lessThan(now);
    }

    /**
     * Helper predicate that determines if a {@link PlaybackPerformanceReport} is missing or reports no problem.
     *
     * @param lastReport {@link PlaybackPerformanceReport} to check.
     * @return Whether the report is null or has a severity of NONE.
     */
    private boolean isSustainablePerformanceReport(@Nullable final PlaybackPerformanceReport lastReport) {
        // A null report counts as sustainable, so it is never stored as the most recent report.
        return lastReport == null || lastReport.getSeverity() == PlaybackPerformanceReport.PlaybackPerformanceSeverity.NONE;
    }

    /**
     * Schedules an upshift after the sustained performance period.
     */
    private void scheduleUpshift() {
        // Cancel any in-flight upshift
        if (mUpshiftFuture != null) {
            // Only one upshift is pending at a time. Rescheduling pushes the next upshift a full
            // sustain period out.
            mUpshiftFuture.cancel(true);
            mUpshiftFuture = null;
        }

        // The executor comes from begin(), so this must not run before begin() has stored it.
        mUpshiftFuture = mExecutor.schedule(new Runnable() {
                                                @Override
                                                public void run() {
                                                    upshift();
                                                }
                                            }
                , mTimeToSustainPerformanceBeforeUpshift.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
    }

    /**
     * Upshifts the current performance level, or clears the most recent report if the level is already zero.
     */
    private void upshift() {
        // Protect any write operations through parent synchronization block
        synchronized (mPerformanceReportLock) {
            if (mPerformanceLevel == 0) {
                // Clearing the report ends the upshift chain, because no reschedule happens. It
                // also makes any later degraded report count as newer.
                mMostRecentReport = null;
            } else {
                // Example: level 6 with an upshift count of 2 takes three upshifts, one sustain
                // period apart, to reach 0. The fourth clears the report.
                mPerformanceLevel = Math.max(0, mPerformanceLevel - mUpshiftCount);
                DLog.logf("Upgrading performance level to %s due to sustained playback performance.", mPerformanceLevel);
                mSessionState.setSustainableQualityLevel(getQualityLevelForDegradation());
                scheduleUpshift();
            }
        }
    }

    /**
     * Creates a single-thread executor per monitoring session, so upshift tasks run one at a time.
     * end() shuts it down.
     */
    @Override
    public void begin(@Nonnull final ContentAccessor contentAccessor, @Nonnull final ContentSessionState sessionState,
                      @Nonnull final StreamIndex streamIndex) {
        // Guard monitor state
        synchronized (mPerformanceReportLock) {
            // Handle an early-start invocation properly by doing nothing
            if (mIsMonitoring) {
                // Repeated begin() calls keep the first session's state until end() is called.
                return;
            }

            Preconditions.checkNotNull(contentAccessor);
            Preconditions.checkNotNull(streamIndex);
            Preconditions.checkNotNull(sessionState);

            final int bitrateCap;
            final boolean isLowEnd;

            final RuntimeDeviceCapabilityBasedBitrateResolver runtimeCapsResolver =
                    new RuntimeDeviceCapabilityBasedBitrateResolver(mDeviceCapsConfig);

            try {
                // Calculate the bitrate cap based upon our controlled configuration
                bitrateCap = runtimeCapsResolver.getHighestSustainableBitrate(mDeviceCapability);

                // Check to see if this is a low end device, we will need this later
                isLowEnd = runtimeCapsResolver.isLowEndDevice(mDeviceCapability);
            } catch (final ContentException e) {
                // Without a bitrate cap, set it to the maximum possible and continue un-penalized
                DLog.errorf("Failed to calculate the bitrate cap. No cap will be applied.");
                // If the cap cannot be computed, monitoring still starts with Integer.MAX_VALUE as
                // the cap and no low-end penalty.
                begin(ScheduledExecutorBuilder.newBuilderFor(this).withFixedThreadPoolSize(1).build(), Integer.MAX_VALUE,
                        false, contentAccessor, sessionState, streamIndex);
                return;
            }

            // Set up the bitrate cap and start monitoring
            begin(ScheduledExecutorBuilder.newBuilderFor(this).withFixedThreadPoolSize(1).build(), bitrateCap,
                    isLowEnd, contentAccessor, sessionState, streamIndex);
        }
    }

    /**
     * Takes no lock itself. The public begin() calls it while holding mPerformanceReportLock.
     */
    @VisibleForTesting
    void begin(@Nonnull final ScheduledExecutorService executor,
               final int bitrateCap,
               final boolean isLowEnd,
               @Nonnull final ContentAccessor contentAccessor,
               @Nonnull final ContentSessionState sessionState,
               @Nonnull final StreamIndex streamIndex) {
        Preconditions.checkNotNull(executor);
        // The cap must be positive. The fallback path passes Integer.MAX_VALUE to satisfy this.
        Preconditions.checkArgument(bitrateCap > 0);

        mStreamIndex = streamIndex;
        mContentAccessor = contentAccessor;
        mSessionState = sessionState;
        mStaticBitrateCap = bitrateCap;
        mExecutor = executor;

        // On a low end device, start with a performance penalty and schedule upshifting
        if (isLowEnd) {
            mPerformanceLevel = mLowEndPerfPenalty;
            // Runs only after mExecutor and the session fields are assigned, because scheduling
            // and later upshifts read them.
            scheduleUpshift();
        } else {
            mPerformanceLevel = 0;
        }

        // Initialize the sustainable quality level
        final QualityLevel sustainableQualityLevel = getQualityLevelForDegradation();
        mSessionState.setSustainableQualityLevel(sustainableQualityLevel);

        // Set last, so monitoring is only reported once the initial sustainable quality level is
        // in place.
        mIsMonitoring = true;
    }

    @Override
    public void end() {
        synchronized (mPerformanceReportLock) {
            // No-op end call
            if (!mIsMonitoring) {
                return;
            }

            // Cleanup monitoring resources / status
            mExecutor.shutdownNow();
            mExecutor = null;
            mIsMonitoring = false;
        }
    }

    /**
     * Given a performance report, calculates and returns an updated {@link #mPerformanceLevel}.
     * We perform the following degradation tasks on a given output:
     * <ul>
     *  <li>If the report indicates a problem and is newer than the stored one, it is stored and the upshift timer is reset.</li>
     *  <li>If no report is being processed within the trim window and the most recent report is critical / major and fresh,
     *  we further degrade the performance level and restrict the quality accordingly.</li>
     * </ul><p>
     *
     * @param now           Current time.
     * @param currentReport The incoming {@link PlaybackPerformanceReport}.
     * @return performanceLevel the current {@link #mPerformanceLevel} after performance degradation.
     */
    @VisibleForTesting
    int evaluatePerformanceDegradation(@Nonnull final TimeSpan now, @Nullable final PlaybackPerformanceReport currentReport) {
        // Store any newer report that indicates a performance problem and restart the upshift timer.
        if (!isSustainablePerformanceReport(currentReport)) {
            // Only problem reports are stored. Each newer one restarts the sustain period before
            // an upshift.
            if (isNewReportMoreRecent(currentReport, mMostRecentReport)) {
                // As this report is newer, we update our mode to represent its contents.
                mMostRecentReport = currentReport;
                scheduleUpshift();
            }
        }
        // If the report being processed has become stale, we may penalize for the most recent performance report.
        if (isReportStale(mProcessingReport, now, mBufferToKeepOnTrimTime)) {
            // While the processing report is within the trim window, no further degradation
            // happens. Example: with a 10s buffer and a report processed at t=0, reports at t=3
            // and t=7 are stored but cause no downshift until after t=10.
            mProcessingReport = null;
            // If our most recent report is degraded performance and it is fresh, update performance level and activate the report
            if (isDegradedPerformanceReport(mMostRecentReport) && !isReportStale(mMostRecentReport, now, mBufferToKeepOnTrimTime)) {
                mProcessingReport = mMostRecentReport;
                // Only degrade if we are below the maximum degradation level
                if (mPerformanceLevel < MAX_DEGRADATION_LEVEL) {
                    // Modify the performance level based upon the report.
                    int penaltyAmount = mPerformanceLevel +
                            ((mProcessingReport.getSeverity() == PlaybackPerformanceReport.PlaybackPerformanceSeverity.CRITICAL) ? mCriticalDownshiftCount : mMajorDownshiftCount);
                    mPerformanceLevel = penaltyAmount;

                    DLog.logf("Degrading performance level to %d due to %s performance report", mPerformanceLevel, mProcessingReport.getSeverity());

                    // Based on the degraded performance level, find the new quality level.
                    final QualityLevel qualityLevel = getQualityLevelForDegradation();

                    // Set the sustainable quality level and restrict content beyond the trim time to it.
                    mSessionState.setSustainableQualityLevel(qualityLevel);

                    long consumptionHeadNanos = mSessionState.getPlayPositionInNanos();
                    // Content up to play position plus the trim buffer is kept. Only content after
                    // that point is restricted.
                    long trimTimeNanos = consumptionHeadNanos + mBufferToKeepOnTrimTime.getTotalNanoSeconds();
                    // Restrict the selectable audio/video tracks to the quality level
                    mContentAccessor.restrictToQuality(qualityLevel, trimTimeNanos);
                }
            }
        }
        return mPerformanceLevel;
    }

    /**
     * @return isMonitoring whether or not we are monitoring.
     */
    @VisibleForTesting
    boolean getIsMonitoring() {
        return mIsMonitoring;
    }

    /**
     * @return performanceLevel the performance level of this instance.
     */
    @VisibleForTesting
    int getPerformanceLevel() {
        return mPerformanceLevel;
    }

    @Nullable
    @Override
    public QualityLevel getSustainableQualityLevel() {
        synchronized (mPerformanceReportLock) {
            // Throws IllegalArgumentException when called before begin() or after end().
            Preconditions.checkArgument(mIsMonitoring, "begin method should be called first.");
            return mSessionState.getSustainableQualityLevel();
        }
    }

    /**
     * Neither takes the lock nor checks monitoring. The public overload does both before
     * delegating.
     */
    @VisibleForTesting
    void setPlaybackPerformanceReport(@Nullable final PlaybackPerformanceReport currentReport, @Nonnull final TimeSpan now) {
        // Evaluate the performance degradations if necessary
        evaluatePerformanceDegradation(now, currentReport);
    }

    @Override
    public void setPlaybackPerformanceReport(@Nullable final PlaybackPerformanceReport currentReport) {
        // Guard monitor state
        synchronized (mPerformanceReportLock) {
            // Make sure we are monitoring before we try to set the performance metric
            if (!mIsMonitoring) {
                return;
            }

            // Set the report with the default time stamp value of now.
            setPlaybackPerformanceReport(currentReport, TimeSpan.now());
        }
    }
}
