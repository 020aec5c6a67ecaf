package com.amazon.avod.service.charon;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * The download rights (Charon) service APIs called, as named in their metrics.
 */
public enum CharonApiName implements MetricParameter {
    RECORD("Record", "/cdp/mobile/downloads/record/v1"),
    RELEASE("Release", "/cdp/mobile/downloads/release/v1"),
    SYNC("Sync", "/cdp/mobile/downloads/sync/v1");

    private final String mReportableName;
    private final String mApiPath;

    CharonApiName(@Nonnull final String reportableName, @Nonnull final String apiPath) {
        mReportableName = reportableName;
        mApiPath = apiPath;
    }

    /**
     * @return the URL path of this API, which also names its version
     */
    @Nonnull
    public String getApiPath() {
        return mApiPath;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableName;
    }
}
