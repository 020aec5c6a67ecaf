package com.amazon.avod.qos.internal;

import com.amazon.avod.media.TimeSpan;

/**
 * Class for tracking the start time of a particular event and elapsed duration until another TimeSpan.
 */
public class DurationTimer {

    private TimeSpan mStartTime;

    /**
     * Sets the start time to the given value.
     */
    public void setStartTime(final TimeSpan startTime) {
        // Passing null has the same effect as reset(): isStarted() becomes false and elapsed
        // queries return ZERO.
        mStartTime = startTime;
    }

    /**
     * @return elapsed TimeSpan since start time. Returns TimeSpan#ZERO if the mStartTime has not been set
     * or the given timestamp is null
     */
    public TimeSpan elapsedUntil(final TimeSpan timeStamp) {
        return getDuration(mStartTime, timeStamp);
    }

    /**
     * @return elapsed duration of milliseconds since start time. Returns 0 if the mStartTime has not been set
     * or the given timestamp is null
     */
    public long elapsedMillisUntil(final TimeSpan timeStamp) {
        return elapsedUntil(timeStamp).getTotalMilliseconds();
    }

    public void reset() {
        // Until the next setStartTime, isStarted() is false and both elapsed methods return zero.
        mStartTime = null;
    }

    /**
     * @return true if the mStartTime has been set. False is the mStartTime has not been set. (ie. null)
     */
    public boolean isStarted() {
        return mStartTime != null;
    }

    private TimeSpan getDuration(final TimeSpan startTime, final TimeSpan endTime) {
        // A missing start or end yields ZERO rather than throwing, so an unstarted timer or a null
        // timestamp reads as no elapsed time.
        return (startTime != null && endTime != null) ? TimeSpan.difference(startTime, endTime) : TimeSpan.ZERO;
    }
}
