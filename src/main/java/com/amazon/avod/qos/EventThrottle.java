package com.amazon.avod.qos;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.util.sequence.AbstractIntSequence;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Prevents events from being sent too rapidly.
 */
public class EventThrottle {
    private final AbstractIntSequence mThrottleSequence;
    private final TimeUnit mSequenceTimeUnit;
    private final DurationTimer mTimeSinceLastReport = new DurationTimer();
    /**
     * Null until the first onEvent. shouldSendEvent returns before reading it while the timer is
     * unstarted.
     */
    private TimeSpan mTimeUntilNextReport;
    
    /**
     * Throttle events according to a sequence.
     *
     * @param throttleSequence A sequence describing when to throttle the next event in seconds.
     */
    public EventThrottle(final AbstractIntSequence throttleSequence) {
        this(throttleSequence, TimeUnit.SECONDS);
    }

    /**
     * Throttle events according to a sequence.
     *
     * @param throttleSequence A sequence describing when to throttle the next event.
     * @param timeUnit The time unit of each value in the sequence.
     */
    public EventThrottle(
            @Nonnull final AbstractIntSequence throttleSequence,
            @Nonnull final TimeUnit timeUnit) {
        mThrottleSequence = throttleSequence;
        mSequenceTimeUnit = timeUnit;
    }

    private TimeSpan getTimeUntilNextReport() {
        // Each reported event consumes the next value, so successive gaps follow the sequence. For
        // example, 1, 2, 4 in seconds allows events after 1s, then 2s, then 4s.
        final int reportIntervalNumber = mThrottleSequence.getNextValue();
        // TimeUnit.toNanos saturates at Long.MAX_VALUE instead of overflowing.
        final long reportIntervalNanos = mSequenceTimeUnit.toNanos(reportIntervalNumber);
        return new TimeSpan(reportIntervalNanos);
    }

    /**
     * Call after an event is reported, to know when to allow another one.
     */
    public void onEvent() {
        onEvent(TimeSpan.now());
    }

    @VisibleForTesting
    void onEvent(final TimeSpan now) {
        // The next interval and the new start time are both set at report time. Elapsed time is
        // therefore measured from this event.
        mTimeUntilNextReport = getTimeUntilNextReport();
        mTimeSinceLastReport.setStartTime(now);
    }

    /**
     * Reset the state of this throttle. Allows events to be sent `immediately`.
     */
    public void reset() {
        // Rewinds the sequence, so gaps after a reset start again from its first value.
        mThrottleSequence.reset();
        mTimeSinceLastReport.reset();
    }

    public boolean shouldSendEvent() {
        return shouldSendEvent(TimeSpan.now());
    }
    
    /**
     * @return True if event should be reported.
     */
    @VisibleForTesting
    boolean shouldSendEvent(final TimeSpan now) {
        // No event has been reported yet, so report this one immediately.
        if (!mTimeSinceLastReport.isStarted()) {
            return true;
        }

        // Report when the time elapsed since the most recent event is at least the time we need
        // to allow before reporting another event.
        final TimeSpan lhs = mTimeUntilNextReport;
        final TimeSpan rhs = mTimeSinceLastReport.elapsedUntil(now);

        // Equal counts as elapsed. With a 5s interval, an event 5s after the last one is sent.
        return lhs.compareTo(rhs) <= 0;
    }
}
