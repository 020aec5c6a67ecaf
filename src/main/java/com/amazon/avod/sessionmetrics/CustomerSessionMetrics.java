/*
 * Defines the fixed set of customer-session counter metrics. Every constant shares one name
 * template built from CUSTOMER_SESSION and differs only in the value templates it takes from its
 * own static getter on CustomerSessionMetricsReporter. format() turns a name parameter list and
 * value parameter lists into a ValidatedCounterMetric tagged with the CUSTOMER_SESSION component.
 */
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
 * The counters of a customer session, all under the {@link CustomerSessionMetricsReporter#CUSTOMER_SESSION}
 * name and told apart by their value, as {@link CustomerSessionMetricsReporter} reports them.
 */
public enum CustomerSessionMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * Each getter is called once, when the enum class is initialized. A null from any of them
     * makes the constructor's check throw, so the whole enum fails to load, not just that
     * constant.
     */
    CUSTOMER_SESSION_COUNT(CustomerSessionMetricsReporter.getDefaultTemplate()),
    ERROR_FREE(CustomerSessionMetricsReporter.getErrorFreeTemplate()),
    ERROR_COUNT(CustomerSessionMetricsReporter.getErrorCountTemplate()),
    CRASH_FREE(CustomerSessionMetricsReporter.getCrashFreeTemplate()),
    FOREGROUND_CRASH_COUNT(CustomerSessionMetricsReporter.getForegroundCrashCountTemplate()),
    BACKGROUND_CRASH_COUNT(CustomerSessionMetricsReporter.getBackgroundCrashCountTemplate()),
    TOTAL_CRASH_COUNT(CustomerSessionMetricsReporter.getTotalCrashCountTemplate()),
    PROBLEM_FREE(CustomerSessionMetricsReporter.getProblemFreeTemplate());

    private final MetricNameTemplate mNameTemplate;
    private final MetricValueTemplates mValueTemplates;

    CustomerSessionMetrics(@Nonnull final MetricValueTemplates valueTemplates) {
        // The name template is the same for every constant, so the counters can be told apart only
        // by their value templates.
        mNameTemplate = new MetricNameTemplate(CustomerSessionMetricsReporter.CUSTOMER_SESSION);
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(@Nonnull final ImmutableList<MetricParameter> nameParameters,
                                         @Nonnull final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // Name parameters fill the shared name and value parameters fill this constant's value
        // templates. Both are formatted before the metric object is built.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters),
                mValueTemplates.format(valueParameters),
                MetricComponent.CUSTOMER_SESSION);
    }
}
