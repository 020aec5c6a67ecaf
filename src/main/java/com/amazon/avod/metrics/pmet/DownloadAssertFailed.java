package com.amazon.avod.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * Broken assumptions found when a download is read back, reported as values of the download
 * assert metric.
 */
public enum DownloadAssertFailed implements MetricParameter {
    /** An error code was stored with a download that is not in the error state. */
    BAD_ARG_BAD_STATE_FOR_ERROR_CODE("BadArg:BadStateForErrorCode"),
    /** A download in the error state was stored without an error code. */
    BAD_ARG_MISSING_ERROR_CODE("BadArg:MissingErrorCode");

    private final String mReportableString;

    DownloadAssertFailed(@Nonnull final String reportableString) {
        mReportableString = reportableString;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
