/*
 * Carries a finished timing as a TimerMetric that Profiler.reportTimerMetric hands to each
 * listener: a name, a type list, a start time and a duration in milliseconds. The three-argument
 * constructor fills in the type list ["Metric"].
 */
package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class SimpleTimerMetric implements TimerMetric {
    
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Metric");
    
    private final String mMetricName;
    private final ImmutableList<String> mTypeList;
    private final long mStartTimeMillis;
    private final long mDurationMillis;
    
    /**
     * @param name 
     * @param durationMillis finite duration in millis >= 0
     */
    public SimpleTimerMetric(@Nonnull final String name, final long startTimeMillis, @Nonnegative final long durationMillis) {
        this(name, DEFAULT_TYPE_LIST, startTimeMillis, durationMillis);
    }

    
    public SimpleTimerMetric(@Nonnull final String name, @Nonnull final ImmutableList<String> typeList, final long startTimeMillis, @Nonnegative final long durationMillis) {
        super();
        // No null or range checks are made here: the name, type list, start time and duration are
        // stored exactly as passed.
        mMetricName = name;
        mTypeList = typeList;
        mStartTimeMillis = startTimeMillis;
        mDurationMillis = durationMillis;
    }
    
    /**
     * The final getters keep subclasses from changing the reported name, start or duration, while
     * getTypeList can still be overridden.
     */
    @Nonnegative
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
		return this.mTypeList;
	}
    
    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }
}
