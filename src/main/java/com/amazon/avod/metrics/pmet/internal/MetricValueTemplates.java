/*
 * Describes a set of metric value names, each a base string paired with the ordered parameter
 * classes it accepts, and turns them into concrete strings. A Builder collects base and class-list
 * pairs, and the private constructor checks that the two lists are the same length. format walks
 * the bases, expected classes and supplied parameter lists in step, handing each triple to
 * PmetMetricUtils.appendParametersIfValid. combineIndividualParameters turns a flat argument list
 * into the nested form that format expects, with one inner list per base.
 */
package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * A collection of base metric values, each paired with the list of parameter classes
 * that may be appended to it when the templates are formatted.
 */
public class MetricValueTemplates {
    /**
     * Parallel to mRequiredParameterClasses: index i of each list describes the same template.
     */
    private final ImmutableList<String> mBaseNames;
    private final ImmutableList<ImmutableList<Class<? extends MetricParameter>>> mRequiredParameterClasses;

    private MetricValueTemplates(@Nonnull final ImmutableList<String> baseNames,
                                 @Nonnull final ImmutableList<ImmutableList<Class<? extends MetricParameter>>> requiredParameterClasses) {
        mBaseNames = Preconditions.checkNotNull(baseNames, "baseNames");
        mRequiredParameterClasses = Preconditions.checkNotNull(requiredParameterClasses, "requiredParameterClasses");
        // Builder.add always appends to both lists together, so a built instance passes this
        // check; a mismatch here throws IllegalStateException.
        Preconditions.checkState(mBaseNames.size() == mRequiredParameterClasses.size(), "MetricValueTemplates requires a parameter list for each base name provided; got %s names and %s lists",
                mBaseNames.size(), mRequiredParameterClasses.size());
    }

    /**
     * This function combines individual parameters in a nested parameter list form so it can then be formatted.
     */
    public static ImmutableList<ImmutableList<MetricParameter>> combineIndividualParameters(@Nullable final MetricParameter... individualParameters) {
        // A null varargs array yields no inner lists, and format then produces nothing because its
        // loop ends at once.
        if (individualParameters == null) {
            return ImmutableList.of();
        }

        final ImmutableList.Builder<ImmutableList<MetricParameter>> combinedParameters = ImmutableList.builder();
        for (final MetricParameter individualParameter : individualParameters) {
            // Each position gets its own inner list, and a null slot becomes an empty list so
            // later positions stay aligned with their bases, e.g. (Result.Success, null) gives
            // [[Success], []].
            combinedParameters.add(individualParameter != null
                    ? ImmutableList.of(individualParameter)
                    : ImmutableList.<MetricParameter>of());
        }
        return combinedParameters.build();
    }

    /**
     * Generates a builder with the "Counter" base already added.
     */
    public static Builder defaultBuilder() {
        return new Builder(true);
    }

    public static Builder emptyBuilder() {
        return new Builder(false);
    }

    /**
     * Formatting this with one empty parameter list yields ["Counter"].
     */
    public static MetricValueTemplates counterOnly() {
        return defaultBuilder().build();
    }

    public ImmutableList<String> format(@Nonnull final  ImmutableList<ImmutableList<MetricParameter>> allParameters) {
        Preconditions.checkNotNull(allParameters, "allParameters");
        Preconditions2.checkStateWeakly(mRequiredParameterClasses.size() == allParameters.size(),
                "Bases (%s) expect %s parameter lists but was formatted with %s", mBaseNames, mRequiredParameterClasses.size(), allParameters.size());

        final Iterator<ImmutableList<Class<? extends MetricParameter>>> typeListIterator = mRequiredParameterClasses.iterator();
        final Iterator<ImmutableList<MetricParameter>> parameterListIterator = allParameters.iterator();
        final Iterator<String> basesIterator = mBaseNames.iterator();

        final ImmutableList.Builder<String> formattedTemplatesBuilder = ImmutableList.builder();

        // The loop ends at the shortest of the three iterators, so extra bases or extra parameter
        // lists are dropped rather than read out of range.
        while (typeListIterator.hasNext() && parameterListIterator.hasNext() && basesIterator.hasNext()) {
            // Parameters are appended directly after the base with nothing between them: base
            // "Start" with classes [Result.class] and parameters [Result.Success] gives
            // "StartSuccess", while a parameter of the wrong class is left out, giving "Start".
            final String formattedBase = PmetMetricUtils.appendParametersIfValid(typeListIterator.next(),
                    parameterListIterator.next(), basesIterator.next());

            // appendParametersIfValid starts from the base string, so this drops only results
            // whose base was empty.
            if (!Strings.isNullOrEmpty(formattedBase)) {
                formattedTemplatesBuilder.add(formattedBase);
            }
        }

        return formattedTemplatesBuilder.build();
    }

    /**
     * Each add call appends one entry to both lists, keeping them aligned in order for the
     * constructor's size check.
     */
    public static class Builder {
        private final ImmutableList.Builder<String> mBases = ImmutableList.builder();
        // List of all the expected parameters. This list contains the "idealized list" of types that match with the bases
        private final ImmutableList.Builder<ImmutableList<Class<? extends MetricParameter>>> mParameterTypes = ImmutableList.builder();

        private Builder(final boolean includeSimpleCounter) {
            // Optionally start with a "Counter" base that takes no parameters.
            if (includeSimpleCounter) {
                mBases.add("Counter");
                mParameterTypes.add(ImmutableList.<Class<? extends MetricParameter>>of());
            }
        }

        public Builder add(@Nonnull final String base) {
            // A base added without classes takes no parameters and must be formatted with an empty
            // parameter list.
            return add(base, ImmutableList.<Class<? extends MetricParameter>>of());
        }

        public Builder add(@Nonnull final String base, @Nonnull final ImmutableList<Class<? extends MetricParameter>> parameterClasses) {
            // A null base or class list throws NullPointerException.
            mBases.add(Preconditions.checkNotNull(base, "baseName"));
            mParameterTypes.add(Preconditions.checkNotNull(parameterClasses, "parameterTypes"));
            return this;
        }

        public Builder add(@Nonnull final String base, @Nonnull final Class<? extends MetricParameter> parameterClass) {
            Preconditions.checkNotNull(parameterClass, "parameterType");
            // The one-class and two-class overloads check each class for null before wrapping it
            // in a list and delegating to the list overload.
            return add(base, ImmutableList.<Class<? extends MetricParameter>>of(parameterClass));
        }

        public Builder add(@Nonnull final String base, @Nonnull final Class<? extends MetricParameter> parameterClass, @Nonnull final Class<? extends MetricParameter> secondParameterClass) {
            Preconditions.checkNotNull(parameterClass, "parameterType1");
            Preconditions.checkNotNull(secondParameterClass, "parameterType2");
            return add(base, ImmutableList.<Class<? extends MetricParameter>>of(parameterClass, secondParameterClass));
        }

        public MetricValueTemplates build() {
            // Calling build again after more adds gives a new instance with the extra entries,
            // while instances built earlier keep their own lists.
            return new MetricValueTemplates(mBases.build(), mParameterTypes.build());
        }
    }
}
