package com.amazon.avod.sync;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Configuration values pertaining to sync service behaviors.
 */
public class SyncServiceConfig extends ConfigBase {
    private static class SingletonHolder {
        /**
         * Built on the first getInstance call through the holder class.
         */
        private static final SyncServiceConfig INSTANCE = new SyncServiceConfig();
    }

    /**
     * Volatile so threads other than the writer see the update; unlike the values below it is a
     * plain field, not a configuration value.
     */
    private volatile boolean mIsSessionActive = false;
    private final ConfigurationValue<Long> mSyncServiceTimerMins =
            newLongConfigValue("syncServiceTimerMinutes", 5, ConfigType.SERVER);
    private final ConfigurationValue<Long> mSyncServiceBackgroundTimerMins =
            newLongConfigValue("syncServiceBackgroundTimerMinutes", 90, ConfigType.SERVER);
    private final ConfigurationValue<Long> mSyncServiceForegroundDelayMillis =
            newLongConfigValue("syncServiceForegroundDelayMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mAllowSyncWhenScreenIsOff = newBooleanConfigValue("allowSyncWhenScreenIsOff", false, ConfigType.SERVER);

    // Charon fields
    private final ConfigurationValue<Long> mDownloadSyncDeleteExpiredContent =
            newLongConfigValue("downloadSyncDeleteExpiredContentTTLms", TimeUnit.HOURS.toMillis(12), ConfigType.SERVER);
    private final ConfigurationValue<Long> mDownloadSyncRefreshLicense =
            newLongConfigValue("downloadSyncRefreshLicenseTTLms", TimeUnit.HOURS.toMillis(12), ConfigType.SERVER);
    private final ConfigurationValue<Long> mDownloadSyncRefreshMetadata =
            newLongConfigValue("downloadSyncRefreshMetadataTTLms", TimeUnit.DAYS.toMillis(7), ConfigType.SERVER);
    private final ConfigurationValue<Long> mDownloadSyncDownloadImages =
            newLongConfigValue("downloadSyncDownloadImagesTTLms", TimeUnit.HOURS.toMillis(4), ConfigType.SERVER);
    private final ConfigurationValue<Long> mDownloadSyncMissingLicense =
            newLongConfigValue("downloadSyncMissingLicenseTTLms", TimeUnit.HOURS.toMillis(4), ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mAllowBackgroundWANSync = newBooleanConfigValue("allowBackgroundWANSync", false, ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mAllowBackgroundWifiSync = newBooleanConfigValue("allowBackgroundWifiSync", true, ConfigType.SERVER);

    // User activity timeout
    private final ConfigurationValue<Long> mLastUserActivityTimeMillis = newLongConfigValue("syncServiceLastUserActivityTimeMillis", -1L, ConfigType.INTERNAL);
    /**
     * Default 30 days, i.e. 2,592,000,000 ms.
     */
    private final ConfigurationValue<Long> mSyncServiceInactivityThreshold = newLongConfigValue("syncServiceInactivityThresholdMillis", TimeUnit.DAYS.toMillis(30), ConfigType.SERVER);

    // CharonActionManager's values
    private final ConfigurationValue<Long> mNextCharonSyncTimeEpoch =
            newLongConfigValue("downloadNextCharonSyncTimeEpoch", 0L, ConfigType.INTERNAL);
    private final ConfigurationValue<Long> mLastCharonSyncTimeEpoch =
            newLongConfigValue("downloadLastCharonSyncTimeEpoch", 0L, ConfigType.INTERNAL);

    // Download sync config values
    private final ConfigurationValue<Long> mDownloadSyncDelayAfterPlaybackSecs =
            newLongConfigValue("downloadSyncDelayAfterPlaybackSecs", 15L, ConfigType.SERVER);
    private final ConfigurationValue<Long> mMinimumMinutesToNextSync =
            newLongConfigValue("minimumMinutesToNextSync", 30L, ConfigType.SERVER);
    private final ConfigurationValue<Long> mMinimumSyncActionTtlMillis =
            newLongConfigValue("minimumSyncActionTtlMillis", TimeUnit.MINUTES.toMillis(30L), ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mAllowCharonSync =
            newBooleanConfigValue("allowCharonSync", true, ConfigType.SERVER);

    /**
     * Milliseconds to wait between sync attempts for the delete expired content download action.
     */
    @Nonnegative
    public long getDownloadDeleteExpiredContentSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncDeleteExpiredContent);
    }

    /**
     * Milliseconds to wait between sync attempts for the fetch images download action.
     */
    @Nonnegative
    public long getDownloadFetchImagesSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncDownloadImages);
    }

