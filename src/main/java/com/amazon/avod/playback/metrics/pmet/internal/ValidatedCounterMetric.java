package com.amazon.avod.playback.metrics.pmet.internal;

import com.amazon.avod.playback.metrics.pmet.MetricComponent;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * A {@link SimpleCounterMetric} that also records the {@link MetricComponent} it was created from.
 */
public class ValidatedCounterMetric extends SimpleCounterMetric {
    
    /**
     * Never null; the only constructor that sets it checks it.
     */
    private final MetricComponent mSource;
    
    /**
     * Clones the other counter metric, copies its name, all values and source, and sets the
     * increment value.
     */
    public ValidatedCounterMetric(
                                  @Nonnull final ValidatedCounterMetric other,
                                  final long incrementValue) {
        // The other metric's increment is not carried over; only incrementValue is used.
        this(other.getName(), other.getTypeList(), incrementValue, other.getSource());
    }
    
    private ValidatedCounterMetric(
                                   @Nonnull final String name,
                                   @Nonnull final ImmutableList<String> values,
                                   final long incrementValue,
                                   @Nonnull final MetricComponent source) {
        // The null checks run inside the super call, so nulls are rejected before the superclass
        // gets them.
        super(Preconditions.checkNotNull(name, "name"),
              Preconditions.checkNotNull(values, "values"),
              incrementValue);
        this.mSource = Preconditions.checkNotNull(source, "source");
    }
    
    public ValidatedCounterMetric(
                                  @Nonnull final String name,
                                  @Nonnull final ImmutableList<String> values,
                                  @Nonnull final MetricComponent source) {
        // Increment of 1, the same default as EnumeratedCounterMetricBuilder.
        this(name, values, 1L, source);
    }

    /**
     * @return
     *        the component which reported this metric.
     */
    @Nonnull
    public MetricComponent getSource() {
        return mSource;
    }
}
