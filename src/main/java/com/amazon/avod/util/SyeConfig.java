/*
 * Supplies server-configurable tuning values for the SYE player and decides whether that player is
 * enabled. One shared instance is created lazily through a holder class, and each getter reads its
 * configuration value again on every call rather than caching it. isPlayerEnabled first checks a
 * per-device availability list. Otherwise it maps a four-state server switch to a result, and that
 * result may depend on the internal-beta flag or on an experiment treatment.
 */
package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.weblabs.ActiveWeblabs;

/**
 * Config for the SYE player.
 */
public class SyeConfig extends ConfigBase {

    /**
     * Collaborators captured once when the singleton is built; only isPlayerEnabled consults them.
     */
    private final ExperimentManager mExperimentManager = ExperimentManager.getInstance();
    private final BetaConfig mBetaConfig = BetaConfig.getInstance();
    private final DeviceIdentity mDeviceIdentity = DeviceProperties.getInstance();

    /**
     * Read on each isPlayerEnabled call; with the OFF default the player stays disabled unless the
     * server value or the device list says otherwise.
     */
    private final ConfigurationValue<SyeSwitch> mSyePlayerEnabled = newEnumConfigValue("SyeConfig_SyePlayerEnabled_3",
            SyeSwitch.OFF,
            SyeSwitch.class,
            ConfigType.SERVER);
    
