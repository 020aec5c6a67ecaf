package com.amazon.avod.perf.internal;

import android.os.SystemClock;

import com.amazon.avod.perf.TraceKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Trace instance records a named period of time between a begin and an end.
 */
public final class Trace {
    /**
     * All times are SystemClock.elapsedRealtime() milliseconds.
     */
    private final TraceKey mKey;
    /**
     * Zero until begin() runs. If begin() never runs, any positive estimated start replaces it at
     * end.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    private String mOverriddenName = null;
    private boolean mHasExactStartTime = false;
    private boolean mHasExactEndTime = false;

    public Trace(@Nonnull final TraceKey key) {
        mKey = key;
    }

    public void begin() {
        mHasExactStartTime = true;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public void end(final @Nullable String overriddenName, final long estimatedStartTime) {
        mOverriddenName = overriddenName;
        mEndTime = SystemClock.elapsedRealtime();
        mHasExactEndTime = true;
        // The later of the two start times wins. Example: begun at 1000 with an estimate of 1200,
        // the start becomes 1200 and is marked inexact. With an estimate of 800, 1000 is kept as
        // exact.
        mHasExactStartTime = mStartTime >= estimatedStartTime;
        mStartTime = mHasExactStartTime ? mStartTime : estimatedStartTime;
    }

    public void endPrematurely(final @Nullable String overriddenName, final long estimatedStartTime) {
        end(overriddenName, estimatedStartTime);
        // Same bookkeeping as end(), but the stop time is flagged as not the real end.
        mHasExactEndTime = false;
    }

    /**
     * endTime must come from the elapsedRealtime() clock, or the duration is meaningless.
     */
    public void endRetroactively(final @Nullable String overriddenName, final long estimatedStartTime, final long endTime) {
        mOverriddenName = overriddenName;
        mEndTime = endTime;
        mHasExactEndTime = true;
        mHasExactStartTime = mStartTime >= estimatedStartTime;
        mStartTime = mHasExactStartTime ? mStartTime : estimatedStartTime;
    }

    /**
     * @return The duration in milliseconds between when the trace began and ended.
     */
    public long getDuration() {
        // Not clamped: an endRetroactively time earlier than the start gives a negative value.
        return mEndTime - mStartTime;
    }

    /**
     * @return the key used to identify the type of trace.
     */
    @Nonnull
    public TraceKey getKey() {
        return mKey;
    }

    /**
     * @return the technical name identifying an aggregated trace event.
     */
    @Nonnull
    public String getName() {
        return (mOverriddenName != null) ? mOverriddenName : mKey.getName();
    }

    /**
     * @return the start time relative to SystemClock, or the estimated start time if the exact one was not known.
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * @return true if the end time is known exactly, and false if it had to be estimated.
     */
    public boolean hasExactEndTime() {
        return mHasExactEndTime;
    }

    /**
     * @return true if the start time is known exactly, and false if it had to be estimated.
     */
    public boolean hasExactStartTime() {
        return mHasExactStartTime;
    }

    @Override
    public String toString() {
        return String.format("Trace[key=%s, duration=%s]", mKey.toString(), (mEndTime - mStartTime));
    }

}
