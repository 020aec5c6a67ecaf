package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Breaks playback metrics down by the kind of content played.
 */
public enum ContentTypePivot implements MetricParameter {
    VOD("VOD"),
    LIVE("Live");

    private final String mReportableString;

    ContentTypePivot(@Nonnull final String reportableString) {
        mReportableString = reportableString;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
