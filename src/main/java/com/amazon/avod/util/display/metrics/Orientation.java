package com.amazon.avod.util.display.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The device orientation as considered for PMETs; the first half of ConfigurationCache's pivot
 * string.
 */
public enum Orientation implements MetricParameter {
    LANDSCAPE("landscape"),
    PORTRAIT("portrait");

    private final String mMetricName;

    Orientation(@Nonnull final String metricName) {
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    /**
     * @param isLandscapeOrientation whether the configuration's orientation is landscape
     * @return {@link #LANDSCAPE} or {@link #PORTRAIT}
     */
    @Nonnull
    public static Orientation getOrientation(final boolean isLandscapeOrientation) {
        return isLandscapeOrientation ? LANDSCAPE : PORTRAIT;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mMetricName;
    }
}
