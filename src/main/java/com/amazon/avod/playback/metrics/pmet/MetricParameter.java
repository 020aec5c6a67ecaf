package com.amazon.avod.playback.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * One part of a metric's name or value, e.g. an enum constant or a separator.
 */
public interface MetricParameter {
    /**
     * @return the text this parameter adds to the metric's name or value.
     */
    @Nonnull
    String toReportableString();
}
