/*
 * Counter metric that extends SimpleCounterMetric with a required source component and priority.
 * Every public constructor funnels into the private one, which null-checks each argument before
 * passing name, type list and count to the superclass. The two public constructors without a count
 * start it at 1, and the three-argument one also defaults to NORMAL priority. The copy constructor
 * carries over name, type list, source and priority from another instance but takes its count from
 * the caller.
 */
package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.perf.MetricPriority;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * A {@link SimpleCounterMetric} that also carries its source component and priority.
 */
public class ValidatedCounterMetric extends SimpleCounterMetric {
    private final MetricComponent mSource;
    private final MetricPriority mPriority;

    private ValidatedCounterMetric(@Nonnull final String name,
                           @Nonnull final ImmutableList<String> typeList,
                           final long counter,
                           @Nonnull final MetricComponent source,
                           @Nonnull final MetricPriority priority) {
        // checkNotNull returns its argument, so these checks run inline before the superclass
        // constructor call, which Java requires to be the first statement.
        super(Preconditions.checkNotNull(name, "name"), Preconditions.checkNotNull(typeList, "values"), counter);
        mSource = Preconditions.checkNotNull(source, "source");
        mPriority = Preconditions.checkNotNull(priority, "priority");
    }

    public ValidatedCounterMetric(@Nonnull final String name,
                          @Nonnull final ImmutableList<String> typeList,
                          @Nonnull final MetricComponent source) {
        this(name, typeList, 1L, source, MetricPriority.NORMAL);
    }

    public ValidatedCounterMetric(@Nonnull final String name,
                           @Nonnull final ImmutableList<String> typeList,
                           @Nonnull final MetricComponent source,
                           @Nonnull final MetricPriority priority) {
        this(name, typeList, 1L, source, priority);
    }

    /** Copies a metric with the given counter value. */
    public ValidatedCounterMetric(@Nonnull final ValidatedCounterMetric metric,
                                  final long additionalCounts) {
        // The original's count is never read, so passing 5 gives the new metric a counter of
        // exactly 5.
        this(metric.getName(), metric.getTypeList(), additionalCounts, metric.getSource(), metric.getPriority());
    }

    @Override
    @Nonnull
    public MetricPriority getPriority() {
        // Returns the priority fixed at construction, NORMAL unless one was given.
        return mPriority;
    }

    @Nonnull
    public MetricComponent getSource() {
        return mSource;
    }
}
