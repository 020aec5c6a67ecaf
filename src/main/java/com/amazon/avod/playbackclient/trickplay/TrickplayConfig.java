package com.amazon.avod.playbackclient.trickplay;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;

/**
 * Single shared instance, created on the first getInstance() call through the holder class.
 */
public class TrickplayConfig extends ConfigBase {
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.trickplay";

    private final ConfigurationValue<String> mLastPlayedFrameImagesRelativePath =
            newStringConfigValue("lastPlayedFrameImages_relativePath", "lastPlayedFrameImages", ConfigType.INTERNAL);

    private final ConfigurationValue<Boolean> mIsTrickplayEnabled =
            newBooleanConfigValue("IsTrickplayEnabled", true, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mIsTrickplayEnabledOverWan =
            newBooleanConfigValue("IsTrickplayEnabledOverWAN", true, ConfigType.SERVER);

    /**
     * The formatted default expands to "HD_HEVC:720p;HD:720p;HDR:720p;UHD_HDR:720p", so every
     * listed profile defaults to 720p. "480p" is passed separately.
     */
    private final ConfigurationValue<String> mDesiredResolution = new WhitelistBlacklistAvailabilityProfileConfig<>("TrickplayResolution",
            ThirdPartyConfigurationProfile.getInstance(),
            String.format("HD_HEVC:%s;HD:%s;HDR:%s;UHD_HDR:%s",
                    FrameImageResolution.P720.getParamValue(),
                    FrameImageResolution.P720.getParamValue(),
                    FrameImageResolution.P720.getParamValue(),
                    FrameImageResolution.P720.getParamValue()),
            FrameImageResolution.P480.getParamValue(),
            ProfileConfigParser.StringProfileResultParser.getResultParser(),
            false).asConfigValue();

    private final ConfigurationValue<Boolean> mShouldUseDeviceResolution =
            newBooleanConfigValue("playbackfeature_trickplay_useDeviceResolution", false, ConfigType.SERVER);

    /**
     * Defaults to 3000 ms, i.e. three seconds before the target position.
     */
    private final ConfigurationValue<Long> mSkipBackAfterSeekingTimeMillis =
            newLongConfigValue("TrickplaySeekToSkipBackTimeMillis", 3000L, ConfigType.SERVER);

    /**
     * Defaults to 100000 bytes.
     */
    private final ConfigurationValue<Integer> mMaxParseMemoryBytes =
            newIntConfigValue("TrickplayMaxParseBytes", 100000, ConfigType.SERVER);

    /**
     * Starts at 1024 bytes and changes only through updateMaxAllocation().
     */
    private final ConfigurationValue<Integer> mLastParseMemoryMaxBytes =
            newIntConfigValue("TrickplayIterationMaxByteAllocation", 1024, ConfigType.INTERNAL);

    private TrickplayConfig() {
        super(LOCAL_NAMESPACE);
    }

    public static final TrickplayConfig getInstance() {
        // The holder class is initialised only here, so the config is not built until first use.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns the desired resolution of frame images.
     */
    public String getDesiredTrickplayResolution() {
        return mDesiredResolution.getValue();
    }

    /**
     * Returns the relative path where we keep the last played frame images.
     */
    public String getLastPlayedFrameImageRelativePath() {
        return mLastPlayedFrameImagesRelativePath.getValue();
    }

    /**
     * Returns the maximum number of bytes that the trickplay file reader/parser
     * should allocate.
     */
    public int getMaxTrickplayParseMemoryBytes() {
        return mMaxParseMemoryBytes.getValue();
    }

    /**
     * Returns the last maximum byte allocation that was used by the parser/reader. This
     * value is re-updated when a call to {@link #updateMaxAllocation(int)} is made. Prior
     * to any calls to the updateMaxAllocation(..) method, this method will return
     * a default, pre-specified value.
     */
    public int getPreviousMaxAllocation() {
        return mLastParseMemoryMaxBytes.getValue();
    }

    /**
     * Returns the number milliseconds we should skip back before seeking to
     * the given position in order to load the trickplay image that corresponds
     * to the given position.
     */
    public long getSeekToSkipBackTimeMillis() {
        return mSkipBackAfterSeekingTimeMillis.getValue();
    }

    /**
     * Returns whether trickplay images should be used.
     */
    public boolean isTrickplayEnabled() {
        return mIsTrickplayEnabled.getValue();
    }

    /**
     * Returns whether trickplay images should be downloaded and used over
     * WAN (cellular connection).
     */
    public boolean isTrickplayEnabledOverWAN() {
        return mIsTrickplayEnabledOverWan.getValue();
    }

    /**
     * Returns whether we should override desired Trickplay Resolution with
     * a device-specific value.
     */
    public boolean shouldUseDeviceTrickplayResolution() {
        return mShouldUseDeviceResolution.getValue();
    }

    /**
     * Updates the last known byte allocation the parser/reader used to guarantee
     * successful parsing of the trickplay file.
     */
    public void updateMaxAllocation(final int numBytes) {
        // Later calls to getPreviousMaxAllocation() return numBytes instead of the 1024 default.
        mLastParseMemoryMaxBytes.updateValue(numBytes);
    }

    private static class SingletonHolder {
        private static final TrickplayConfig INSTANCE = new TrickplayConfig();
    }

    /**
     * Enum defining the possible resolutions for a trickplay asset we can use
     * to play trickplay.
     */
    public enum FrameImageResolution {
        /**
         * The param strings are the values the resolution config above is built from.
         */
        P480("480p"),
        P720("720p");

        private final String mParamValue;

        /**
         * Constructs the enum given its param value.
         */
        private FrameImageResolution(final String paramValue) {
            mParamValue = paramValue;
        }

        /**
         * @see #mParamValue
         */
        public String getParamValue() {
            return mParamValue;
        }
    }
}
