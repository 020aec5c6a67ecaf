package com.amazon.avod.inappupdate;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;

/**
 * Exposes configuration for Google Play In App Update capability, backed by SERVER and INTERNAL
 * config values.
 */
public class GooglePlayInAppUpdateConfig extends ServerConfigBase {
    /**
     * This determines the Google Play In-App Update behavior (Blocking/Non-blocking/No Action).
     */
    private final ConfigurationValue<InAppUpdateMode> mInAppUpdateMode = newEnumConfigValue(
            "googlePlayInAppUpdateMode", InAppUpdateMode.NO_ACTION, InAppUpdateMode.class, ConfigType.SERVER
    );

    private final ConfigurationValue<Boolean> mIsInAppUpdateEnabled = newBooleanConfigValue(
            "googlePlayInAppUpdateEnabled", false, ConfigType.SERVER
    );

    private final ConfigurationValue<String> mRedirectUrl = newStringConfigValue(
            "googlePlayInAppUpdateRedirectUrl", "http://play.google.com/store/apps/details?id=com" +
                    ".amazon.avod.thirdpartyclient", ConfigType.SERVER
    );

    /**
     * Measured in hours, while the last-displayed timestamp is in seconds. The default 24 h equals
     * 86,400 s.
     */
    private final ConfigurationValue<Integer> mNonBlockingDialogIntervalHours = newIntConfigValue(
            "inAppUpdateNonBlockingDialogIntervalHours", 24, ConfigType.SERVER
    );

    /**
     * INTERNAL, so this is written locally by updateNonBlockingDialogLastDisplayedSeconds rather
     * than served. The default 0 is returned until the first update.
     */
    private final ConfigurationValue<Long> mNonBlockingDialogLastDisplayedSeconds = newLongConfigValue(
            "inAppUpdateNonBlockingDialogLastDisplaySeconds", 0L, ConfigType.INTERNAL
    );

    /**
     * Private so the only instance is the one from getInstance.
     */
    private GooglePlayInAppUpdateConfig() {
    }

    /**
     * Returns singleton instance of {@link GooglePlayInAppUpdateConfig}, creating it if needed.
     */
    public static GooglePlayInAppUpdateConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return specific InAppUpdateMode
     */
    public InAppUpdateMode getInAppUpdateMode() {
        return mInAppUpdateMode.getValue();
    }

    /**
     * @return a boolean value to indicate whether GooglePlayInAppUpdate enabled or disabled
     */
    public boolean getIsInAppUpdateEnabled() {
        return mIsInAppUpdateEnabled.getValue();
    }

    /**
     * @return the Uri for Google Play Store
     */
    public String getRedirectUrl() {
        return mRedirectUrl.getValue();
    }

    @Nonnegative
    public int geNonBlockingDialogIntervalHours() {
        return mNonBlockingDialogIntervalHours.getValue();
    }

    /**
     * @return Relative point-in-time when the non-blocking dialog was last displayed in seconds
     */
    @Nonnegative
    public long getNonBlockingDialogLastDisplayedSeconds() {
        return mNonBlockingDialogLastDisplayedSeconds.getValue();
    }

    /**
     * Updates the value of the last displayed timestamp with the current time.
     */
    public void updateNonBlockingDialogLastDisplayedSeconds() {
        // Stores whole seconds since the epoch, truncating: 90,500 ms becomes 90 s.
        mNonBlockingDialogLastDisplayedSeconds.updateValue(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    /**
     * Google Play In-App update modes.
     */
    public enum InAppUpdateMode {
        BLOCKING,
        NON_BLOCKING,
        NO_ACTION,
    }

    /**
     * The holder class initializes on the first getInstance call. JVM class initialization makes
     * that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static final GooglePlayInAppUpdateConfig INSTANCE = new GooglePlayInAppUpdateConfig();
    }
}
