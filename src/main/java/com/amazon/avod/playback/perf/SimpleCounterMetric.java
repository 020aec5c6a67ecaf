/*
 * Describes one counter event for reporting: a name, a list of type tags and an amount to add. The
 * shorter constructors chain into the four-argument one, which fills in the single "Counter" type
 * tag and an increment of 1 when those are left out. Instances never change after construction.
 */
package com.amazon.avod.playback.perf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A counter metric with a name, a type list and an increment value.
 */
public class SimpleCounterMetric implements CounterMetric {

    /**
     * A shared immutable default, so every instance built without a type list holds this same
     * list.
     */
    public static final ImmutableList<String> DEFAULT_TYPE_LIST = ImmutableList.of("Counter");

    private final String mCounterMetricName;

    private final ImmutableList<String> mTypeList;

    private final long mIncrementValue;

    public SimpleCounterMetric(@Nonnull final String counterName) {
        this(counterName, DEFAULT_TYPE_LIST);
    }

    public SimpleCounterMetric(@Nonnull final String counterName, final long incrementValue) {
        this(counterName, DEFAULT_TYPE_LIST, incrementValue);
    }

    public SimpleCounterMetric(@Nonnull final String counterName,
                               @Nonnull final ImmutableList<String> typeList) {
        // For example, new SimpleCounterMetric("x") passes through here and ends with the default
        // type list and an increment of 1.
        this(counterName, typeList, 1);
    }

    public SimpleCounterMetric(@Nonnull final String counterName,
                               @Nonnull final ImmutableList<String> typeList,
                               final long incrementValue) {
        // Name and type list fail fast with a NullPointerException naming the argument; the
        // increment is stored exactly as given.
        mCounterMetricName = Preconditions.checkNotNull(counterName, "counterName");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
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
        return mTypeList;
    }

    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, val=%s]",
                mCounterMetricName, mTypeList, mIncrementValue);
    }
}