    /**
     * Server-typed integers whose second argument is the default, e.g. start bitrate 2,500,000,
     * frame rate 60 and a 1920x1080 content cap, each exposed through a matching getter below.
     */
    private final ConfigurationValue<Integer> mPreferredStartBitrate = newIntConfigValue("SyeConfig_PreferredStartBitrate", 2500000, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mDefaultFrameRate = newIntConfigValue("SyeConfig_DefaultFrameRate", 60, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mMaxContentWidth = newIntConfigValue("SyeConfig_MaxContentWdith", 1920, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mMaxConfentHeight = newIntConfigValue("SyeConfig_MaxContentHeight", 1080, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mRetryIntervalMillis = newIntConfigValue("SyeConfig_RetryIntervalMillis", 500, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mStatisticsNotificationIntervalMillis = newIntConfigValue("SyeConfig_StatisticsNotificationInterval", 5_000, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mPreferredDelayMillis = newIntConfigValue("SyeConfig_PreferredDelayMillis", 0, ConfigType.SERVER);

    /**
     * Long-typed millisecond values, both defaulting to 5,000 ms.
     */
    private final ConfigurationValue<Long> mSeekPaddingMillis = newLongConfigValue("SyeConfig_SeekPaddingMillis", 5_000L, ConfigType.SERVER);
    private final ConfigurationValue<Long> mLiveRangeMillis = newLongConfigValue("SyeConfig_LiveRangeMillis", 5_000L, ConfigType.SERVER);

    private final ConfigurationValue<Integer> mEgressContactTimeThresholdMillis = newIntConfigValue("SyeConfig_EgressContactTimeThresholdMillis", 500, ConfigType.SERVER);
    
    /**
     * Checked before the switch, so a device this list reports as available gets the player even
     * when the switch is OFF.
     */
    private final WhitelistBlacklistAvailabilityConfig mSyePlayerEnabledWhiteList =
            new WhitelistBlacklistAvailabilityConfig("SyeConfig_SyePlayerEnabled", false);
    
    /**
     * Protected so normal callers go through getInstance and share one instance registered under
     * the "SyeConfig" name.
     */
    protected SyeConfig() {
        super("SyeConfig");
    }

    /**
     * Defines the configured on/off state of the SYE player.
     */
    private enum SyeSwitch {
        /**
         * Every constant has its own case in isPlayerEnabled; adding one without a case reaches
         * the default branch and throws.
         */
        OFF, BETA, WEB_LAB, ON
    }

    /**
     * @return SyeConfig
     */
    public static SyeConfig getInstance() {
        // SingletonHolder is initialized on the first call here, and JVM class initialization
        // ensures INSTANCE is constructed once even with concurrent callers.
        return SingletonHolder.INSTANCE;
    }

    private final ConfigurationValue<Boolean> mContinuePlayInBackground =
            newBooleanConfigValue("SyeConfig_ContinuePlayInBackground", true, ConfigType.SERVER);
    /**
     * @return true if play in background is enabled, false otherwise.
     */
    public boolean getContinuePlayInBackground() {
        return mContinuePlayInBackground.getValue();
    }
    
    private static class SingletonHolder {
        private static final SyeConfig INSTANCE = new SyeConfig();
    }

    /**
     * @return if the SYE player is enabled.
     */
    public boolean isPlayerEnabled() {
        // Device-list match short-circuits, so the switch and any experiment wait are skipped for
        // listed devices.
        if (mSyePlayerEnabledWhiteList.isAvailableForDevice(mDeviceIdentity)) {
            return true;
        }

        final SyeSwitch sta = mSyePlayerEnabled.getValue();
        switch (sta) {
            case ON:
                return true;
            case OFF:
                return false;
            case BETA:
                // BETA defers entirely to whether this is an internal beta build.
                return mBetaConfig.isInternalBeta();
            case WEB_LAB:
                // Blocks until the experiment manager has initialized, so the treatment lookup
                // below is not made before experiment data is ready; this call can stall the
                // caller.
                mExperimentManager.waitOnInitializationUninterruptibly();
                // Only treatment 1 of this experiment enables the player; every other allocation
                // returns false.
                return ActiveWeblabs.isTreatment1(mExperimentManager.get("AIVPLAYERS_12263_177208"));
            default:
                // Unreachable for the four current constants.
                throw new IllegalArgumentException(String.format("Please handle new SyeSwitch state: %s", sta.name()));
        }
    }

    public int getDefaultFrameRate() {
        return mDefaultFrameRate.getValue();
    }

    public int getPreferredStartBitrate() {
        return mPreferredStartBitrate.getValue();
    }

    public int getMaxContentWidth() {
        return mMaxContentWidth.getValue();
    }

    public int getMaxContentHeight() {
        return mMaxConfentHeight.getValue();
    }

    public int getRetryIntervalMillis() { return mRetryIntervalMillis.getValue(); }
    public int getStatisticsNotificationIntervalMillis() { return mStatisticsNotificationIntervalMillis.getValue(); }

    public int getPreferredDelayMillis() { return mPreferredDelayMillis.getValue(); }

    public long getSeekPaddingMillis() { return mSeekPaddingMillis.getValue(); }

    public long getLiveRangeMillis() { return mLiveRangeMillis.getValue(); }
    
    public int getEgressContactTimeThresholdMillis() { return mEgressContactTimeThresholdMillis.getValue(); }

    /**
     * Display size caps that are separate from the content caps, both defaulting to 1920x1080.
     */
    private final ConfigurationValue<Integer> mMaxHFRDisplayWidth = newIntConfigValue("SyeConfig_MaxHFRWidth", 1920, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mMaxHFRDisplayHeight = newIntConfigValue("SyeConfig_MaxHFRHeight", 1080, ConfigType.SERVER);

    public int getMaxHFRDisplayWidth() {
        return mMaxHFRDisplayWidth.getValue();
    }

    public int getMaxHFRDisplayHeight() {
        return mMaxHFRDisplayHeight.getValue();
    }
    
    /**
     * Loading and playing stall hold-offs both default to 2,000 ms.
     */
    private final ConfigurationValue<Integer> mLoadingStallHoldOffDurationMillis = newIntConfigValue("SyeConfig_LoadingStallHoldOffDurationMillis", 2000, ConfigType.SERVER);

    public int getLoadingStallHoldOffDurationMillis() {
        return mLoadingStallHoldOffDurationMillis.getValue();
    }
    
    private final ConfigurationValue<Integer> mPlayingStallHoldOffDurationMillis = newIntConfigValue("SyeConfig_PlayingStallHoldOffDurationMillis", 2000, ConfigType.SERVER);
    
    public int getPlayingStallHoldOffDurationMillis() {
        return mPlayingStallHoldOffDurationMillis.getValue();
    }
    
    /**
     * Defaults to 0 ms, unlike the 1,000 ms default of the stall-playing threshold below.
     */
    private final ConfigurationValue<Integer> mPlayingStallThresholdMillis = newIntConfigValue("SyeConfig_PlayingStallThresholdMillis", 0, ConfigType.SERVER);

    public int getPlayingStallThresholdMillis() {
        return mPlayingStallThresholdMillis.getValue();
    }
    
    private final ConfigurationValue<Integer> mStallPlayingThresholdMillis= newIntConfigValue("SyeConfig_StallPlayingThresholdMillis", 1000, ConfigType.SERVER);

    public int getStallPlayingThresholdMillis() {
        return mStallPlayingThresholdMillis.getValue();
    }
    

}
