package com.amazon.avod.media.download.internal;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.TtlConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Provides configuration values for the download queue.
 */
public class DownloadQueueConfig extends MediaConfigBase {
    /**
     * Request code 0 and the fixed action make every call yield the same PendingIntent identity,
     * so rescheduling replaces the earlier wakeup instead of adding another.
     */
    private static final int RETRY_DOWNLOAD_REQUEST_CODE = 0;
    /**
     * FLAG_UPDATE_CURRENT keeps the existing PendingIntent and refreshes its extras rather than
     * creating a second one.
     */
    private static final int RETRY_DOWNLOAD_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;
    public static final TimeSpan BASE_RETRY_TIME_SPAN = TimeSpan.fromSeconds(3.0);
    public static final TimeSpan MAX_RETRY_TIME_SPAN = TimeSpan.fromHours(24);
    /**
     * With the default 3 s base and 24 h cap, attempts 12 and 13 already sit at the cap.
     */
    public static final int MAX_RETRY_ATTEMPTS = 13;
    public static final String RETRY_DOWNLOAD_ACTION = "com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK";
    public static final int REQUIRED_SIGNAL_STRENGTH = 1;
    /**
     * Default for the retry blacklist config. Entries are enum names and getName() strings, so
     * renaming any of these codes changes which errors match.
     */
    public static final ImmutableSet<String> RETRY_ERROR_CODE_BLACKLIST = ImmutableSet.of(
        ContentException.ContentError.INVALID_GEO_IP.name(),
        ContentException.ContentError.DISK_FULL.name(),
        ContentException.ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS.name(),
        ContentException.ContentError.DOWNLOAD_NOT_OWNED.name(),
        ContentException.ContentError.SERVICE_ERROR.name(),
        DownloadErrorCode.INTERNAL_DISK_FULL.getName(),
        DownloadErrorCode.EXTERNAL_DISK_FULL.getName(),
        DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE.getName(),
        DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE.getName(),
        DownloadErrorCode.NO_SERVER_ENTITLEMENTS.getName(),
        DownloadErrorCode.AV_MARKETPLACE_CHANGE.getName(),
        PurchaseErrorCode.PURCHASE_CHARGE_ERROR.getName()
    );

    /**
     * The base of the exponential back-off between retries of a download after a recoverable error.
     */
    private final TimeConfigurationValue mErroredDownloadBaseRetryDuration =
        newTimeConfigurationValue("download_erroredDownloadBaseRetryDuration", BASE_RETRY_TIME_SPAN, TimeUnit.SECONDS);

    /**
     * The maximum amount of time to wait before a retry of a download after a recoverable error.
     */
    private final TimeConfigurationValue mErroredDownloadMaxRetryDuration =
        newTimeConfigurationValue("download_erroredDownloadMaxRetryDuration", MAX_RETRY_TIME_SPAN, TimeUnit.SECONDS);

    /**
     * The maximum number of times a download should be retried after a recoverable error.
     */
    private final ConfigurationValue<Integer> mErroredDownloadMaxRetryAttempts =
        newIntConfigValue("download_erroredDownloadMaxRetryAttempts", MAX_RETRY_ATTEMPTS);

    /**
     * Minimum signal strength of the network link on the device in order to retry errored downloads
     */
    private final ConfigurationValue<Integer> mRetryErroredDownloadRequiredSignalStrength =
        newIntConfigValue("playback_signalStrengthToRetryErroredDownload", REQUIRED_SIGNAL_STRENGTH);

    /**
     * A set of error codes that should not be retried
     */
    private final ConfigurationValue<Set<String>> mRetryErroredDownloadErrorCodeBlacklist =
        newSemicolonDelimitedStringSetConfigurationValue("download_retryErrorCodeBlacklist", RETRY_ERROR_CODE_BLACKLIST.toArray(new String[0]));

    /**
     * A set of error codes for which the download is marked errored and must be deleted.
     */
    private final ConfigurationValue<Set<String>> mMarkErroredMustDeleteDownload =
        newSemicolonDelimitedStringSetConfigurationValue("download_markErroredMustDeleteDownload",
            new String[] {PurchaseErrorCode.PURCHASE_CHARGE_ERROR.getName()});

    /**
     * A boolean to decide whether delete the download when the customer no longer owns the download.
     */
    private final ConfigurationValue<Boolean> mDeleteOnDownloadNotOwned =
            newBooleanConfigValue("download_deleteOnDownloadNotOwned", false);

    /**
     * A boolean to decide whether to check the internal download availability.
     */
    private final ConfigurationValue<Boolean> mShouldCheckInternalDownloadAvailability =
            newBooleanConfigValue("shouldCheckInternalDownloadAvailability", true);

    /**
     * A boolean to decide whether to use fake fvod detection.
     */
    private final ConfigurationValue<Boolean> mShouldUseFakeFvodDetection =
            newBooleanConfigValue("shouldUseFakeFvodDetection", true);

    /**
     * A value representing the initial estimated rtw value for downloads.
     */
    private final TimeConfigurationValue mInitialRtwEstimatedTime =
            newTimeConfigurationValue("playback_initialRtwEstimationForDownload", TimeSpan.fromSeconds(10.0), TimeUnit.SECONDS);

