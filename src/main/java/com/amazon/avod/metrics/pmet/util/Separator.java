package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Separators placed between the parameters of a metric name.
 */
public enum Separator implements MetricParameter {
    COLON(":"),
    DASH("-"),
    /**
     * Takes a separator's (or an absent parameter's) place without adding text.
     */
    NO_SEPARATOR("");

    private final String mValue;

    Separator(@Nonnull final String value) {
        mValue = value;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mValue;
    }
}
