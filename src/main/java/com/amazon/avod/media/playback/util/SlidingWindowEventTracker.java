package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Deque;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Tracks the number of events that occurred in a sliding window of {@link TimeSpan}.
 */
@NotThreadSafe
public class SlidingWindowEventTracker {

    /**
     * Kept in insertion order, not sorted by time, so a purge has to check every record instead of
     * stopping at the first one inside the window.
     */
    private final Deque<TimeSpan> mEventTimeStamps;
    private final TimeSpan mWindowLength;
    private final int mWindowThreshold;

    /**
     * Create a SlidingWindowTracker object.
     * @param windowLength The length of the sliding window in time units to check for
     * @param windowThreshold the number of records which are considered to be exceeding this threshold
     */
    public SlidingWindowEventTracker(@Nonnull final TimeSpan windowLength, final int windowThreshold) {
        mEventTimeStamps = Lists.newLinkedList();
        mWindowLength = Preconditions.checkNotNull(windowLength, "windowLength");
        // A threshold of at least 1 is required, so the threshold checks can never be true for an
        // empty window.
        Preconditions.checkArgument(windowThreshold > 0, "Threshold for a sliding window should be greater than zero");
        mWindowThreshold = windowThreshold;
    }

    /**
     * Create a SlidingWindowTracker object.
     * @param slidingWindowConfig object that captures configuration for this object
     */
    public SlidingWindowEventTracker(@Nonnull final SlidingWindowConfig slidingWindowConfig) {
        Preconditions.checkNotNull(slidingWindowConfig, "slidingWindowConfig");

        mEventTimeStamps = Lists.newLinkedList();
        mWindowLength = Preconditions.checkNotNull(slidingWindowConfig.getSlidingWindowLength(), "windowLength");
        int windowThreshold = slidingWindowConfig.getSlidingWindowThreshold();
        // Applies the same rule as the other constructor: the window length must be non-null and
        // the threshold positive.
        Preconditions.checkArgument(windowThreshold > 0, "Threshold for a sliding window should be greater than zero");
        mWindowThreshold = windowThreshold;
    }

    /**
     * Removes all recorded events that occurred outside the tracked window.
     */
    private void purgeRecordsOutsideWindow() {
        final Iterator<TimeSpan> iterator = mEventTimeStamps.iterator();
        while (iterator.hasNext()) {
            TimeSpan record = iterator.next();

            // Age is measured against the current time on each purge. Only records strictly older
            // than the window are removed. With a 10 s window, a record 12 s old is dropped and
            // one exactly 10 s old is kept.
            TimeSpan currentDifference = TimeSpan.difference(TimeSpan.now(), record);
            if (currentDifference.greaterThan(mWindowLength)) {
                iterator.remove();
            }
        }
    }

    /**
     * Fetch the number of recorded events within the sliding window that is being tracked.
     * @return the number of tracked record recorded within the sliding window
     */
    public int getEventCount() {
        // The count depends on when it is queried. A later call can return fewer events even if
        // nothing new was recorded.
        purgeRecordsOutsideWindow();
        return mEventTimeStamps.size();
    }

    /**
     * Checks whether the number of events that has happened within the sliding window is greater than or equal to the threshold.
     * @return true if the number of events is greater than or equal to the threshold else false.
     */
    public boolean isEventCountGreaterThanOrEqualToThreshold() {
        purgeRecordsOutsideWindow();
        // With threshold 3 and three events in the window, this returns true while
        // isEventCountGreaterThanThreshold returns false.
        return mEventTimeStamps.size() >= mWindowThreshold;
    }

    /**
     * Checks whether the number of events that has happened within the sliding window is greater than the threshold.
     * @return true if the number of events is greater than the threshold else false.
     */
    public boolean isEventCountGreaterThanThreshold() {
        purgeRecordsOutsideWindow();
        return mEventTimeStamps.size() > mWindowThreshold;
    }

    /**
     * Clear the sliding window of all recorded events.
     */
    public void purgeAllRecords() {
        // Also removes events still inside the window.
        mEventTimeStamps.clear();
    }

    /**
     * Record an event that occurred at the given timestamp.
     * @param eventTimestamp timestamp of event occur time
     */
    public void recordEvent(@Nonnull final TimeSpan eventTimestamp) {
        Preconditions.checkNotNull(eventTimestamp, "eventTimestamp");
        // Records are not purged here. Old entries are removed only when a count or threshold is
        // queried, so the deque grows until then.
        mEventTimeStamps.add(eventTimestamp);
    }

}