    /**
     * Milliseconds to wait between sync attempts for the missing license download action.
     */
    @Nonnegative
    public long getDownloadMissingLicenseCheckFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncMissingLicense);
    }

    /**
     * Milliseconds to wait between sync attempts for the refresh license download action.
     */
    @Nonnegative
    public long getDownloadRefreshLicenseSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncRefreshLicense);
    }

    /**
     * Milliseconds to wait between sync attempts for the refresh metadata download action.
     */
    @Nonnegative
    public long getDownloadRefreshMetadataSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncRefreshMetadata);
    }

    /**
     * Returns the given TTL value, weakly checking that it is not negative.
     *
     * @param ttlValue The specified value to check.
     */
    @Nonnegative
    private long getDownloadSyncActionFrequencyOrMinimum(
            final @Nonnull ConfigurationValue<Long> ttlValue) {
        // All five download-action getters go through here, so a negative server value is checked
        // the same way and the message names the offending configuration key.
        return Preconditions2.checkNonNegativeWeakly(
                ttlValue.getValue(),
                0,
                "Do not set the minimum sync frequency to a negative value: " + ttlValue.getKey());
    }

    /**
     * @return The singleton instance of this class.
     */
    public static SyncServiceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean getAllowCharonSync() {
        return mAllowCharonSync.getValue();
    }

    /**
     * @return Current value of {@link #mLastCharonSyncTimeEpoch}.
     */
    @Nonnegative
    public long getLastCharonSyncTimeEpoch() {
        return mLastCharonSyncTimeEpoch.getValue();
    }


    /** @see #mDownloadSyncDelayAfterPlaybackSecs */
    public long getDownloadSyncDelayAfterPlaybackSecs() {
        return mDownloadSyncDelayAfterPlaybackSecs.getValue();
    }

    /** @see #mMinimumMinutesToNextSync */
    public long getMinimumMinutesToNextSync() {
        return mMinimumMinutesToNextSync.getValue();
    }

    /** @see #mMinimumSyncActionTtlMillis */
    public long getMinimumSyncActionTtlMillis() {
        return mMinimumSyncActionTtlMillis.getValue();
    }

    /** @see #mNextCharonSyncTimeEpoch */
    @Nonnegative
    public long getNextCharonSyncTimeEpoch() {
        return mNextCharonSyncTimeEpoch.getValue();
    }

    /**
     * @return the SyncService timer, in seconds, used to wake up and perform a sync while the app
     * is backgrounded.
     */
    public long getSyncServiceBackgroundTimerSeconds() {
        // Stored in minutes and converted here; the default 90 minutes gives 5,400 seconds.
        return TimeUnit.MINUTES.toSeconds(mSyncServiceBackgroundTimerMins.getValue());
    }

    public long getSyncServiceForegroundDelayMillis() {
        return mSyncServiceForegroundDelayMillis.getValue();
    }

    /**
     * @return the SyncService timer, in seconds, used to wake up and perform a sync.
     */
    public long getSyncServiceTimerSeconds() {
        // The default 5 minutes gives 300 seconds; the scheduler hands this number of seconds to
        // ContentResolver.addPeriodicSync.
        return TimeUnit.MINUTES.toSeconds(mSyncServiceTimerMins.getValue());
    }

    /**
     * Checks whether a user session is active.
     *
     * @return true if the current app session is active; false otherwise.
     */
    public boolean isActiveSession() {
        return mIsSessionActive;
    }

    /**
     * Checks whether an AVUser is active based on their last activity and the allowable time
     * threshold.
     *
     * @return true if the user is active; false otherwise.
     */
    public boolean isActiveUser() {
        final long threshold = mSyncServiceInactivityThreshold.getValue();
        final long activity = mLastUserActivityTimeMillis.getValue();
        final long delta;

        // The -1 default means no activity was ever recorded, so the user counts as inactive.
        if (activity >= 0) {
            delta = System.currentTimeMillis() - activity;
        } else {
            return false;
        }

        // A timestamp in the future, such as after the clock moved back, also counts as inactive.
        // Example: activity one day ago gives a delta of 86,400,000 ms, below the 2,592,000,000 ms
        // default, so the user is active.
        if (delta >= 0) {
            return delta < threshold;
        } else {
            return false;
        }
    }

    /** @see #mLastCharonSyncTimeEpoch */
    public void setLastCharonSyncTimeEpoch(@Nonnegative final long newValue) {
        // Negative epochs are rejected before storing; the stored default is 0.
        Preconditions2.checkNonNegative(newValue, "lastCharonSyncTimeEpoch");
        mLastCharonSyncTimeEpoch.updateValue(newValue);
    }

    /** @see #mNextCharonSyncTimeEpoch */
    public void setNextCharonSyncTimeEpoch(@Nonnegative final long newValue) {
        // Same rule as the last-sync epoch: negative values are rejected, and the default is 0.
        Preconditions2.checkNonNegative(newValue, "nextCharonSyncTimeEpoch");
        mNextCharonSyncTimeEpoch.updateValue(newValue);
    }

    /**
     * @return true if we should schedule periodic sync when the app is backgrounded and on a WAN connection.
     */
    public boolean shouldAllowBackgroundWANSync() {
        return mAllowBackgroundWANSync.getValue();
    }

    /**
     * @return true if we should schedule periodic sync when the app is backgrounded and on a WiFi connection.
     */
    public boolean shouldAllowBackgroundWifiSync() {
        return mAllowBackgroundWifiSync.getValue();
    }

    /**
     * @return true if we can sync while the app is in background and the device's screen is off
     */
    public boolean shouldAllowSyncWhenScreenIsOff() {
        return mAllowSyncWhenScreenIsOff.getValue();
    }

    /**
     * Set the user active state of the current AVUser.
     */
    void updateLastUserActivityTimeMillis() {
        final long now = System.currentTimeMillis();

        // Everything is multi-threaded here, but avoiding synchronizing.  User activity
        // can happen on more than one thread, so synchronizing only the write to protect
        // against partial read/write wouldn't do us any good.
        // First write the new timestamp, then mark the session as being active.
        mLastUserActivityTimeMillis.updateValue(now);
        // Nothing in this class sets the flag back to false, so once activity is recorded the
        // session stays active for the life of this instance.
        mIsSessionActive = true;
    }

    @VisibleForTesting
    SyncServiceConfig() {
        super("aiv.syncServiceConfig");

    }
}
