package com.amazon.avod.playbackresource;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Granular configuration for various controls related to the PlaybackResource library.
 */
public class PlaybackResourceConfig extends ConfigBase {
    @VisibleForTesting
    PlaybackResourceConfig() {
        // The simple class name is handed to ConfigBase, so renaming this class changes the name
        // used for every value below.
        super(PlaybackResourceConfig.class.getSimpleName());
    }

    /**
     * This is static, so it is already set when the instance field initializers below use it.
     */
    private static final String DEFAULT_TOKEN = "kindle-player-1";

    @Nonnull
    public static final PlaybackResourceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // ----------- All config values should now be grouped using this comment header.

    // Live Schedule Support

    private final ConfigurationValue<String> mLiveScheduleConfigToken = newStringConfigValue(
            "playbackResource_liveScheduleConfigToken", DEFAULT_TOKEN, ConfigType.SERVER);

    public Optional<String> getLiveScheduleConfigToken() {
        // Callers get absent rather than null if the configured value is null.
        return Optional.fromNullable(mLiveScheduleConfigToken.getValue());
    }

    /**
     * The size of the playback item cache.
     */
    private final ConfigurationValue<Integer> mCacheSize = newIntConfigValue(
            "playbackResources_cacheSize", 10, ConfigType.SERVER);

    public int getCacheSize() {
        // PlaybackItemCache reads this once, when its singleton is built. The default is 10
        // entries.
        return mCacheSize.getValue();
    }

    /**
     * The amount of cache to live time (the window of time in which the client should consider a
     * cached resource as live) for Playback Resources.
     */
    private final ConfigurationValue<Long> mCacheToLiveTimeMinutes = newLongConfigValue(
            "playbackResources_cacheToLiveTimeMinutes", TimeUnit.MINUTES.toMinutes(5), ConfigType.SERVER);

    public long getCacheToLiveTimeMillis() {
        // The value is stored in minutes and returned in milliseconds.
        // TimeUnit.MINUTES.toMinutes(5) is just 5, so the default gives 300000.
        return TimeUnit.MINUTES.toMillis(mCacheToLiveTimeMinutes.getValue());
    }

    /**
     * The amount of cache to live time (the window of time in which the client should consider a
     * cached resource as live) for Player Resources.
     */
    private final ConfigurationValue<Long> mPlayerResourcesCacheToLiveTimeMinutes = newLongConfigValue(
            "playerResources_cacheToLiveTimeMinutes", TimeUnit.MINUTES.toMinutes(5), ConfigType.SERVER);

    public long getPlayerResourcesCacheToLiveTimeMillis() {
        // This uses the same conversion as the playback resources expiry: a default of 5 minutes
        // gives 300000 ms.
        return TimeUnit.MINUTES.toMillis(mPlayerResourcesCacheToLiveTimeMinutes.getValue());
    }

    /**
     * The offset of linear schedule entries to restrict playback to at the start of the content interval.
     */
    private final TimeConfigurationValue mLinearRestrictionStartOffset = new TimeConfigurationValue(
            newLongConfigValue("playbackResources_linearRestrictionStartOffsetMinutes", 0L, ConfigType.SERVER),
            TimeUnit.MINUTES);

    public int getLinearRestrictionStartOffsetMinutes() {
        // The default is 0 minutes. The value is configured as a long but returned as an int count
        // of minutes.
        return mLinearRestrictionStartOffset.getValue().getTotalMinutes();
    }

    /**
     * The offset of linear schedule entries to restrict playback to at the end of the content interval.
     */
    private final TimeConfigurationValue mLinearRestrictionEndOffset = new TimeConfigurationValue(
            newLongConfigValue("playbackResources_linearRestrictionEndOffsetMinutes", 960L, ConfigType.SERVER),
            TimeUnit.MINUTES);

