/*
 * Holds an immutable counter reading that Profiler passes to its listeners: a name, a type list
 * and the amount to add. The shorter constructors chain down to the four-argument one, filling in
 * the type list ["Counter"] and an increment of 1 where the caller gives none.
 */
package com.amazon.avod.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class SimpleCounterMetric implements CounterMetric {
    
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Counter");
    
    private final String mCounterMetricName;
    private final ImmutableList<String> mTypeList;
    private final long mIncrementValue;
    
    /**
     * Same as an increment of 1 with type list ["Counter"]; Profiler.incrementCounter builds its
     * metric through this form.
     */
    public SimpleCounterMetric(@Nonnull final String counterName) {
        this(counterName, DEFAULT_TYPE_LIST);
    }
    
    public SimpleCounterMetric(@Nonnull final String counterName, final long incrementValue) {
        this(counterName, DEFAULT_TYPE_LIST, incrementValue);
    }
    
    public SimpleCounterMetric(@Nonnull final String counterName, @Nonnull final ImmutableList<String> typeList) {
        this(counterName, typeList, 1);
    }
    
    public SimpleCounterMetric(@Nonnull final String counterName, @Nonnull final ImmutableList<String> typeList, final long incrementValue) {
        mCounterMetricName = Preconditions.checkNotNull(counterName, "counterName");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
        // Stored without a range check, so any long, including zero or a negative value, is kept
        // as given.
        mIncrementValue = incrementValue;
    }
    
    @Nonnegative
	@Override
    public long getIncrementValue() {
        return mIncrementValue;
    }

    @Override
    public String getName() {
        return mCounterMetricName;
    }
    
    @Override
	public ImmutableList<String> getTypeList() {
		return this.mTypeList;
	}
    
    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, val=%s]", mCounterMetricName, mTypeList, mIncrementValue);
    }
}
