package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.ReportableInteger;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.pinpoint.internal.PinpointCustomEvent;
import com.google.common.collect.ImmutableList;

/**
 * This class contains the possible metrics
 * that are logged for Pinpoint.
 */
public enum PinpointMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * This metric is counted when we submit an event to the library.
     */
    SUBMIT_EVENT(new MetricNameTemplate("Pinpoint:SubmitEvent:", ImmutableList.of(
            PinpointCustomEvent.class))),

    /**
     * This metric is counted when Pinpoint is initialized.
     */
    INITIALIZATION(
            new MetricNameTemplate("Pinpoint:Initialization:", ImmutableList.of(Result.class, Separator.class, ReportableInteger.class)));

    /**
     * INITIALIZATION expects three name parameters in order: Result, Separator, ReportableInteger.
     * SUBMIT_EVENT expects one PinpointCustomEvent.
     */
    private final MetricNameTemplate mNameTemplate;

    PinpointMetrics(final MetricNameTemplate nameTemplate) {
        mNameTemplate = nameTemplate;
    }

    /**
     * Value parameters are ignored. Every metric here is COUNTER_ONLY and filed under PINPOINT,
     * whatever a builder added.
     */
    @Override
    public ValidatedCounterMetric format(
            final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                                          EnumeratedCounterMetricTemplate.COUNTER_ONLY,
                                          MetricComponent.PINPOINT);
    }
}
