/*
 * Turns server-side settings into typed answers about reactive caching: which prepare type each
 * entry point uses, whether to cache on a given streaming connection quality, whether live content
 * gets reactive caching, and how cache teardown behaves. The constructor registers every setting
 * once, and two maps route an enum key to its setting. Each getter calls getValue when it is
 * asked, so no answer is stored in this class. One shared instance is created lazily through a
 * holder class.
 */
package com.amazon.asxr.positano.reactivecache;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.asxr.positano.whispercache.PrepareType;
import com.amazon.asxr.positano.whispercache.WhisperCacheType;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * This class controls remote configurable features of Reactive Cache.
 */
public class ReactiveCacheConfig extends ConfigBase {
    /**
     * Gives the WhisperCacheType setting for each entry point; getPrepareType turns that type into
     * a PrepareType.
     */
    private final ImmutableMap<ReactiveCacheEntryPoint, ConfigurationValue<WhisperCacheType>> mCacheTypes;

    // Flags to control reactive cache on connection quality
    private final ConfigurationValue<Boolean> mOnDataSaverQuality;
    private final ConfigurationValue<Boolean> mOnGoodQuality;
    private final ConfigurationValue<Boolean> mOnBetterQuality;
    private final ConfigurationValue<Boolean> mOnBestQuality;
    /**
     * Holds the same four ConfigurationValue objects as the fields above, keyed by connection
     * setting, so shouldCacheForConnection needs no switch.
     */
    private final ImmutableMap<StreamingConnectionSetting, ConfigurationValue<Boolean>> mQualityToConfigMapping;

    private final ConfigurationValue<Boolean> mReactiveCacheForLiveEnabled;

    private final ConfigurationValue<Boolean> mSkipDestroyIfPlaybackActivityIsAlive;

    private final ConfigurationValue<Integer> mReactiveCacheDestroyDelayMillis;

    @VisibleForTesting
    ReactiveCacheConfig() {
        // Namespace passed to ConfigBase; the keys registered below are read under it.
        super("aiv.reactiveCacheConfig");

        ImmutableMap.Builder<ReactiveCacheEntryPoint, ConfigurationValue<WhisperCacheType>> builder = ImmutableMap.builder();
        // Purchase dialog, detail page and search page default to NONE. The other six entry points
        // default to CONTENTCACHE.
        builder.put(ReactiveCacheEntryPoint.PurchaseDialog,
                newEnumConfigValue("reactiveCacheOnPurchaseDialog", WhisperCacheType.NONE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.DetailPage,
                newEnumConfigValue("reactiveCacheOnDetailPage", WhisperCacheType.NONE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.SearchPage,
                newEnumConfigValue("reactiveCacheOnSearchPage", WhisperCacheType.NONE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.SDK,
                newEnumConfigValue("reactiveCacheOnSDK", WhisperCacheType.CONTENTCACHE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.SecondScreen,
                newEnumConfigValue("reactiveCacheOnSecondScreen", WhisperCacheType.CONTENTCACHE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.Alexa,
                newEnumConfigValue("reactiveCacheOnAlexa", WhisperCacheType.CONTENTCACHE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.VideoLaunchScreen,
                newEnumConfigValue("reactiveCacheOnVideoLaunchScreen", WhisperCacheType.CONTENTCACHE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.PreviewRollsActivity,
                newEnumConfigValue("reactiveCacheOnPreviewRoll", WhisperCacheType.CONTENTCACHE, WhisperCacheType.class, ConfigType.SERVER));
        builder.put(ReactiveCacheEntryPoint.PreviewRollsCarousel,
                newEnumConfigValue("reactiveCacheOnPreviewRollCarousel", WhisperCacheType.CONTENTCACHE, WhisperCacheType.class, ConfigType.SERVER));
        // The builder lists all nine ReactiveCacheEntryPoint constants. A new constant needs an
        // entry here, or mCacheTypes.get returns null for it and getPrepareType throws a
        // NullPointerException.
        mCacheTypes = Preconditions2.checkFullKeyMapping(ReactiveCacheEntryPoint.class, builder.build());

        mOnDataSaverQuality = newBooleanConfigValue("reactiveCacheEnabled_connectionQualityDataSaver",
                false, ConfigType.SERVER);
        mOnGoodQuality = newBooleanConfigValue("reactiveCacheEnabled_connectionQualityGood",
                false, ConfigType.SERVER);
        mOnBetterQuality = newBooleanConfigValue("reactiveCacheEnabled_connectionQualityBetter",
                true, ConfigType.SERVER);
        mOnBestQuality = newBooleanConfigValue("reactiveCacheEnabled_connectionQualityBest",
                true, ConfigType.SERVER);
        // With the defaults, DATA_SAVER and GOOD do not cache, while BETTER and BEST do.
        mQualityToConfigMapping = Preconditions2.checkFullKeyMapping(StreamingConnectionSetting.class,
                ImmutableMap.of(
                        StreamingConnectionSetting.DATA_SAVER, mOnDataSaverQuality,
                        StreamingConnectionSetting.GOOD, mOnGoodQuality,
                        StreamingConnectionSetting.BETTER, mOnBetterQuality,
                        StreamingConnectionSetting.BEST, mOnBestQuality
                )
        );

        mReactiveCacheForLiveEnabled = newBooleanConfigValue("liveCache_isReactiveCacheForLiveEnabled", true, ConfigType.SERVER);

        mSkipDestroyIfPlaybackActivityIsAlive = newBooleanConfigValue("reactiveCache_skipDestroyIfPlaybackActivityIsAlive", true, ConfigType.SERVER);

        // Default teardown delay is 250 ms; the server can replace it.
        mReactiveCacheDestroyDelayMillis = newIntConfigValue("reactiveCache_destroyDelayMillis", 250, ConfigType.SERVER);
    }

    /**
     * Loading SingletonHolder on the first call builds the instance, and class initialization runs
     * only once, so callers on any thread get the same object.
     */
    public static ReactiveCacheConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * returns true if reactive cache should be enabled on the specified connection
     */
    public boolean shouldCacheForConnection(@Nonnull final StreamingConnectionSetting streamingConnectionSetting) {
        // A setting with no entry in the map gives null here, and calling getValue on it throws a
        // NullPointerException.
        return mQualityToConfigMapping.get(streamingConnectionSetting).getValue();
    }

    @Nonnull
    public Optional<PrepareType> getPrepareType(@Nonnull final ReactiveCacheEntryPoint entryPoint) {
        Preconditions.checkNotNull(entryPoint, "entryPoint");

        // Optional.fromNullable lets a cache type whose getPrepareType returns null come back as
        // absent instead of null.
        return Optional.fromNullable(mCacheTypes.get(entryPoint).getValue().getPrepareType());
    }

    public boolean isReactiveCacheForLiveEnabled() {
        // Both flags must be true. The global live-cache check runs first and short-circuits, so
        // with the local default of true this follows PlaybackConfig.
        return PlaybackConfig.getInstance().isLiveCacheEnabled() && mReactiveCacheForLiveEnabled.getValue();
    }

    public boolean shouldSkipDestroyIfPlaybackActivityIsAlive() {
        return mSkipDestroyIfPlaybackActivityIsAlive.getValue();
    }

    public int getReactiveCacheDestroyDelayInMillis() {
        return mReactiveCacheDestroyDelayMillis.getValue();
    }

    private static class SingletonHolder {
        private static final ReactiveCacheConfig INSTANCE = new ReactiveCacheConfig();
    }
}
