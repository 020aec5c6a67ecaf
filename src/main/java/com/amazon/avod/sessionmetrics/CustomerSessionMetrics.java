package com.amazon.avod.sessionmetrics;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Counters of a {@link CustomerSession}: all are named "CustomerSession" and told apart by their value, as
 * {@link CustomerSessionMetricsReporter} gives the value templates.
 */
public enum CustomerSessionMetrics implements EnumeratedCounterMetricTemplate {
    CUSTOMER_SESSION_COUNT(CustomerSessionMetricsReporter.getDefaultTemplate()),
    CRASH_FREE(CustomerSessionMetricsReporter.getCrashFreeTemplate()),
    FOREGROUND_CRASH_COUNT(CustomerSessionMetricsReporter.getForegroundCrashCountTemplate()),
    BACKGROUND_CRASH_COUNT(CustomerSessionMetricsReporter.getBackgroundCrashCountTemplate()),
    TOTAL_CRASH_COUNT(CustomerSessionMetricsReporter.getTotalCrashCountTemplate()),
    ERROR_FREE(CustomerSessionMetricsReporter.getErrorFreeTemplate()),
    ERROR_COUNT(CustomerSessionMetricsReporter.getErrorCountTemplate()),
    PROBLEM_FREE(CustomerSessionMetricsReporter.getProblemFreeTemplate());

    private final MetricNameTemplate mNameTemplate = new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION);
    private final MetricValueTemplates mValueTemplates;

    CustomerSessionMetrics(@Nonnull final MetricValueTemplates valueTemplates) {
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                mValueTemplates.format(valueParameters),
                MetricComponent.CUSTOMER_SESSION);
    }
}
