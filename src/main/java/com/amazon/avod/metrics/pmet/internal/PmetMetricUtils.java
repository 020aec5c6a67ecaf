package com.amazon.avod.metrics.pmet.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

public class PmetMetricUtils {

    /**
     * Appends the given parameters to the base, validating each parameter against the class type
     * at the same position. If the parameter type does not match with its corresponding class type in order,
     * the parameter will not be added as a part of the metric name.
     */
    public static String appendParametersIfValid(@Nonnull final List<Class<? extends MetricParameter>> paramClasses, @Nonnull final List<MetricParameter> parameters, @Nonnull final String base) {
        Preconditions.checkNotNull(paramClasses, "classes");
        Preconditions.checkNotNull(parameters, "parameters");
        Preconditions.checkNotNull(base, "base");
        // The loop stops at the shorter list, so extra classes or extra parameters are ignored.
        Preconditions2.checkStateWeakly(paramClasses.size() == parameters.size(), "Base (%s) expects %s parameters but was formatted with %s", base, paramClasses.size(), parameters.size());

        final StringBuilder sb = new StringBuilder(base);
        final Iterator<Class<? extends MetricParameter>> iterator = paramClasses.iterator();
        final Iterator<MetricParameter> parameterIterator = parameters.iterator();

        while (iterator.hasNext() && parameterIterator.hasNext()) {
            final Class<? extends MetricParameter> clazz = iterator.next();
            final MetricParameter parameter = parameterIterator.next();
            // isInstance also accepts subclasses and implementations of the expected class.
            final boolean isInstanceOfClass = clazz.isInstance(parameter);

            Preconditions2.checkStateWeakly(isInstanceOfClass, "Metric class mismatch! Expected %s, but got %s for parameter: %s",
                    clazz.getSimpleName(), parameter.getClass().getSimpleName(), parameter.toReportableString());

            // A mismatched parameter is omitted while the base and any matching parameters are
            // kept. For example, classes [Result] with [Success] on base "Download" give
            // "DownloadSuccess".
            if (isInstanceOfClass) {
                sb.append(parameter.toReportableString());
            }
        }
        return sb.toString();
    }

    /**
     * This method is a utility function to attach colons between different parameters (The Colon leads the parameter)
     * Accepts an {@link ImmutableList<MetricParameter> parameters} as an argument.
     * Returns a new {@link ImmutableList<MetricParameter>}
     */
    public static ImmutableList<MetricParameter> intersperseColon(@Nonnull final ImmutableList<MetricParameter> parameters) {
        Preconditions.checkNotNull(parameters, "parameters");
        final ImmutableList.Builder<MetricParameter> colonList = ImmutableList.builder();

        for (final MetricParameter p : parameters) {
            // The separator comes before every parameter, so the output is twice the input length
            // and an empty input stays empty. For example [a, b] gives [COLON, a, COLON, b].
            colonList.add(Separator.COLON);
            colonList.add(p);
        }
        return colonList.build();
    }

    /**
     * This method is a utility function to attach the separator class between different parameter classes.
     * Accepts an {@link ImmutableList<Class<? extends  MetricParameter>> parameters} as an argument.
     * Returns a new {@link ImmutableList<Class<? extends  MetricParameter>>}
     */
    public static ImmutableList<Class<? extends MetricParameter>> intersperseSeparator(@Nonnull final ImmutableList<Class<? extends MetricParameter>> paramClass) {
        Preconditions.checkNotNull(paramClass, "parameters");
        final  ImmutableList.Builder<Class<? extends MetricParameter>>  classList = ImmutableList.builder();

        for (final Class<? extends MetricParameter> c : paramClass) {
            // This mirrors intersperseColon position by position, so its class list lines up with
            // a colon-interspersed parameter list of the same source length.
            classList.add(Separator.class);
            classList.add(c);
        }

        return classList.build();
    }
}
