package com.amazon.avod.metrics.pmet;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The directives the voice service sends to the device, each written into the metric name by
 * {@link AlexaMetrics} when one is received or acted on.
 */
public enum AlexaDirectives implements MetricParameter {
    PLAY("Play"),
    PAUSE("Pause"),
    RESUME("Resume"),
    STOP("Stop"),
    SEEK("Seek"),
    NEXT("Next"),
    PREVIOUS("Previous"),
    SEARCH_AND_DISPLAY("SearchAndDisplay"),
    SEARCH_AND_PLAY("SearchAndPlay"),
    ZOOM("Zoom"),
    /** A directive of a type the device does not know. */
    UNKNOWN("Unknown");

    /** The segment written into the metric name. */
    private final String mValue;

    AlexaDirectives(final String value) {
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mValue;
    }
}
