package com.amazon.avod.playback.metrics.pmet.internal;

import com.amazon.avod.playback.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.metrics.pmet.util.Separator;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper methods for building PMET metric names and values from {@link MetricParameter}s.
 */
public class PmetMetricUtils {

    /**
     * Append each input parameter to input base if the parameter's type matches the type provided
     * at the same position.
     * 
     * @param classes
     *      Parameters classes.
     * @param parameters
     *      Parameters.
     * @param baseToAppendTo
     *      The base string to append reportable strings of matching parameters onto.
     * @return A new string made of baseToAppendTo followed by the reportable strings of every
     *      parameter whose type matched.
     */
    @Nonnull
    public static String appendParametersIfValid(
            @Nonnull final List<Class<? extends MetricParameter>> classes,
            @Nonnull final List<MetricParameter> parameters,
            @Nonnull final String baseToAppendTo) {
        Preconditions.checkNotNull(classes, "classes");
        Preconditions.checkNotNull(parameters, "parameters");
        Preconditions.checkNotNull(baseToAppendTo, "base");

        // The loop below still pairs only up to the shorter list.
        Preconditions2.checkStateWeakly(classes.size() == parameters.size(),
                                        "Base (%s) expects %s parameters but was formatted with %s",
                                        baseToAppendTo, classes.size(), parameters.size());

        // Append to and return result.
        final StringBuilder result  = new StringBuilder(baseToAppendTo);

        Iterator<? extends Class<? extends Object>> classesIterator = classes.iterator();
        Iterator<? extends MetricParameter> parametersIterator = parameters.iterator();

        while (classesIterator.hasNext() && parametersIterator.hasNext()) {
            // Get next elements, perform reportableString() on them.
            Class<? extends Object> nextClass = classesIterator.next();
            MetricParameter nextParameter = parametersIterator.next();

            // isInstance also accepts subclasses of the declared type.
            boolean parameterIsOfDeclaredType = nextClass.isInstance(nextParameter);

            // The message arguments are evaluated before the check, so toReportableString() runs
            // for every parameter, matching or not.
            Preconditions2.checkStateWeakly(parameterIsOfDeclaredType,
                "Metric class mismatch! Expected %s, but got %s for parameter: %s",
                nextClass.getSimpleName(),
                nextParameter.getClass().getSimpleName(),
                nextParameter.toReportableString());

            // A mismatched parameter is dropped but still uses up its position, so the next class
            // is paired with the next parameter.
            if (parameterIsOfDeclaredType) {
                result.append(nextParameter.toReportableString());
            }
        }
        return result.toString();
    }

    /**
     * Interspersing colon to input list of parameters.
     * @param parameters
     *      The input list of parameters to be interspersed.
     * @return
     *      The output list of parameters interspersed with colon.
     */
    @Nonnull
    public static ImmutableList<MetricParameter> intersperseColon(
            @Nonnull final ImmutableList<MetricParameter> parameters) {
        Preconditions.checkNotNull(parameters, "parameters");

        final ImmutableList.Builder<MetricParameter> listBuilder = ImmutableList.builder();

        for (MetricParameter parameter : parameters) {
            // A separator goes before each parameter: [a, b] gives [COLON, a, COLON, b]. An empty
            // input gives an empty list.
            listBuilder.add(Separator.COLON);
            listBuilder.add(parameter);
        }

        return listBuilder.build();
    }

    /**
     * Interspersing separator to input list of parameters.
     * @param parameterClasses
     *      The input list of parameters to be interspersed.
     * @return
     *      The output list of parameters interspersed with separator.
     */
    @Nonnull
    public static ImmutableList<Class<? extends MetricParameter>> intersperseSeparator(
            @Nonnull final ImmutableList<Class<? extends MetricParameter>> parameterClasses) {
        Preconditions.checkNotNull(parameterClasses, "parameters");

        final ImmutableList.Builder<Class<? extends MetricParameter>> listBuilder = ImmutableList.builder();

        for (Class<? extends MetricParameter> klass : parameterClasses) {
            // Same pattern as intersperseColon: n classes give 2n entries, so positions line up
            // with a list interspersed the same way.
            listBuilder.add(Separator.class);
            listBuilder.add(klass);
        }

        return listBuilder.build();
    }

}
