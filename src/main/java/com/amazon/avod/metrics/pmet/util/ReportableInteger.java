package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

/**
 * A {@link MetricParameter} holding an integer, reported as itself when within an expected range
 * (bounds inclusive) and as a fallback text otherwise, so that metric names stay few.
 */
public class ReportableInteger implements MetricParameter {
    private final String mValue;

    /**
     * @param value the integer to report
     * @param minInclusive lowest value reported as itself
     * @param maxInclusive highest value reported as itself
     * @param fallback text reported for a value out of range
     */
    public ReportableInteger(final int value, final int minInclusive, final int maxInclusive,
            @Nonnull final String fallback) {
        Preconditions.checkArgument(minInclusive <= maxInclusive, "min %s > max %s", minInclusive, maxInclusive);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(fallback), "fallback can't be null or empty");
        mValue = value >= minInclusive && value <= maxInclusive ? Integer.toString(value) : fallback;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
