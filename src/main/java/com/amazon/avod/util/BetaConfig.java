package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Config value getters for early access or open beta rollouts.
 */
public class BetaConfig extends ConfigBase {

    /**
     * Server-side switch that makes isInternalBeta and isExternalBeta, and therefore isBeta,
     * return false whatever the other flags say.
     */
    private final ConfigurationValue<Boolean> mIsBetaDisabled =
            newBooleanConfigValue("BetaConfig_IsBetaDisabled", false, ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mIsCustomerInBeta =
            newBooleanConfigValue("BetaConfig_IsCustomerInBeta", false, ConfigType.ACCOUNT);
    /**
     * The string value is split on ";" into the set checked by
     * updateBetaStatusBasedOnCurrentlyPlayingVCID.
     */
    private final ConfigurationValue<Set<String>> mBetaVCIDSet =
            newStringSetConfigValue("BetaConfig_BetaVCIDSet", "", ";", ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mIsDebugSettingsEnabled =
            newBooleanConfigValue("BetaConfig_IsDebugSettingsEnabled", false, ConfigType.PERSISTENT);
    private final ConfigurationValue<String> mGooglePlayTestTrackUrl =
            newStringConfigValue("BetaConfig_GooglePlayTestTrackUrl",
                    "https://play.google.com/apps/testing/com.amazon.avod.thirdpartyclient", ConfigType.SERVER);

    /**
     * These flags live only in memory for the life of this instance; nothing here persists them or
     * sets them back to false.
     */
    private boolean mIsCustomerPlayingBetaVCID = false;
    private boolean mIsApkInternalBeta = false;
    private boolean mIsApkExternalBeta = false;

    protected BetaConfig() {
        super("BetaConfig");
    }

    /**
     * Get the singleton instance.
     * @return the singleton instance of this class.
     */
    public static BetaConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Enable debug settings.
     */
    public void enableDebugSettings() {
        // No method in this class turns debug settings off again.
        mIsDebugSettingsEnabled.updateValue(true);
    }

    /**
     * Enable external beta configuration settings.
     */
    public void enableExternalBetaConfiguration() {
        DLog.logf("Enabling external beta configuration settings: this should only occur on external BETA flavor APKs");
        mIsApkExternalBeta = true;
    }

    /**
     * Enable internal beta configuration settings.
     */
    public void enableInternalBetaConfiguration() {
        DLog.logf("Enabling internal beta configuration settings: this should only occur on internal BETA flavor APKs");
        mIsApkInternalBeta = true;
    }

    /**
     * Get the Google Play test track url.
     * @return Google Play test track url for this app.
     */
    @Nonnull
    public String getGooglePlayTestTrackUrl() {
        return mGooglePlayTestTrackUrl.getValue();
    }

    /**
     * Determines whether the app is a beta.
     * @return true if it is a beta, false otherwise.
     */
    public boolean isBeta() {
        return isInternalBeta() || isExternalBeta();
    }

    /**
     * Returns currently set status of debug settings.
     * @return whether debug settings are enabled.
     */
    public boolean isDebugSettingsEnabled() {
        return mIsDebugSettingsEnabled.getValue();
    }

    /**
     * Determines whether this is a external beta for everyone and if it is not turned off.
     * @return true if it is an external beta
     */
    public boolean isExternalBeta() {
        // If beta has been globally disabled, return false
        if (mIsBetaDisabled.getValue()) {
            return false;
        }
        return mIsApkExternalBeta;
    }

    /**
     * Determines whether this user is an internal beta customer and if the global beta config isn't turned off.
     * @return true if this customer is an internal beta customer
     */
    public boolean isInternalBeta() {
        // If beta has been globally disabled, return false
        if (mIsBetaDisabled.getValue()) {
            return false;
        }
        // Any one of the three sources is enough: account config, a matched VCID, or an internal
        // beta APK.
        return mIsCustomerInBeta.getValue() || mIsCustomerPlayingBetaVCID || mIsApkInternalBeta;
    }

    /**
     * Update the status of beta based on a VCID that a customer is currently playing.
     * @param vcid last VCID specified through the player.
     */
    public void updateBetaStatusBasedOnCurrentlyPlayingVCID(@Nullable final String vcid) {
        // A null VCID leaves the current beta status unchanged.
        if (vcid == null) {
            return;
        }
        for (final String betaVcid : mBetaVCIDSet.getValue()) {
            // The match ignores case; after a match the status stays true, and a later
            // non-matching VCID does not clear it.
            if (betaVcid.equalsIgnoreCase(vcid)) {
                mIsCustomerPlayingBetaVCID = true;
                return;
            }
        }
    }

    private static class SingletonHolder {
        /**
         * Created on the first getInstance call through the holder-class idiom, which makes
         * initialization thread-safe without locking.
         */
        private static final BetaConfig INSTANCE = new BetaConfig();
    }
}
