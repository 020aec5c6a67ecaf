/*
 * Times a span between two states that a Conditional reports each time Profiler.trigger delivers a
 * marker. onMarker asks the Conditional for a result, stamps the start on START, computes the
 * duration and returns true on FINISHED, and clears the start on FAILED. Profiler then reports the
 * metric if it is recording and calls reset, which clears both times and the Conditional. The
 * fields are mutable with no locking of their own; Profiler.trigger calls onMarker and reset under
 * the Profiler class lock.
 */
package com.amazon.avod.perf;

import android.os.SystemClock;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public class StateMachineMetric implements MarkerMetric, TimerMetric {
    public static final long UNINITIALIZED_TIME = -1;

    private static final String METRIC_TYPE = "Metric";

    private long mStartTimeMillis;
    private long mDurationMillis;
    private final String mMetricName;
    private final Conditional mConditional;
    
    public StateMachineMetric(@Nonnull final String name, @Nonnull final Conditional conditional) {
        mStartTimeMillis = UNINITIALIZED_TIME;
        mDurationMillis = UNINITIALIZED_TIME;
        
        Preconditions.checkNotNull(name, "name");
        // Checked with checkState, so a bad name throws IllegalStateException; for example "Play
        // Start" or "a,b" is rejected.
        Preconditions.checkState(!name.contains(",") && !name.contains(" "), "metric names can not contain commas or spaces");
        mMetricName = name;

        mConditional = Preconditions.checkNotNull(conditional, "conditional");
    }
    
    @Override
    public final long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public final String getName() {
        return mMetricName;
    }

    @Override
    public final long getStartTimeMillis() {
        return mStartTimeMillis;
    }
    
    @Override
	public ImmutableList<String> getTypeList() {
    	ImmutableList<String> type = new ImmutableList.Builder<String>().add(METRIC_TYPE).build();
		return type;
	}

    @Override
    public boolean onMarker() {
        boolean shouldReport = false;

        final Conditional.Result result = mConditional.evaluate();
        switch (result) {
            case START:
                mStartTimeMillis = SystemClock.elapsedRealtime();
                break;
            case FINISHED:
                // Measured against the elapsedRealtime stamped at START; for example START at
                // 12000 and FINISHED at 12750 give 750.
                mDurationMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
                shouldReport = true;
                break;
            case FAILED:
                mStartTimeMillis = UNINITIALIZED_TIME;
                break;
            default:
                break;
        }

        return shouldReport;
    }

    @Override
    public void reset() {
        mStartTimeMillis = UNINITIALIZED_TIME;
        mDurationMillis = UNINITIALIZED_TIME;
        mConditional.reset();
    }
    
    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, METRIC_TYPE, mDurationMillis);
    }
}
