/*
 * Detects rendering that runs slower or faster than real time by comparing how far rendered
 * timestamps advanced with how much wall-clock time passed, one interval at a time. reset sets
 * both baselines and clears the streak. Each later validate call does nothing until a full
 * interval of wall time has passed; it then scores that interval and moves the baselines. Once
 * enough consecutive intervals drift, a LowFpsEvent is posted through the transport and the streak
 * starts over.
 */
package com.amazon.avod.playback.player;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.playback.LowFpsEvent;

import java.util.concurrent.TimeUnit;

/**
 * This checker looks for situations where the rendered time does not match the wall clock
 * time.
 */
public class LowFpsChecker {
    private final long mRendererTimeCheckIntervalInNanoseconds;
    private final long mRealtimeDriftThresholdInNanoseconds;
    private final int mConsecutiveLowFpsIntervalsRequired;
    private final PlaybackEventTransport mEventTransport;

    private long mLastRealtimeRenderedCheckInNanoseconds = 0;
    private long mLastRenderedTimestampInNanoseconds = 0;
    private int mConsecutiveLowFpsIntervals = 0;

    public LowFpsChecker(final PlaybackConfig playbackConfig, final PlaybackEventTransport eventTransport) {
        mRendererTimeCheckIntervalInNanoseconds = playbackConfig.getRenderedTimeCheckIntervalMillis().getTotalNanoSeconds();
        mRealtimeDriftThresholdInNanoseconds = playbackConfig.getRealtimeDriftThresholdMillis().getTotalNanoSeconds();
        mConsecutiveLowFpsIntervalsRequired = playbackConfig.getConsecutiveLowFpsIntervalsRequired();
        mEventTransport = eventTransport;
    }

    public void reset(final long currentRenderedTimeInNanoseconds) {
        resetRenderedTimeAndRealTime(currentRenderedTimeInNanoseconds);
        mConsecutiveLowFpsIntervals = 0;
    }

    public void validateRenderedTimesMatchRealTime(final long currentRenderedTimeInNanoseconds) {
        final long renderedTimeDelta = Math.abs(currentRenderedTimeInNanoseconds - mLastRenderedTimestampInNanoseconds);

        // The wall clock is read in milliseconds and scaled to nanoseconds, so this delta has only
        // millisecond resolution. Before any reset the baseline is zero, so the first call sees
        // the whole epoch time here.
        final long realtimeDelta = Math.abs(mLastRealtimeRenderedCheckInNanoseconds - TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()));

        // Only check once a full interval of real time has passed, then compare the drift in either direction.
        if (realtimeDelta > mRendererTimeCheckIntervalInNanoseconds) {
            // With the defaults of 1000 ms and 250 ms, 1100 ms of wall time against 800 ms
            // rendered leaves a 300 ms gap, which counts as drift.
            if (Math.abs(realtimeDelta - renderedTimeDelta) > mRealtimeDriftThresholdInNanoseconds) {
                mConsecutiveLowFpsIntervals++;

                // The comparison is strict, so with the default of 5 the event fires on the sixth
                // drifting interval in a row.
                if (mConsecutiveLowFpsIntervals > mConsecutiveLowFpsIntervalsRequired) {
                    mEventTransport.postEvent(new LowFpsEvent(new TimeSpan(currentRenderedTimeInNanoseconds), new TimeSpan(renderedTimeDelta),
                            new TimeSpan(realtimeDelta), mConsecutiveLowFpsIntervals));
                    mConsecutiveLowFpsIntervals = 0;
                }
            } else {
                mConsecutiveLowFpsIntervals = 0;
            }

            // Runs after every scored interval, drifting or not, so the next interval is measured
            // from here.
            resetRenderedTimeAndRealTime(currentRenderedTimeInNanoseconds);
        }
    }

    private void resetRenderedTimeAndRealTime(final long currentRenderedTimeInNanoseconds) {
        mLastRealtimeRenderedCheckInNanoseconds = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        mLastRenderedTimestampInNanoseconds = currentRenderedTimeInNanoseconds;
    }
}