    /**
     * Blacklisted qos reporting event subtypes
     */
    private final ConfigurationValue<Set<String>> mQosReportingEventSubtypeBlacklist =
            newSemicolonDelimitedStringSetConfigurationValue("download_qosReportingEventSubtypeBlacklist", new String[] {});

    /**
     * TTL defaults to one day (86,400,000 ms). The last-ran timestamp is an INTERNAL config value
     * starting at 0.
     */
    private final TtlConfig mAvailabilityBaselineTtlConfig =
            new TtlConfig(
                newLongConfigValue("download_availabilityBaselineTtlMillis", TimeUnit.DAYS.toMillis(1)),
                newLongConfigValue("download_availabilityBaselineLastRanMillis", 0L, ConfigType.INTERNAL)
            );

    @Nonnull
    public TtlConfig getAvailabilityBaselineTtlConfig() {
        return mAvailabilityBaselineTtlConfig;
    }

    @Nonnull
    public TimeSpan getBaseRetryDuration() {
        return mErroredDownloadBaseRetryDuration.getValue();
    }

    public int getErroredDownloadMaxRetryAttempts() {
        return mErroredDownloadMaxRetryAttempts.getValue();
    }

    @Nonnull
    public TimeSpan getInitialRtwEstimatedTime() {
        return mInitialRtwEstimatedTime.getValue();
    }

    @Nonnull
    public Set<String> getMarkErroredMustDeleteDownload() {
        return mMarkErroredMustDeleteDownload.getValue();
    }

    /**
     * Default is 24 h, that is 86,400,000 ms.
     */
    @VisibleForTesting
    long getMaxRetryDurationMs() {
        return mErroredDownloadMaxRetryDuration.getValue().getTotalMilliseconds();
    }

    /**
     * Every caller gets the same broadcast identity, so cancelling it through one caller's copy
     * also affects the others.
     */
    @Nonnull
    public PendingIntent getPendingIntentForWakeupAlarm(final Context context) {
        final Intent intent = new Intent(RETRY_DOWNLOAD_ACTION);
        return PendingIntent.getBroadcast(context, RETRY_DOWNLOAD_REQUEST_CODE, intent, RETRY_DOWNLOAD_FLAGS);
    }

    @Nonnull
    public Set<String> getQosReportingEventSubtypeBlacklist() {
        return mQosReportingEventSubtypeBlacklist.getValue();
    }

    /**
     * Returns the exponential back-off time in milliseconds for retry attempt n.
     *
     * @param retryAttempt iteration of the retry attempt, starting at 1
     * @return exponential back-off time in milliseconds
     */
    public long getRetryDurationMsForRetryAttempt(final @Positive int retryAttempt) {
        // Attempt 1 always returns 0, so the first retry after the initial failure is immediate.
        long retryDurationMs = 0;
        // Attempt numbers start at 1. Zero or negative input is rejected before any math runs.
        Preconditions2.checkPositive(retryAttempt, "Retry attempt must be a positive integer!");
        if (retryAttempt >= 2) {
            // The first retry after initial attempt should have duration of 0 milliseconds
            long retryDurationSeconds;

            // Both durations are read as whole seconds on each call, so config changes take effect
            // on the next computation.
            final int baseTotalSeconds = mErroredDownloadBaseRetryDuration.getValue().getTotalSeconds();
            final int maxTotalSeconds = mErroredDownloadMaxRetryDuration.getValue().getTotalSeconds();

            // Delay is base^(attempt-1) seconds. With base 3: attempt 2 gives 3 s, attempt 3 gives
            // 9 s, attempt 11 gives 59,049 s, and attempt 12 gives 177,147 s, which is over the
            // 86,400 s cap. A base of 1 always gives 1 s. A double too large for long casts to
            // Long.MAX_VALUE, which also lands in the cap branch.
            retryDurationSeconds = (long)Math.pow(baseTotalSeconds, retryAttempt - 1);
            // Detect overflow to negative value or when retryDurationSeconds already exceeds maxTotalSeconds
            if (retryDurationSeconds <= maxTotalSeconds && retryDurationSeconds >= 0) {
                retryDurationMs = TimeUnit.SECONDS.toMillis(retryDurationSeconds);
            } else {
                // Capped: with the default maximum this returns 86,400,000 ms.
                retryDurationMs = TimeUnit.SECONDS.toMillis(maxTotalSeconds);
            }
        }
        return retryDurationMs;
    }

    @Nonnull
    public Set<String> getRetryErroredDownloadErrorCodeBlacklist() {
        return mRetryErroredDownloadErrorCodeBlacklist.getValue();
    }

    public int getRetryErroredDownloadRequiredSignalStrength() {
        return mRetryErroredDownloadRequiredSignalStrength.getValue();
    }

    public boolean shouldCheckInternalDownloadAvailability() {
        return mShouldCheckInternalDownloadAvailability.getValue();
    }

    public boolean shouldDeleteOnDownloadNotOwned() {
        return mDeleteOnDownloadNotOwned.getValue();
    }

    public boolean shouldUseFakeFvodDetection() {
        return mShouldUseFakeFvodDetection.getValue();
    }
}
