package com.amazon.avod.playback.metrics.pmet;

import com.amazon.avod.playback.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * A counter metric whose name and values are filled in from parameters; usually implemented by an enum, one
 * constant a metric.
 */
public interface EnumeratedCounterMetricTemplate {
    /**
     * @param nameParameters parameters of the metric's name
     * @param valueParameters one list of parameters for each value of the metric
     * @return the counter, checked against this template
     */
    @Nonnull
    ValidatedCounterMetric format(@Nonnull ImmutableList<MetricParameter> nameParameters,
                                  @Nonnull ImmutableList<ImmutableList<MetricParameter>> valueParameters);
}
