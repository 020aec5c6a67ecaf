package com.amazon.avod.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * A value that can be appended to a metric name or value: it gives the text it is reported as.
 */
public interface MetricParameter {
    /**
     * @return the text reported for this parameter
     */
    @Nonnull
    String toReportableString();
}
