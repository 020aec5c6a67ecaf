/*
 * Maps a download's owning app package name to a delivery type for quality reporting and to a
 * prefix for metric names. Both methods run the same ordered checks: ReadyNow, Freetime, the
 * package test on the injected AppUidManager, then the example app. An owner matching none is
 * passed to a weak-mode failure helper and still gets a result, so reporting goes on.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utility class to aid DownloadReporter
 */
public class DownloadReporterHelper {
    /**
     * The only instance state; the other package checks are static.
     */
    private final AppUidManager mAppUidManager;
    /**
     * Creates a downloadReporterHelper
     *
     * @param appUidManager used to identify the owning app of a download
     */
    @VisibleForTesting
    public DownloadReporterHelper(@Nonnull final AppUidManager appUidManager) {
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
    }

    /**
     * @param download download
     * @return the delivery type
     */
    DeliveryType getDeliveryType(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        DeliveryType deliveryType;

        final String ownerPackageName = download.getOwningAppPackageName();

        // The first matching check wins, so this order must match the one in getMetricNamePrefix.
        if (AppUidManager.isReadyNowPackage(ownerPackageName)) {
            deliveryType = DeliveryType.READYNOW;
        } else if (AppUidManager.isFreetimePackage(ownerPackageName)) {
            deliveryType = DeliveryType.FREETIME;
        } else if (mAppUidManager.isAIVPackage(ownerPackageName)) {
            // This and the example app both give DOWNLOAD; only their metric prefixes differ.
            deliveryType = DeliveryType.DOWNLOAD;
        } else if (AppUidManager.isExampleAppPackage(ownerPackageName)) {
            deliveryType = DeliveryType.DOWNLOAD;
        } else {
            Throwables2.propagateIfWeakMode("Download", "Unidentified download owner %s", ownerPackageName);
            // The counter name carries the owner, e.g. "com.foo" counts
            // "UnidentifiedDownloadOwner:com.foo".
            Profiler.reportCounterMetric(new SimpleCounterMetric(
                    String.format("UnidentifiedDownloadOwner:%s", ownerPackageName)));
            deliveryType = DeliveryType.DOWNLOAD;
        }

        return deliveryType;
    }

    /**
     * @param download download
     * @return the metric name prefix.
     */
    public String getMetricNamePrefix(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        final String ownerPackageName = download.getOwningAppPackageName();

        if (AppUidManager.isReadyNowPackage(ownerPackageName)) {
            return "ReadyNow:";
        } else if (AppUidManager.isFreetimePackage(ownerPackageName)) {
            return "Freetime:";
        } else if (mAppUidManager.isAIVPackage(ownerPackageName)) {
            return "AmazonVideo:";
        } else if (AppUidManager.isExampleAppPackage(ownerPackageName)) {
            return "SdkExample:";
        } else {
            Preconditions2.failWeakly("Unexpected download owner %s", ownerPackageName);
            // Unknown owners get their own prefix, e.g. "com.foo" gives "com.foo:", keeping their
            // metrics separate.
            return String.format("%s:", ownerPackageName);
        }
    }
}
