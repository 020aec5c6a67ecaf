/*
 * Decides whether DRM auto recovery applies to a media exception, and whether a DRM subsystem
 * reset should happen, by combining configuration values with an in-memory exception tracker.
 * Callers report exceptions through notifyException, ask shouldHandle for each exception and ask
 * shouldReset once the tracker's threshold is breached, then record a reset with
 * incrementAutoResetCount. The nested config holds the reset counter and the last-reset timestamp
 * as internal configuration values. getAutoResetCount clears both once the last reset is older
 * than the max reset window, so the reset cap applies per window. The process shares one policy
 * through the holder class.
 */
package com.amazon.avod.drm.autorecovery;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.SlidingWindowConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * To determine if DRM auto recovery should be handled, reset, etc.
 */
class DrmAutoRecoveryPolicy {

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
     * initialization makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static final DrmAutoRecoveryPolicy INSTANCE = new DrmAutoRecoveryPolicy(AutoResetConfig.getInstance());
    }

    private final AutoResetConfig mAutoResetConfig;
    private final DrmAutoRecoveryExceptionTracker mExceptionTracker;
    /**
     * Serializes reporting into the tracker and threshold checks on it, so shouldReset sees a
     * consistent state while notifyException runs on other threads.
     */
    private final Object mExceptionTrackerMutex = new Object();

    @VisibleForTesting
    DrmAutoRecoveryPolicy(final AutoResetConfig autoResetConfig) {
        // The production path gets a fresh tracker, while the two-argument constructor lets tests
        // inject their own.
        this(autoResetConfig, new DrmAutoRecoveryExceptionTracker());
    }

    @VisibleForTesting
    DrmAutoRecoveryPolicy(final AutoResetConfig autoResetConfig, final DrmAutoRecoveryExceptionTracker exceptionTracker) {
        mAutoResetConfig = autoResetConfig;
        mExceptionTracker = exceptionTracker;
    }

    public static DrmAutoRecoveryPolicy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean getDrmAutoRecoveryEnabled(final boolean networkStatus) {
        final boolean isDrmAutoRecEnabledConfig = mAutoResetConfig.getDrmAutoRecoveryEnabled();
        // Recovery needs both the config flag and a connection, so an enabled config on an offline
        // device still yields false.
        final boolean isAutoReset = isDrmAutoRecEnabledConfig && networkStatus;
        DLog.logf("getDrmAutoRecoveryEnabled = %b hasCocnnection: %b AutoRecoveryEnabled: %b",
                isAutoReset, networkStatus, isDrmAutoRecEnabledConfig);
        return isAutoReset;
    }

    public void incrementAutoResetCount() {
        // Delegates so the counter and its timestamp are updated together inside the config.
        mAutoResetConfig.incrementAutoResetCount();
    }

    public void notifyException(final MediaException exception) {
        synchronized (mExceptionTrackerMutex) {
            mExceptionTracker.reportException(exception);
        }
    }

    /**
     * Whether a specific MediaException should be handled by DrmAutoRecovery.
     */
    public boolean shouldHandle(final MediaException exception) {
        final boolean exceptionTracked = mExceptionTracker.isTracked(exception);
        // Reading the count may clear it first when the window has lapsed. With the default max of
        // 3, counts 0, 1 and 2 allow handling and 3 blocks it until the 24-hour window since the
        // last reset passes.
        final boolean autoResetCountLimitNotBreached = (mAutoResetConfig.getAutoResetCount() <
                mAutoResetConfig.getDrmAutoRecoveryMaxResets());
        // The exception must be tracked and the reset cap must not be reached, so an untracked
        // error is never handled whatever the count.
        final boolean shouldHandle = exceptionTracked && autoResetCountLimitNotBreached;
        DLog.logf("Exception from DRM subsystem, ExceptionErrorCode: %d, shouldHandle = %b. istracked: %b isResetCountLessThanMax: %b",
                exception.getIntegerErrorCode(), shouldHandle, exceptionTracked, autoResetCountLimitNotBreached);
        return shouldHandle;
    }

    /**
     * Whether a reset of the DRM subsystem should be carried out.
     */
    public boolean shouldReset() {
        synchronized (mExceptionTrackerMutex) {
            // Checked under the same lock as notifyException, so a report cannot interleave with
            // this decision.
            final boolean shouldReset = mExceptionTracker.isThresholdBreached();
            DLog.logf("Attempting to reset DRM subsystem, Should Reset = %b", shouldReset);
            return shouldReset;
        }
    }

    /**
     * Supplies config for DRM Auto Recovery.
     */
    @VisibleForTesting
    static class AutoResetConfig extends MediaConfigBase implements SlidingWindowConfig {
        /**
         * Eagerly created single config, shared by the policy singleton through getInstance.
         */
        private static final AutoResetConfig INSTANCE = new AutoResetConfig();

        /**
         * Exception error codes that characterize a DRM subsystem failure.
         */
        private final ConfigurationValue<Set<String>> mDrmAutoRecoveryErrorSet =
                newSemicolonDelimitedStringSetConfigurationValue("drm_autoRecoveryErrorSet", new String[]{});

        /**
         * Internal value to track number of auto resets within the max reset window.
         */
        private ConfigurationValue<Integer> mAutoResetCount =
                newIntConfigValue("drm_autoRecoveryResetCount", 0, ConfigType.INTERNAL);

        /**
         * Internal value, tracks last time DRM subsystem reset was triggered.
         */
        private TimeConfigurationValue mAutoResetLastTimestamp =
                newTimeConfigurationValue("drm_autoRecoveryResetLastTimestamp", TimeSpan.ZERO, TimeUnit.HOURS,
                        ConfigType.INTERNAL);

        /**
         * Length of the sliding window, 5 minutes by default, exposed through
         * getSlidingWindowLength.
         */
        private final TimeConfigurationValue mDrmAutoRecoveryWindowLength =
                newTimeConfigurationValue("drm_autoRecoveryWindowLengthMinutes", TimeSpan.fromMinutes(5), TimeUnit.MINUTES);

        /**
         * Cap on resets within one max reset window, 3 by default, compared against the count in
         * shouldHandle.
         */
        private final ConfigurationValue<Integer> mDrmAutoRecoveryMaxResets =
                newIntConfigValue("drm_autoRecoveryMaxResets", 3);

        /**
         * Once the last reset is older than this span, 24 hours by default, getAutoResetCount
         * clears the counter and timestamp.
         */
        private final TimeConfigurationValue mDrmAutoRecoveryMaxResetWindowLength =
                newTimeConfigurationValue("drm_autoRecoveryMaxResetWindowLengthHours", TimeSpan.fromHours(24), TimeUnit.HOURS);

        /**
         * Threshold exposed through getSlidingWindowThreshold, 1 by default.
         */
        private final ConfigurationValue<Integer> mDrmAutoRecoveryResetThreshold =
                newIntConfigValue("drm_autoRecoveryResetThreshold", 1);

        /**
         * Global configuration to enable DRM Auto Recovery.
         */
        private final ConfigurationValue<Boolean> mDrmAutoRecoveryEnabled =
                newBooleanConfigValue("drm_autoRecoveryEnabled", false);

        /**
         * Private, so getInstance is the only way to get a config from outside this class.
         */
        private AutoResetConfig() { }

        public static AutoResetConfig getInstance() {
            return INSTANCE;
        }

        /**
         * Reset counter and timestamp.
         */
        private void reInitializeAutoResetConfigs() {
            reInitializeAutoResetCount();
            // Clears the timestamp together with the count, so neither survives from a lapsed
            // window.
            setAutoResetLastTimestamp(TimeSpan.ZERO);
        }

        /**
         * Reset auto reset count.
         */
        private void reInitializeAutoResetCount() {
            mAutoResetCount.updateValue(0);
        }

        private void setAutoResetLastTimestamp(final TimeSpan timeSpan) {
            mAutoResetLastTimestamp.updateValue(timeSpan);
        }

        /**
         * Returns the number of times DRM subsystem has auto reset within the max reset window.
         */
        public int getAutoResetCount() {
            /* Check if last request is older than the max reset window, if so, reinitialize config. */
            final TimeSpan diffSinceAutoReset = TimeSpan.difference(
                    TimeSpan.now(), getAutoResetLastTimestamp());
            final int autoResetCount;
            // Worked case with the 24-hour default: a last reset 25 hours ago takes this branch
            // and returns 0 after clearing the stored values, while one 23 hours ago returns the
            // stored count.
            if (diffSinceAutoReset.greaterThan(getDrmAutoRecoveryMaxResetWindowLength())) {
                 /* Reset counter and timestamp to 0. */
                reInitializeAutoResetConfigs();
                autoResetCount = 0;
            } else {
                autoResetCount = mAutoResetCount.getValue();
            }

            return autoResetCount;
        }

        public TimeSpan getAutoResetLastTimestamp() {
            return mAutoResetLastTimestamp.getValue();
        }

        /**
         * If Reset is enabled as a config.
         */
        public boolean getDrmAutoRecoveryEnabled() {
            return mDrmAutoRecoveryEnabled.getValue();
        }

        /**
         * The error code set specified to auto recover.
         */
        public Set<Integer> getDrmAutoRecoveryErrorConfig() {
            // Converts the configured string set into integer error codes; the default
            // configuration is an empty set.
            return createIntegerSetFromConfigurationValueStringSet(mDrmAutoRecoveryErrorSet);
        }

        public TimeSpan getDrmAutoRecoveryMaxResetWindowLength() {
            return mDrmAutoRecoveryMaxResetWindowLength.getValue();
        }

        public int getDrmAutoRecoveryMaxResets() {
            return mDrmAutoRecoveryMaxResets.getValue();
        }

        @Override
        public TimeSpan getSlidingWindowLength() {
            return mDrmAutoRecoveryWindowLength.getValue();
        }

        @Override
        public int getSlidingWindowThreshold() {
            return mDrmAutoRecoveryResetThreshold.getValue();
        }

        public void incrementAutoResetCount() {
            //Pull the count, and increment by 1
            final int autoResetCount = getAutoResetCount();
            // Builds on getAutoResetCount rather than the raw value, so a lapsed window restarts
            // the count. For example, a stored 3 with the last reset 30 hours ago becomes 1, not
            // 4.
            mAutoResetCount.updateValue(autoResetCount + 1);

            /* When auto reset is incremented, the timestamp is set to now. */
            setAutoResetLastTimestamp(TimeSpan.now());
        }
    }
}