    public int getLinearRestrictionEndOffsetMinutes() {
        // The default is 960 minutes, which is 16 hours, returned as an int count of minutes.
        return mLinearRestrictionEndOffset.getValue().getTotalMinutes();
    }

    /**
     * Flag that controls if the linear start and end offsets should be enforced for live playback.
     */
    private final ConfigurationValue<Boolean> mIsLiveLinearRestrictionEnabled = newBooleanConfigValue(
            "playbackResources_isLiveLinearRestrictionEnabled", false, ConfigType.SERVER);

    public boolean isLiveLinearRestrictionEnabled() {
        return mIsLiveLinearRestrictionEnabled.getValue();
    }

    /**
     * Flag that determines whether HTTPS subtitle urls should be requested.
     */
    private final ConfigurationValue<Boolean> mIsHttpsSubtitleUrlsRequestEnabled = newBooleanConfigValue(
            "playback_enable_https_subtitle_urls_request", true, ConfigType.SERVER);

    public boolean isHttpsSubtitleUrlsRequestEnabled() {
        return mIsHttpsSubtitleUrlsRequestEnabled.getValue();
    }

    /**
     * The streaming capabilities to request for live content.
     */
    private final ConfigurationValue<String> mLiveManifestCapabilities = newStringConfigValue(
            "playbackResources_liveManifestCapabilities", "live,accumulating,patternTemplate", ConfigType.SERVER);

    @Nonnull
    public String getLiveManifestCapabilities() {
        // The default is the comma-separated list "live,accumulating,patternTemplate". A server
        // value replaces the whole string, not single entries.
        return mLiveManifestCapabilities.getValue();
    }

    /**
     * Specifies whether to append manufacturer info. Default is true.
     */
    private final ConfigurationValue<Boolean> mShouldAppendManufacturerInfo = newBooleanConfigValue(
            "playback_shouldAppendManufacturerInfo", true, ConfigType.SERVER);

    public boolean shouldAppendManufacturerInfo() {
        return mShouldAppendManufacturerInfo.getValue();
    }

    /**
     * Specifies whether to append device model info. Default is true.
     */
    private final ConfigurationValue<Boolean> mShouldAppendModelInfo = newBooleanConfigValue(
            "playback_shouldAppendModelInfo", true, ConfigType.SERVER);

    public boolean shouldAppendModelInfo() {
        return mShouldAppendModelInfo.getValue();
    }

    /**
     * Specifies whether to append chipset info. Default is true.
     */
    private final ConfigurationValue<Boolean> mShouldAppendChipsetInfo = newBooleanConfigValue(
            "playback_shouldAppendChipsetInfo", true, ConfigType.SERVER);

    public boolean shouldAppendChipsetInfo() {
        return mShouldAppendChipsetInfo.getValue();
    }

    /**
     * Specifies whether to append OS version info. Default is true.
     */
    private final ConfigurationValue<Boolean> mShouldAppendOSVersionInfo = newBooleanConfigValue(
            "playback_shouldAppendOSVersionInfo", true, ConfigType.SERVER);

    public boolean shouldAppendOSVersionInfo() {
        return mShouldAppendOSVersionInfo.getValue();
    }

    /**
     * Specifies whether values of common client params should be UTF8-encoded. Default is true.
     */
    private final ConfigurationValue<Boolean> mShouldUTF8EncodeCommonParams = newBooleanConfigValue(
            "playback_shouldUTF8EncodeCommonParams", true, ConfigType.SERVER);

    public boolean shouldUTF8EncodeCommonParams() {
        return mShouldUTF8EncodeCommonParams.getValue();
    }

    // ----------- Nothing should go after this line.

    /**
     * Singleton Holder
     */
    private static class SingletonHolder {
        /**
         * This is an initialization-on-demand holder. The instance, with every config value it
         * declares, is created on the first getInstance call, and class initialization makes that
         * creation thread-safe.
         */
        private static final PlaybackResourceConfig INSTANCE = new PlaybackResourceConfig();
    }
}
