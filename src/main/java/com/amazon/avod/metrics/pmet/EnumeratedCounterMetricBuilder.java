package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.CounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Builds a new {@link CounterMetric} from a {@link EnumeratedCounterMetricTemplate} that is formatted
 * from various parameter types.
 *
 * @see EnumeratedCounterMetricTemplate for further documentation on the metric format.
 * @see CounterMetric for further documentation on metric reporting capabilities.
 */
public class EnumeratedCounterMetricBuilder {

    /**
     * This should almost always be true for any usages of this class.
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
     *
     * @param template Template used to format
     */
    public EnumeratedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template) {
        // Delegates with the generic counter value on, so a builder made this way always starts
        // with one empty value-parameter list ahead of any lists callers add.
        this(template, USES_GENERIC_COUNTER_VALUE);
    }

    /**
     * Creates a new builder starting with no name or value parameter, and optionally an empty value
     * parameter, depending on the use of the generic counter value in the underlying metric.
     *
     * @param template Template used to format
     * @param usesGenericCounterValue when true, adds an empty list of value parameters to the
     *        builder.
     */
    public EnumeratedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template,
                                          final boolean usesGenericCounterValue) {
        // Fails at construction with a NullPointerException naming "template", rather than later
        // when toCounter formats.
        mTemplate = Preconditions.checkNotNull(template, "template");

        mNameParameters = ImmutableList.builder();
        mValueParameters = ImmutableList.builder();

        // The empty list takes the first value slot, so lists added later follow it. For example,
        // one addValueParameter call then yields two lists: the empty one, then the one-element
        // one.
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
    public EnumeratedCounterMetricBuilder addListValueParameter(@Nonnull final ImmutableList<MetricParameter> listValueParameter) {
        mValueParameters.add(Preconditions.checkNotNull(listValueParameter));
        return this;
    }

    /**
     * Adds a set of parameters to the value parameters.
     *
     * @param listValueParameters list of parameters to add to the value.
     * @return this builder.
     */
    public EnumeratedCounterMetricBuilder addListValueParameters(@Nonnull final Collection<ImmutableList<MetricParameter>> listValueParameters) {
        // Each list goes through addListValueParameter, so a null list is rejected the same way as
        // a single add. Lists before the null one stay added.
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
    public EnumeratedCounterMetricBuilder addNameParameter(@Nonnull final MetricParameter nameParameter) {
        // A null parameter is rejected here instead of surfacing during formatting.
        mNameParameters.add(Preconditions.checkNotNull(nameParameter, "nameParameter"));
        return this;
    }

    /**
     * Adds multiple parameters to the name parameters.
     *
     * @param nameParameters parameters to add to the name.
     * @return this builder.
     */
    public EnumeratedCounterMetricBuilder addNameParameters(@Nonnull final Collection<MetricParameter> nameParameters) {
        // Guava's ImmutableList.Builder also rejects null elements within the collection.
        mNameParameters.addAll(Preconditions.checkNotNull(nameParameters, "nameParameters"));
        return this;
    }

    /**
     * Adds a parameter to the value parameters.
     *
     * @param valueParameter parameter to add to the value.
     * @return this builder.
     */
    public EnumeratedCounterMetricBuilder addValueParameter(@Nonnull final MetricParameter valueParameter) {
        // Each parameter becomes its own one-element list and is never appended to an existing
        // list. ImmutableList.of rejects a null parameter.
        return addListValueParameter(ImmutableList.of(valueParameter));
    }

    /**
     * Adds multiple parameters to the value parameters.
     *
     * @param valueParameters parameters to add to the value.
     * @return this builder.
     */
    public EnumeratedCounterMetricBuilder addValueParameters(@Nonnull final Collection<MetricParameter> valueParameters) {
        // Three parameters here add three separate one-element lists, not one three-element list.
        for (final MetricParameter valueParameter : Preconditions.checkNotNull(valueParameters)) {
            addValueParameter(valueParameter);
        }

        return this;
    }

    /**
     * Sets the increment value of the counter to increments by the provided value, instead of the default of 1.
     * @param value increment value
     * @return this builder
     */
    public EnumeratedCounterMetricBuilder setIncrementValue(final long value) {
        // There is no range check here, so zero or negative values pass unchanged to the metric.
        mIncrementValue = value;
        return this;
    }

    /**
     * Formats the template into an actual counter metric instance.
     *
     * @return Instance of the counter with a parameterized name and value.
     */
    public CounterMetric toCounter() {
        // The builders are not cleared, so calling this again, or after more adds, includes every
        // parameter added so far.
        return new ValidatedCounterMetric(mTemplate.format(mNameParameters.build(), mValueParameters.build()),
                                          mIncrementValue);
    }
}
