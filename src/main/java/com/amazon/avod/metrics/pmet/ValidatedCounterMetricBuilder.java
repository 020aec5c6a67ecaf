package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.Profiler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Builds a new {@link com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric} from a {@link EnumeratedCounterMetricTemplate} that is formatted 
 * from various parameter types. Once formatted calling the report method will also submit, or 
 * report, the new counter to the underlying profiler.
 */
public class ValidatedCounterMetricBuilder {
    
    /**
     * Almost always this should be true for any counter that uses the metric API. 
     */
    private static final boolean USES_GENERIC_COUNTER_VALUE = true;

    /**
     * Counter value to use, defaulting to a basic increment.
     */
    private long mIncrementValue = 1;

    /**
     * Metric template from which the metric name and value will be created.
     * 
     * @see EnumeratedCounterMetricTemplate
     */
    private final EnumeratedCounterMetricTemplate mTemplate;

    /**
     * Parameters which are used to complete the metric name.
     */
    private final ImmutableList.Builder<MetricParameter> mNameParameters;

    /**
     * Parameters which are used to complete the metric value.
     */
    private final ImmutableList.Builder<ImmutableList<MetricParameter>> mValueParameters;

    /**
     * Creates a new builder starting with no name or value parameter, and adding an empty list for 
     * the value parameters.
     */
    public ValidatedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template) {
        this(template, USES_GENERIC_COUNTER_VALUE);
    }

    /**
     * Creates a new builder starting with no name or value parameter, and optionally an empty value
     * parameter, depending on the use of the generic counter value in the underlying metric.  
     *
     * @param usesGenericCounterValue when true, adds an empty list of value parameters to the 
     *                                builder.
     */
    public ValidatedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template,
                                  final boolean usesGenericCounterValue) {
        mTemplate = Preconditions.checkNotNull(template, "template");

        mNameParameters = ImmutableList.builder();
        mValueParameters = ImmutableList.builder();

        if (usesGenericCounterValue) {
            addListValueParameter(ImmutableList.of());
        }
    }

    /**
     * Adds a set of parameters to the value parameters.
     *  
     * @param listValueParameter parameters to add to the value.
     * @return this builder.
     */
    public ValidatedCounterMetricBuilder addListValueParameter(@Nonnull final ImmutableList<MetricParameter> listValueParameter) {
        mValueParameters.add(Preconditions.checkNotNull(listValueParameter));
        return this;
    }

    /**
     * Adds a set of parameters to the value parameters.
     * 
     * @param listValueParameters list of parameters to add to the value.
     * @return this builder.
     */
    public ValidatedCounterMetricBuilder addListValueParameters(@Nonnull final Collection<ImmutableList<MetricParameter>> listValueParameters) {
        for (final ImmutableList<MetricParameter> listValueParameter : Preconditions.checkNotNull(listValueParameters, "listValueParameters")) {
            addListValueParameter(listValueParameter);
        }

        return this;
    }

    /**
     * Adds a parameter to the name parameters. 
     * 
     * @param nameParameter parameter to add to the name.
     * @return this builder.
     */
    public ValidatedCounterMetricBuilder addNameParameter(@Nonnull final MetricParameter nameParameter) {
        mNameParameters.add(Preconditions.checkNotNull(nameParameter, "nameParameter"));
        return this;
    }

    /**
     * Adds multiple parameters to the name parameters.
     *
     * @param nameParameters parameters to add to the name.
     * @return this builder.
     */
    public ValidatedCounterMetricBuilder addNameParameters(@Nonnull final Collection<MetricParameter> nameParameters) {
        mNameParameters.addAll(Preconditions.checkNotNull(nameParameters, "nameParameters"));
        return this;
    }

    /**
     * Adds a parameter to the value parameters.
     *
     * @param valueParameter parameter to add to the value.
     * @return this builder.
     */
    public ValidatedCounterMetricBuilder addValueParameter(@Nonnull final MetricParameter valueParameter) {
        return addListValueParameter(ImmutableList.of(valueParameter));
    }

    /**
     * Adds multiple parameters to the value parameters.
     *
     * @param valueParameters parameters to add to the value.
     * @return this builder.
     */
    public ValidatedCounterMetricBuilder addValueParameters(@Nonnull final Collection<MetricParameter> valueParameters) {
        for (final MetricParameter valueParameter : Preconditions.checkNotNull(valueParameters)) {
            addValueParameter(valueParameter);
        }

        return this;
    }

    /**
     * Builds and submits this metric to the underlying profiler. 
     */
    public void report() {
        Profiler.reportCounterFromValidatedCounterMetric(toCounter());
    }

    /**
     * Sets the increment value of the counter to increments by the provided value, instead of the default of 1.
     * @param value increment value
     * @return this builder
     */
    public ValidatedCounterMetricBuilder setIncrementValue(final long value) {
        mIncrementValue = value;
        return this;
    }

    /**
     * Formats the template into an actual counter metric instance.
     * 
     * @return Instance of the counter with a parameterized name and value.
     */
    @VisibleForTesting
    ValidatedCounterMetric toCounter() {
        return new ValidatedCounterMetric(mTemplate.format(mNameParameters.build(), mValueParameters.build()),
                                          mIncrementValue);
    }
}
