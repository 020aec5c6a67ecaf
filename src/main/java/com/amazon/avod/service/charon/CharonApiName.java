package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * The download rights (Charon) service APIs called, as named in their metrics.
 */
public enum CharonApiName implements MetricParameter {
    RECORD("Record"),
    RELEASE("Release"),
    SYNC("Sync");

    private final String mReportableName;

    CharonApiName(@Nonnull final String reportableName) {
        mReportableName = reportableName;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableName;
    }
}
