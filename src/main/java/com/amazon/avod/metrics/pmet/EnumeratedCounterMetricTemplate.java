package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.collect.ImmutableList;

/**
 * A counter metric defined ahead (usually as an enum constant) whose name and value are completed
 * with {@link MetricParameter}s of the types it declares, in order.
 */
public interface EnumeratedCounterMetricTemplate {
    /**
     * The value list of a metric that only counts, with no further breakdown.
     */
    ImmutableList<String> COUNTER_ONLY = ImmutableList.of("Counter");

    /**
     * @param nameParameters parameters appended to the name, in the order the template declares
     * @param valueParameters one list of parameters for each value of the template
     * @return the metric
     */
    ValidatedCounterMetric format(ImmutableList<MetricParameter> nameParameters,
            ImmutableList<ImmutableList<MetricParameter>> valueParameters);
}
