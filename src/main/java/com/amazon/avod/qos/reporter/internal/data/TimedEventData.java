package com.amazon.avod.qos.reporter.internal.data;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.internal.DurationTimer;

/**
 * Accumulates the lengths of repeated start/end intervals. At most one interval runs at a time.
 */
public class TimedEventData {
    protected final DurationTimer mEventTimer;
    protected TimeSpan mCumulativeDuration;

    public TimedEventData() {
        this(new DurationTimer());
    }

    TimedEventData(final DurationTimer durationTimer) {
        mCumulativeDuration = TimeSpan.ZERO;
        mEventTimer = durationTimer;
    }

    /**
     * Returns the duration for the current event up to the end time passed in.
     * Stops the timer and accumulates the duration for the current event.
     */
    public TimeSpan eventEnd(final TimeSpan endTime) {
        // Returns null when no event is running, and the total is left unchanged.
        TimeSpan durationOfLastEvent = null;
        if (mEventTimer.isStarted()) {
            durationOfLastEvent = mEventTimer.elapsedUntil(endTime);
            // For example, start at 1000 ms and end at 1500 ms adds 500 ms.
            mCumulativeDuration = TimeSpan.add(mCumulativeDuration, durationOfLastEvent);
            mEventTimer.reset();
        }
        return durationOfLastEvent;
    }

    public boolean eventStart(final TimeSpan startTime) {
        // A start while already running is ignored and returns false, keeping the first start
        // time.
        if (!mEventTimer.isStarted()) {
            mEventTimer.setStartTime(startTime);
            return true;
        }
        return false;
    }

    /**
     * Returns the cumulative event time up to the given time, including any running event.
     */
    public long getCumulativeTime(final TimeSpan currentTime) {
        // Does not stop the timer. For example, 2000 ms accumulated plus a run from 5000 ms to a
        // current time of 5300 ms gives 2300 ms.
        long totalEventTimeMs = mCumulativeDuration.getTotalMilliseconds();
        if (mEventTimer.isStarted()) {
            totalEventTimeMs += mEventTimer.elapsedMillisUntil(currentTime);
        }
        return totalEventTimeMs;
    }

    public boolean isStarted() {
        return mEventTimer.isStarted();
    }

    public void reset() {
        mEventTimer.reset();
        mCumulativeDuration = TimeSpan.ZERO;
    }
}
