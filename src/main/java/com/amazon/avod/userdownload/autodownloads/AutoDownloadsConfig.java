package com.amazon.avod.userdownload.autodownloads;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.weblabs.ActiveWeblabs;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;

/**
 *
 * A singleton class to retrieve all auto downloads related config values
 */
public class AutoDownloadsConfig extends ConfigBase {
    private final DeviceProperties mDeviceProperties;
    private final MobileWeblab mMobileWeblab;

    /**
     * These server-side defaults must stay declared above the INTERNAL values below. Fields
     * initialise in declaration order, so the INTERNAL values can read them only because they are
     * already built.
     */
    private final ConfigurationValue<Boolean> mIsAutoDownloadsToggleOnDefaultValue = newBooleanConfigValue("isAutoDownloadsToggleOnDefaultValue", true, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mNextEpisodesToDownloadDefaultValue = newIntConfigValue("nextEpisodesToDownloadDefaultValue", 3, ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mIsDeleteWatchedDownloadsToggleOnDefaultValue = newBooleanConfigValue("isDeleteWatchedDownloadsToggleOnDefaultValue", true, ConfigType.SERVER);

    /**
     * The user's setting starts from the server default as read when this singleton is built. Once
     * it has been updated, the stored value is used instead of the server default.
     */
    private final ConfigurationValue<Boolean> mIsAutoDownloadsToggleOn = newBooleanConfigValue("isAutoDownloadsToggleOn", mIsAutoDownloadsToggleOnDefaultValue.getValue(), ConfigType.INTERNAL);
    private final ConfigurationValue<Integer> mNextEpisodesToDownload = newIntConfigValue("nextEpisodesToDownload", mNextEpisodesToDownloadDefaultValue.getValue(), ConfigType.INTERNAL);
    private final ConfigurationValue<Boolean> mIsDeleteWatchedDownloadsToggleOn = newBooleanConfigValue("isDeleteWatchedDownloadsToggleOn", mIsDeleteWatchedDownloadsToggleOnDefaultValue.getValue(), ConfigType.INTERNAL);
    /**
     * The default is 15 seconds, which is 15000 ms.
     */
    private final ConfigurationValue<Long> mCreditsDurationTime = newLongConfigValue("defaultCreditsDurationTime", TimeUnit.SECONDS.toMillis(15), ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mHasWatchedAutoDownloads = newBooleanConfigValue("hasWatchedAutoDownloadedEpisode", false, ConfigType.INTERNAL);

    private AutoDownloadsConfig() {
        super("aiv.AutoDownloadsConfig");
        mDeviceProperties = DeviceProperties.getInstance();
        // The lookup can yield null, and every use of mMobileWeblab below guards against that. If
        // the entry has another type, the cast throws and the singleton is never created.
        mMobileWeblab = ActiveWeblabs.getClientSdkWeblabs().get("AV_ANDROID_AUTO_DOWNLOADS_CLIENT_INTEGRATION_232357");
    }

    /**
     * Provides access to an instance of this class.
     */
    public static AutoDownloadsConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * @return the default credits duration time in ms
     */
    public long getDefaultCreditsDurationTimeInMs() {
        return mCreditsDurationTime.getValue();
    }

    /**
     * @return true if an episode that was auto-downloaded has been watched.
     */
    public boolean getHasWatchedAutoDownloads() {
        return mHasWatchedAutoDownloads.getValue();
    }

    /**
     * Returns the current number of next episodes that will be auto downloaded.
     */
    public int getNextEpisodesToDownload() {
        return mNextEpisodesToDownload.getValue();
    }

    /**
     * @return The current treatment for this weblab, WeblabTreatment.C by default.
     */
    public WeblabTreatment getTreatment() {
        // With no weblab the control treatment C is reported, which matches isAutoDownloadsEnabled
        // returning false.
        return (mMobileWeblab != null) ? mMobileWeblab.getCurrentTreatment() : WeblabTreatment.C;
    }

    /**
     * Returns whether auto downloads are enabled.
     */
    public boolean isAutoDownloadsEnabled() {
        // All three conditions must hold: a third-party device, a weblab that is present, and a
        // treatment other than control. A missing weblab counts as disabled.
        return mDeviceProperties.isThirdParty() && mMobileWeblab != null && (mMobileWeblab.getCurrentTreatment() != WeblabTreatment.C);
    }

    /**
     * Returns whether auto downloads is toggled on from the settings.
     */
    public boolean isAutoDownloadsToggleOn() {
        return mIsAutoDownloadsToggleOn.getValue();
    }

    /**
     * Returns whether delete watched downloads is toggled on from the settings.
     */
    public boolean isDeleteWatchedDownloadsToggleOn() {
        return mIsDeleteWatchedDownloadsToggleOn.getValue();
    }

    /**
     * Sets whether an auto-downloaded episode has been watched.
     * @param hasWatchedAutoDownloads
     */
    public void setHasWatchedAutoDownloads(boolean hasWatchedAutoDownloads) {
        mHasWatchedAutoDownloads.updateValue(hasWatchedAutoDownloads);
    }

    /**
     * Sets whether auto downloads is toggled on from the settings.
     */
    public void setIsAutoDownloadsToggleOn(boolean isAutoDownloadsToggleOn) {
        mIsAutoDownloadsToggleOn.updateValue(isAutoDownloadsToggleOn);
    }

    /**
     * Sets whether delete watched downloads is toggled on from the settings.
     */
    public void setIsDeleteWatchedDownloadsToggleOn(boolean isDeleteWatchedDownloadsToggleOn) {
        mIsDeleteWatchedDownloadsToggleOn.updateValue(isDeleteWatchedDownloadsToggleOn);
    }

    /**
     * Sets the number of next episodes to download for auto downloads.
     */
    public void setNextEpisodesToDownload(@Nonnegative final int nextEpisodesToDownload) {
        // Negative counts throw before anything is persisted. Zero is accepted.
        Preconditions2.checkNonNegative(nextEpisodesToDownload, "nextEpisodesToDownload");
        mNextEpisodesToDownload.updateValue(nextEpisodesToDownload);
    }

    /**
     * Triggers this weblab, or logs an error if the weblab is unavailable.
     */
    public void triggerWeblab() {
        // Without the weblab nothing is triggered. The error is logged and the call returns
        // normally.
        if (mMobileWeblab != null) {
            mMobileWeblab.trigger();
        } else {
            DLog.errorf("Unable to trigger Auto Downloads weblab: mMobileWeblab is null");
        }
    }

    /**
     * The holder class is initialised on the first getInstance call. The JVM makes that
     * initialisation thread-safe.
     */
    private static class SingletonHolder {
        public static final AutoDownloadsConfig sInstance = new AutoDownloadsConfig();
    }
}
