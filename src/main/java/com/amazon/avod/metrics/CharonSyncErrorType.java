/*
 * Names the failure kinds of a Charon sync as metric parameters, each constant carrying the fixed
 * reportable string that metrics receive.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * The error types for Charon Sync failures
 */
public enum CharonSyncErrorType implements MetricParameter {
    SYNC_FAIL_SINCE_DOWNLOAD_DELETED("SyncFailSinceDownloadDeleted"),
    SYNC_FAIL_TO_DELETE_EXPIRED("SyncFailToDeleteExpired"),
    SYNC_FAIL_TO_FETCH("SyncFailToFetch"),
    SYNC_FAIL_TO_UPDATE_PERSISTENCE("SyncFailToUpdatePersistence"),
    MINUTES_TO_NEXT_SYNC_MISSING("MinutesToNextSyncMissing"),
    CHARON_SYNC_RESPONSE_ERROR("CharonSyncResponseError"),
    DISPLAY_MESSAGE_MISSING("DisplayMessageMissing");

    private final String mReportableName;

    private CharonSyncErrorType(final String reportableName) {
        this.mReportableName = reportableName;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Returns the constructor string rather than name(), so SYNC_FAIL_TO_FETCH reports as
        // SyncFailToFetch.
        return mReportableName;
    }
}
