/*
 * Lists the download sync actions as metric parameters, each paired with a TTL key string that
 * only getSyncActionTtlKey exposes.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Types of download sync actions, each with the key of its sync TTL.
 *
 */
public enum DownloadSyncType implements MetricParameter {
    LICENSE_REFRESH("LastLicenseSyncMillis"),
    DELETE_EXPIRED_CONTENT("RentalDLCheckNextSyncMillis"),
    METADATA_REFRESH("RefreshMetadataSyncTTLMillis"),
    CHECK_LICENSE_STATE("LastLicenseMarkSyncMillis"),
    LICENSE_REPAIR("LastLicenseRepairMillis"),
    DOWNLOAD_IMAGES("LastImagesDownloadSyncMillis"),
    DISABLE("DisabledDownloadSyncMillis"),
    RETRY("RetryDisabledDownloadSyncMillis"),
    DISPLAY_MESSAGE("DownloadDisplayMessageSync");

    private final String mSyncActionTtlKey;

    private DownloadSyncType(final String syncActionTtlKey) {
        mSyncActionTtlKey = syncActionTtlKey;
    }

    public String getSyncActionTtlKey() {
        return mSyncActionTtlKey;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Metrics get the constant name, not the TTL key, so LICENSE_REFRESH reports as
        // LICENSE_REFRESH rather than LastLicenseSyncMillis.
        return name();
    }
}
