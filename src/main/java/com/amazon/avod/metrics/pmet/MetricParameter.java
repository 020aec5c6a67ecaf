package com.amazon.avod.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * A value that can stand as one parameter of a metric name: it reports itself as a short string.
 */
public interface MetricParameter {
    /**
     * @return the text used for this parameter in a reported metric name
     */
    @Nonnull
    String toReportableString();
}
