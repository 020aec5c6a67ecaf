package com.amazon.avod.playback.perf.internal;

import android.os.SystemClock;

import com.amazon.avod.playback.perf.TraceKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class which tracks how long a particular action took.
 *
 */
public final class Trace {
    /** Key associated to this trace. */
    @Nonnull
    private final TraceKey mKey;

    /** Time of the {@link #begin()} or {@link #end(String, long)} action. */
    private long mStartTime = 0;

    /** Time of the {@link #end(String, long)} action. */
    private long mEndTime = 0;

    /** A custom name for the trace that can change at any time before the end is reached. */
    @Nullable
    private String mOverriddenName = null;

    /** Whether or not the {@link #mStartTime} time is accurate or just an estimate. */
    private boolean mHasExactStartTime = false;

    /** Whether or not the {@link #mEndTime} time is accurate or just an estimate. */
    private boolean mHasExactEndTime = false;

    /**
     * Constructs a trace with the given valid key.
     *
     * @param key to associate to this trace.
     */
    public Trace(@Nonnull final TraceKey key) {
        mKey = key;
    }

    /** Sets the begin time of this trace to the current system time. */
    public void begin() {
        mHasExactStartTime = true;
        mStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * Sets the end time of this trace to {@link SystemClock#elapsedRealtime()} and the overridden
     * name if present.
     * @param overriddenName if not null, a custom name to be used instead of the name set when
     *                       the trace was created.
     * @param firstPlaybackEventTime start time of the playback session
     */
    public void end(@Nullable final String overriddenName, final long firstPlaybackEventTime) {
        // Passing null clears any earlier override, so getName falls back to the key name.
        mOverriddenName = overriddenName;
        mEndTime = SystemClock.elapsedRealtime();
        mHasExactEndTime = true;
        // A begin before the playback start, or no begin at all (start 0), is clamped. Example:
        // first event 4000. A begin at 5000 stays exact at 5000, while a start of 0 becomes 4000
        // and is marked estimated.
        mHasExactStartTime = mStartTime >= firstPlaybackEventTime;
        mStartTime = mHasExactStartTime ? mStartTime : firstPlaybackEventTime;
    }

    /**
     * Ends a trace that is known to start before the given time. This method should only be
     * used if a trace is supposed to end if some other event occurs before the trace.
     *
     * @param overriddenName Custom name to use instead of the key's name
     * @param firstPlaybackEventTime starting time for trace
     */
    public void endPrematurely(
            @Nullable final String overriddenName,
            final long firstPlaybackEventTime) {
        end(overriddenName, firstPlaybackEventTime);
        // The end time is when the interrupting event ended the trace, not the trace's own end, so
        // it is marked estimated.
        mHasExactEndTime = false;
    }

    /**
     * Gets the duration of the trace.
     * @return difference in time between when the trace started and ended
     */
    public long getDuration() {
        // Before end, mEndTime is 0, so this yields minus the start time.
        return mEndTime - mStartTime;
    }

    /**
     * Getter for {@link #mKey}.
     * @return non-null key
     */
    @Nonnull
    public TraceKey getKey() {
        return mKey;
    }

    /**
     * Getter for the trace name.
     * @return the {@link #mOverriddenName} if not null, otherwise the key's name
     */
    @Nonnull
    public String getName() {
        return mOverriddenName != null ? mOverriddenName : mKey.getName();
    }

    /**
     * Getter for the trace start time.
     *
     * @return time in milliseconds since boot when the trace started
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Checks if this trace was explicitly ended.
     *
     * @return true if the trace was explicitly ended
     */
    public boolean hasExactEndTime() {
        return mHasExactEndTime;
    }

    /**
     * Whether or not the start time of this trace is directly measured or is only an estimate.
     *
     * @return true if the start time correctly represents the time of the {@link #begin()} or
     * {@link #end(String, long)} action
     */
    public boolean hasExactStartTime() {
        return mHasExactStartTime;
    }

    @Override
    public String toString() {
        // Uses the same difference as getDuration.
        return String.format("Trace[key=%s, duration=%s]", mKey.toString(), mEndTime - mStartTime);
    }
}
