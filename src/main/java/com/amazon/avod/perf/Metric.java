/*
 * Declares a metric's name and type list; priority defaults to NORMAL unless an implementation
 * overrides it.
 */
package com.amazon.avod.perf;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Represents a generic metric.
 */
public interface Metric {
    @Nonnull
    String getName();

    @Nonnull
    ImmutableList<String> getTypeList();

    @Nonnull
    default MetricPriority getPriority() {
        return MetricPriority.NORMAL;
    }
}
