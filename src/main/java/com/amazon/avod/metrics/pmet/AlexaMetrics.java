/*
 * Defines the Alexa counter metrics. Each constant holds a name template rooted at "Alexa" whose
 * slots follow the listed parameter classes, and format turns caller-supplied name parameters into
 * a ValidatedCounterMetric tagged with the ALEXA component. Value parameters are never used, so
 * every metric here carries COUNTER_ONLY values.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.PmetMetricUtils;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.metrics.pmet.util.Result;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Keeps track of all of the metric names and metric-related types used in the PmetAlexaService segment of this application. This type is also
 * alone in being able to create new ValidatedCounterMetric objects
 */
public enum AlexaMetrics implements EnumeratedCounterMetricTemplate {

    OPERATION_SUCCESS(new MetricNameTemplate("Alexa",
            PmetMetricUtils.intersperseSeparator(ImmutableList.of(AlexaOperations.class, Result.class)))),

    /**
     * Unlike OPERATION_SUCCESS, the slot list places an AlexaMetricDetails between the operation
     * and the Result.
     */
    OPERATION_FAILURE(new MetricNameTemplate("Alexa",
            PmetMetricUtils.intersperseSeparator(ImmutableList.of(AlexaOperations.class, AlexaMetricDetails.class, Result.class)))),

    DIRECTIVE_ACTION(new MetricNameTemplate("Alexa",
            PmetMetricUtils.intersperseSeparator(ImmutableList.of(AlexaDirectives.class, AlexaMetricDetails.class, Result.class))));

    private final MetricNameTemplate mName;

    private AlexaMetrics(final MetricNameTemplate name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    public ValidatedCounterMetric format(@Nonnull final ImmutableList<MetricParameter> nameParameters) {
        Preconditions.checkNotNull(nameParameters, "nameParameters");
        // Name parameters pass through intersperseColon before the template formats them, and the
        // value side is fixed to COUNTER_ONLY instead of coming from a value template.
        return new ValidatedCounterMetric(mName.format(PmetMetricUtils.intersperseColon(nameParameters)),
              COUNTER_ONLY,
              MetricComponent.ALEXA);
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
                                         final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // valueParameters is dropped, so value parameters a caller supplies have no effect.
        return format(nameParameters);
    }
}
