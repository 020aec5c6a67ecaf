package com.amazon.avod.playback.metrics.pmet.internal;

import com.amazon.avod.playback.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is simply formed to aggregate a list of metric formats and parameter types. It should
 * only be constructed using its {@link Builder}.
 * 
 * See the static constructors for ways to build this.
 */
public class MetricValueTemplates {

    /**
     * Same length as mRequiredParameterClasses; entry i of each list belongs to the same template.
     */
    private final ImmutableList<String> mBaseNames;
    private final ImmutableList<ImmutableList<Class<? extends MetricParameter>>> mRequiredParameterClasses;

    private MetricValueTemplates(
                                 @Nonnull final ImmutableList<String> baseNames,
                                 @Nonnull final ImmutableList<ImmutableList<Class<? extends MetricParameter>>> requiredParameterClasses) {
        mBaseNames = Preconditions.checkNotNull(baseNames, "baseNames");
        mRequiredParameterClasses = Preconditions.checkNotNull(requiredParameterClasses,
                                                               "requiredParameterClasses");

        // Throws IllegalStateException on a size mismatch. Builder always adds a name and a type
        // list together.
        Preconditions.checkState(
                mBaseNames.size() == mRequiredParameterClasses.size(),
                "MetricValueTemplates requires a parameter list for each base name provided; got %d names and %d lists",
                mBaseNames.size(), mRequiredParameterClasses.size());
    }

    /**
     * Utility method to wrap individual {@link MetricParameter}s and pass to
     * {@link #format(ImmutableList)}.
     * 
     * <p>This utility method will accept null varargs and null individual entries; they will be
     * turned into empty lists.
     */
    @Nonnull
    public static ImmutableList<ImmutableList<MetricParameter>> combineIndividualParameters(@Nullable final MetricParameter... params) {
        // A null array gives zero parameter lists, not one empty list.
        if (params == null) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<ImmutableList<MetricParameter>> builder = ImmutableList.builder();
        for (final MetricParameter individualParam : params) {
            // A null entry still takes a position, so later parameters keep theirs: (a, null, b)
            // gives [[a], [], [b]].
            if (individualParam == null) {
                builder.add(ImmutableList.<MetricParameter>of());
            } else {
                builder.add(ImmutableList.of(individualParam));
            }
        }
        return builder.build();
    }

    /**
     * Create a template with the counter value already accounted for (that is, the first parameter
     * is a list but later it will be given no parameters).
     */
    @Nonnull
    public static MetricValueTemplates counterOnly() {
        // One template, "Counter", with no parameter types. format expects exactly one list for
        // it, normally empty.
        return defaultBuilder().build();
    }

    /**
     * Create a builder with a default "Counter" and an empty parameter type list.
     */
    @Nonnull
    public static Builder defaultBuilder() {
        return new Builder(true);
    }

    @Nonnull
    public static Builder emptyBuilder() {
        // No "Counter" entry, so the first added base is at position zero.
        return new Builder(false);
    }

    /**
     * Format all the templates this represents with the given parameters.
     * 
     * <p>Expects one parameter list per template; a count mismatch is reported weakly. Only as many
     * templates are formatted as there are both templates and parameter lists. Empty results are
     * skipped.
     * 
     * @return Each input list of parameters, formatted with its corresponding base, in order.
     */
    @Nonnull
    public ImmutableList<String> format(
                                        @Nonnull final ImmutableList<ImmutableList<MetricParameter>> allParameters) {
        Preconditions.checkNotNull(allParameters, "allParameters");
        // The loop below still pairs only up to the shortest of the three lists.
        Preconditions2.checkStateWeakly(mRequiredParameterClasses.size() == allParameters.size(),
                                        "Bases (%s) expect %s parameter lists but was formatted with %s",
                                        this.mBaseNames, mRequiredParameterClasses.size(),
                                        allParameters.size());
        final Iterator<ImmutableList<Class<? extends MetricParameter>>>
          parameterClassListIter = mRequiredParameterClasses.iterator();
        final Iterator<ImmutableList<MetricParameter>> actualParametersIter = allParameters.iterator();
        final Iterator<String> basesIter = mBaseNames.iterator();

        final ImmutableList.Builder<String> builder = ImmutableList.builder();

        // Stops at the shortest input: 3 templates with 2 parameter lists formats only the first
        // 2.
        while (parameterClassListIter.hasNext()
                && actualParametersIter.hasNext()
                && basesIter.hasNext()) {
            final String formattedString =
                    PmetMetricUtils.appendParametersIfValid(
                            parameterClassListIter.next(),
                            actualParametersIter.next(),
                            basesIter.next());
            // A result is empty only when the base is empty and nothing was appended. Skipping it
            // makes the output shorter than the template list.
            if (!Strings.isNullOrEmpty(formattedString)) {
                builder.add(formattedString);
            }
        }

        return builder.build();
    }

    /**
     * A builder for {@link MetricValueTemplates}.
     * 
     * Appends onto a private list of bases and parameter types.
     */
    public static class Builder {

        private final ImmutableList.Builder<String> mBases;
        private final ImmutableList.Builder<ImmutableList<Class<? extends MetricParameter>>> mParameterTypes;

        private Builder(final boolean prependCounterValue) {
            mBases = ImmutableList.builder();
            mParameterTypes = ImmutableList.builder();

            // Puts the counter slot at position zero, ahead of every added base.
            if (prependCounterValue) {
                mBases.add("Counter");
                mParameterTypes.add(ImmutableList.<Class<? extends MetricParameter>>of());
            }
        }

        /**
         * Add a base name with an empty parameter type list.
         */
        @Nonnull
        public Builder add(@Nonnull final String baseName) {
            return this.add(baseName, ImmutableList.<Class<? extends MetricParameter>> of());
        }

        /**
         * Add a base name with the parameter list.
         */
        @Nonnull
        public Builder add(
                           @Nonnull final String baseName,
                           @Nonnull final ImmutableList<Class<? extends MetricParameter>> parameterTypes) {
            this.mBases.add(Preconditions.checkNotNull(baseName, "baseName"));
            this.mParameterTypes.add(Preconditions.checkNotNull(parameterTypes, "parameterTypes"));
            return this;
        }

        /**
         * Add a base name with an parameter type of the given type.
         */
        @Nonnull
        public Builder add(
                           @Nonnull final String baseName,
                           @Nonnull final Class<? extends MetricParameter> parameterType) {
            // Checked here so the error names the argument; ImmutableList.of would also reject
            // null.
            Preconditions.checkNotNull(parameterType, "parameterType");
            return this.add(baseName, ImmutableList.<Class<? extends MetricParameter>>of(parameterType));
        }

        /**
         * Add a base name with two parameter types.
         */
        @Nonnull
        public Builder add(
                           @Nonnull final String baseName,
                           @Nonnull final Class<? extends MetricParameter> parameterType1,
                           @Nonnull final Class<? extends MetricParameter> parameterType2) {
            Preconditions.checkNotNull(parameterType1, "parameterType1");
            Preconditions.checkNotNull(parameterType2, "parameterType2");
            return this.add(baseName, ImmutableList.<Class<? extends MetricParameter>>of(
                    parameterType1, parameterType2));
        }

        /**
         * Build a {@link MetricValueTemplates} instance.
         */
        @Nonnull
        public MetricValueTemplates build() {
            // Each call snapshots the current entries; later add calls do not change instances
            // already built.
            return new MetricValueTemplates(mBases.build(), mParameterTypes.build());
        }
    }
}
