package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * The name of a metric: a base followed by parameters of the declared classes, in order.
 * E.g. base "Charon:Entry:" with [CharonApiName] formats as "Charon:Entry:Sync".
 */
public class MetricNameTemplate {
    private final String mBase;
    private final ImmutableList<Class<? extends MetricParameter>> mParameterClasses;

    /**
     * A name without parameters.
     */
    public MetricNameTemplate(@Nonnull final String base) {
        this(base, ImmutableList.<Class<? extends MetricParameter>>of());
    }

    public MetricNameTemplate(@Nonnull final String base,
            @Nonnull final ImmutableList<Class<? extends MetricParameter>> parameterClasses) {
        mBase = Preconditions.checkNotNull(base, "base");
        mParameterClasses = Preconditions.checkNotNull(parameterClasses, "parameterClasses");
    }

    /**
     * @return the base with the parameters appended; a parameter not of the class declared at its
     * position is left out
     */
    @Nonnull
    public String format(@Nonnull final ImmutableList<MetricParameter> parameters) {
        return PmetMetricUtils.appendParametersIfValid(mParameterClasses, parameters, mBase);
    }

    @Override
    public String toString() {
        return String.format("MetricNameTemplate[%s%s]", mBase, mParameterClasses);
    }
}
