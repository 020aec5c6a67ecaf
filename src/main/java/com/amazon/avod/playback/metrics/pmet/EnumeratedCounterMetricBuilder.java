/*
 * Collects name parameters, lists of value parameters and an increment, then passes the name and
 * value lists to the template's format and rebuilds the result with the increment. Each single
 * value parameter becomes its own one-element list. By default an empty list is queued first, so
 * it takes the first value slot. The list builders are never cleared, so each toCounter call
 * formats everything added so far.
 */
package com.amazon.avod.playback.metrics.pmet;

import com.amazon.avod.playback.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.playback.perf.CounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Builder pattern for EnumeratedCounterMetric. Allows for adding any number of name and value
 * parameters and performs the formatting in {@link #toCounter()}.
 */
public class EnumeratedCounterMetricBuilder {

    /**
     * Default for the one-argument constructor: true means an empty value-parameter list is added
     * first.
     */
    private static final boolean USES_GENERIC_COUNTER_VALUE = true;

    private final EnumeratedCounterMetricTemplate mTemplate;
    private final ImmutableList.Builder<MetricParameter> mNameParameters;
    private final ImmutableList.Builder<ImmutableList<MetricParameter>> mValueParameters;
    /**
     * Starts at 1, so the counter counts one unless setIncrementValue changes it; there is no
     * range check, so zero or negative values pass through.
     */
    private long mIncrementValue = 1L;

    /**
     * Creates a builder that starts with an empty value parameter list for the generic counter value.
     * <p>
     * Use {@link #EnumeratedCounterMetricBuilder(EnumeratedCounterMetricTemplate, boolean)}
     * to control whether that initial empty value parameter list is added.
     */
    public EnumeratedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template) {
        this(template, USES_GENERIC_COUNTER_VALUE);
    }

    public EnumeratedCounterMetricBuilder(@Nonnull final EnumeratedCounterMetricTemplate template,
                                          final boolean hasValueTemplate) {
        mTemplate = Preconditions.checkNotNull(template, "template");
        mNameParameters = ImmutableList.builder();
        mValueParameters = ImmutableList.builder();
        // The empty list shifts later value lists back by one; for example, after
        // addValueParameter(p) the value lists are [[], [p]].
        if (hasValueTemplate) {
            addListValueParameter(ImmutableList.<MetricParameter>of());
        }
    }

    /**
     * Adds a collection of value parameters.
     */
    @Nonnull
    public EnumeratedCounterMetricBuilder addListValueParameter(
                                                                @Nonnull final ImmutableList<MetricParameter> valueParameters) {
        // Lists keep insertion order, which is the order the template receives them in; a null
        // list throws NullPointerException.
        mValueParameters.add(Preconditions.checkNotNull(valueParameters));
        return this;
    }

    @Nonnull
    public EnumeratedCounterMetricBuilder addListValueParameters(
                                                                 @Nonnull final Collection<ImmutableList<MetricParameter>> listValueParameters) {
        // Each list is added separately, so a collection of two lists adds two value slots rather
        // than merging them.
        for (final ImmutableList<MetricParameter> listValueParameter : Preconditions.checkNotNull(listValueParameters,
                                                                                                  "listValueParameters")) {
            addListValueParameter(listValueParameter);
        }
        return this;
    }

    @Nonnull
    public EnumeratedCounterMetricBuilder addNameParameter(@Nonnull final MetricParameter nameParameter) {
        mNameParameters.add(Preconditions.checkNotNull(nameParameter, "nameParameter"));
        return this;
    }

    @Nonnull
    public EnumeratedCounterMetricBuilder addNameParameters(@Nonnull final Collection<MetricParameter> nameParameters) {
        // Name parameters stay in one flat list, unlike value parameters, which are grouped into
        // lists.
        mNameParameters.addAll(Preconditions.checkNotNull(nameParameters, "nameParameters"));
        return this;
    }

    /**
     * Adds a single value parameter.
     */
    @Nonnull
    public EnumeratedCounterMetricBuilder addValueParameter(@Nonnull final MetricParameter valueParameter) {
        // Wrapping the parameter in a one-element list gives it its own value slot;
        // ImmutableList.of rejects a null parameter.
        return addListValueParameter(ImmutableList.of(valueParameter));
    }

    @Nonnull
    public EnumeratedCounterMetricBuilder addValueParameters(@Nonnull final Collection<MetricParameter> valueParameter) {
        // Each element becomes a separate one-element list, so [a, b] adds [[a], [b]], not [[a,
        // b]]; use addListValueParameter for the latter.
        for (final MetricParameter parameter : Preconditions.checkNotNull(valueParameter)) {
            addValueParameter(parameter);
        }
        return this;
    }

    @Nonnull
    public EnumeratedCounterMetricBuilder setIncrementValue(final long incrementValue) {
        mIncrementValue = incrementValue;
        return this;
    }

    @Nonnull
    public CounterMetric toCounter() {
        // build() snapshots the lists without clearing them, so parameters added later also appear
        // in later calls.
        final ValidatedCounterMetric formattedCounter = mTemplate.format(mNameParameters.build(),
                                                                         mValueParameters.build());
        // The formatted metric is copied to swap in mIncrementValue, keeping its name, values and
        // source.
        return new ValidatedCounterMetric(formattedCounter, mIncrementValue);
    }
}
