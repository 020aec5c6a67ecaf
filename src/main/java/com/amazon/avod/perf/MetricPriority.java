package com.amazon.avod.perf;

import com.amazon.client.metrics.common.Priority;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * How urgently a metric is to be recorded by the device metrics client.
 */
public enum MetricPriority {
    NORMAL(Priority.NORMAL),
    HIGH(Priority.HIGH);

    private final Priority mDcmPriority;

    MetricPriority(@Nonnull final Priority dcmPriority) {
        mDcmPriority = dcmPriority;
    }

    /**
     * @return the device metrics client's priority for the given priority
     */
    @Nonnull
    public static Priority lookup(@Nonnull final MetricPriority priority) {
        return Preconditions.checkNotNull(priority, "priority").mDcmPriority;
    }
}
