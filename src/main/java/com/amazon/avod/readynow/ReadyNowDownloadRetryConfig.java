/*
 * Holds the retry and deletion state for downloads. The retry limit (default 3) and the deletion
 * limit (default 2) are server-configured. The retry-attempt count and the per-identifier deletion
 * counts are internal config values. A deletion counter is created for an identifier on its first
 * increment. belowDeletionLimit and hasDeletedForRetry read these counters, and the reset methods
 * clear them.
 */
package com.amazon.avod.readynow;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class ReadyNowDownloadRetryConfig extends ConfigBase {
    private final ConfigurationValue<Integer> mRetryLimit;
    private final ConfigurationValue<Integer> mRetryAttempt;
    private final ConfigurationValue<Integer> mDeletionLimit;
    /**
     * Each entry's config value is registered under the identifier itself as its name.
     */
    private final HashMap<String, ConfigurationValue<Integer>> mDeletionsPerErroredUserDownload;

    public ReadyNowDownloadRetryConfig() {
        super("ReadyNowDownloadRetryConfig");
        mRetryLimit = newIntConfigValue("ReadyNowDownloadRetryLimit", 3, ConfigType.SERVER);
        mRetryAttempt = newIntConfigValue("ReadyNowDownloadRetryAttempt", 0, ConfigType.INTERNAL);
        mDeletionLimit = newIntConfigValue("ReadyNowDownloadDeletionLimit", 2, ConfigType.SERVER);
        mDeletionsPerErroredUserDownload = new HashMap<String, ConfigurationValue<Integer>>();
    }

    public boolean belowDeletionLimit(@Nonnull final String identifier) {
        // An identifier with no recorded deletions is always below the limit; with the default
        // limit 2, a count of 1 gives true and a count of 2 gives false.
        return (!mDeletionsPerErroredUserDownload.containsKey(identifier)
            || mDeletionsPerErroredUserDownload.get(identifier).getValue() < mDeletionLimit.getValue());
    }

    public Integer getRetryAttempt() {
        return mRetryAttempt.getValue();
    }

    public Integer getRetryLimit() {
        return mRetryLimit.getValue();
    }

    public boolean hasDeletedForRetry(@Nonnull final String identifier) {
        // An identifier absent from the map reports false.
        return (mDeletionsPerErroredUserDownload.containsKey(identifier)
            && mDeletionsPerErroredUserDownload.get(identifier).getValue() > 0);
    }

    public void incrementNumDeletions(@Nonnull final String identifier) {
        if (!mDeletionsPerErroredUserDownload.containsKey(identifier)) {
            // A new counter starts at 0 and is incremented to 1 just below, so the first call
            // leaves a count of 1.
            mDeletionsPerErroredUserDownload.put(identifier
                , newIntConfigValue(identifier, 0, ConfigType.INTERNAL));
        }
        final ConfigurationValue<Integer> configValue = mDeletionsPerErroredUserDownload.get(identifier);
        configValue.updateValue(configValue.getValue() + 1);
    }

    public void incrementRetryAttempt() {
        mRetryAttempt.updateValue(mRetryAttempt.getValue() + 1);
    }

    public void resetNumDeletions(@Nonnull final String identifier) {
        // Both the map entry and its internal config value are removed, so the next increment
        // starts again from 0.
        mDeletionsPerErroredUserDownload.remove(identifier);
        removeInternalConfigValue(identifier);
    }

    public void resetRetryAttempt() {
        // Only the retry-attempt counter is cleared; per-identifier deletion counts are left
        // unchanged.
        mRetryAttempt.updateValue(0);
    }
}
