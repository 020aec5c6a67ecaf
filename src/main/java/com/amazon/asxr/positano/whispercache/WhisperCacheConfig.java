package com.amazon.asxr.positano.whispercache;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.playbackclient.config.PlaybackConfig;

/**
 * Config related to WhisperCaching.
 */
public class WhisperCacheConfig extends ServerConfigBase {


    /**
     * Controls whether whisper caching is allowed over a WAN connection.
     */
    private final ConfigurationValue<Boolean> mWhisperCacheOnWAN = newBooleanConfigValue(
            "isWANWhisperCacheSupported", true);

    /**
     * Controls whether whisper caching feature is enabled.
     */
    private final ConfigurationValue<Boolean> mEnableWhisperCache = newBooleanConfigValue("enableWhisperCache", true);

    /**
     *  Number of titles kept in each cache segment.
     */
    private final ConfigurationValue<Integer> mReactiveTitlesToCache = newIntConfigValue("numReactiveTitlesToCache", 5);

    /**
     * Per-segment capacities. WhisperCacheListManager reads each one once, when it builds its
     * queues. A later config change does not resize queues that already exist. With the defaults,
     * a refresh can send up to 5 + 20 + 50 + 50 = 125 requests.
     */
    private final ConfigurationValue<Integer> mUserHistoryTitlesToCache = newIntConfigValue("numUserHistoryTitlesToCache", 20);

    private final ConfigurationValue<Integer> mPredictiveTitlesToCache = newIntConfigValue("numPredictiveTitlesToCache", 50);

    private final ConfigurationValue<Integer> mDefaultTitlesToCache = newIntConfigValue("numDefaultTitlesToCache", 50);

    /**
     * The SDK L1 and L2 flags default to on and are exposed only through isSdkL1CacheEnabled and
     * isSdkL2CacheEnabled.
     */
    private final ConfigurationValue<Boolean> mEnableSDKL1WhisperCache = newBooleanConfigValue("enableSDKL1WhisperCache", true);

    private final ConfigurationValue<Boolean> mEnableSDKL2WhisperCache = newBooleanConfigValue("enableSDKL2WhisperCache", true);

    /**
     * Controls if content should be whisper cached when a user makes a purchase.
     */
    private final ConfigurationValue<Boolean> mShouldCacheContentOnPurchase = newBooleanConfigValue("shouldCacheContentOnPurchase", true);

    /**
     * Controls if trailers should be cached at play time if needed in the playback workflow.
     */
    private final ConfigurationValue<Boolean> mShouldCacheContentOnTrailerPreInit = newBooleanConfigValue("shouldCacheContentOnTrailerPreInit", false);

    /**
     * Controls if episodes should be cached at start over point if needed in the playback workflow.
     */
    private final ConfigurationValue<Boolean> mShouldCacheEpisodeStartOverPoint = newBooleanConfigValue("shouldCacheEpisodeStartOverPoint", false);

    /**
     * Controls if the Players Cache config should be replaced every time a title is cached or not.
     */
    private final ConfigurationValue<Boolean> mShouldRefreshCacheForASingleTitle = newBooleanConfigValue("playback_shouldRefreshCacheForASingleTitle", false);

    /**
     * Controls the reactive caching in continuous watching feature.
     */
    private final ConfigurationValue<WhisperCacheType> mContinuousPlayReactiveCacheType
            = newEnumConfigValue("reactiveCacheOnNextEpisode", WhisperCacheType.NONE, WhisperCacheType.class, ConfigType.SERVER);

    /**
     * Controls the reactive caching type used when user exits playback.
     */
    private final ConfigurationValue<WhisperCacheType> mPlaybackStopCacheType
            = newEnumConfigValue("reactiveCacheOnUserActivity", WhisperCacheType.CONTENTCACHE, WhisperCacheType.class, ConfigType.SERVER);

    /**
     * Controls whether live cache intents, which contain ASINs, are resolved into VideoMaterialTypes.
     */
    private final ConfigurationValue<Boolean> mShouldResolveVMTForCacheIntents = newBooleanConfigValue("shouldResolveVMTForCacheIntents", false, ConfigType.SERVER);

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and exactly once, on the first call to
     * getInstance(), without explicit locking.
     */
    private static final class SingletonHolder {
        private static final WhisperCacheConfig INSTANCE = new WhisperCacheConfig();
    }

    private WhisperCacheConfig() {
        // Empty Constructor
    }

    /**
     * Return the singleton instance of the WhisperCacheConfig
     */
    public static WhisperCacheConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns the WhisperCacheType for the reactive cache on next episode.
     */
    public WhisperCacheType getContinuousPlayReactiveCacheType() {
        return mContinuousPlayReactiveCacheType.getValue();
    }

    /**
     * Maps a segment to its configured capacity, e.g. REACTIVE gives 5 and USER_HISTORY gives 20
     * by default. A null segment makes the switch throw NullPointerException. The default branch
     * is reached only by an enum constant that has no case here.
     */
    public int getNumTitlesForSegment(final WhisperCacheSegment segment) {
        final int num;
        switch(segment) {
            case REACTIVE:
                num = mReactiveTitlesToCache.getValue();
                break;
            case USER_HISTORY:
                num = mUserHistoryTitlesToCache.getValue();
                break;
            case PREDICTIVE:
                num = mPredictiveTitlesToCache.getValue();
                break;
            case DEFAULT:
                num = mDefaultTitlesToCache.getValue();
                break;
            default:
                throw new IllegalStateException("Unrecognized WhisperCacheSegment: " + segment.name());
        }
        return num;
    }

    /**
     * Returns the WhisperCacheType for the features that trigger upon playback stops.
     */
    public WhisperCacheType getPlaybackStopCacheType() {
        return mPlaybackStopCacheType.getValue();
    }

    public boolean isSdkL1CacheEnabled() {
        return mEnableSDKL1WhisperCache.getValue();
    }

    public boolean isSdkL2CacheEnabled() {
        return mEnableSDKL2WhisperCache.getValue();
    }

    public boolean isWhisperCacheEnabled() {
        return mEnableWhisperCache.getValue();
    }

    /**
     * @return  true if whisper caching is enabled when a user makes a purchase.
     */
    public boolean shouldCacheContentOnPurchase() {
        return mShouldCacheContentOnPurchase.getValue();
    }

    /**
     * @return  true if content should be cached on trailer pre-initialization.
     */
    public boolean shouldCacheContentOnTrailerPreInit() {
        return mShouldCacheContentOnTrailerPreInit.getValue();
    }

    /**
     * @return true if whisper cache at start over point is enabled for the content type
     */
    public boolean shouldCacheStartOverPoint(final ContentType contentType) {
        // Movies are always cached at the start over point, whatever the config says. Episodes
        // follow mShouldCacheEpisodeStartOverPoint, which is off by default. All other content
        // types return false.
        if (ContentType.isMovie(contentType)) {
            return true;
        } else if (ContentType.isEpisode(contentType)) {
            return mShouldCacheEpisodeStartOverPoint.getValue();
        } else {
            return false;
        }
    }

    /**
     * @return  true if the whole cache list should be refreshed even when only a single title is cached
     */
    public boolean shouldRefreshCacheForASingleTitle() {
        return mShouldRefreshCacheForASingleTitle.getValue();
    }

    /**
     * true if whisper cache intents should resolve ASINs through VMT.
     */
    public boolean shouldResolveVMTForCacheIntents() {
        // Both switches must be on: the live cache setting in PlaybackConfig and this flag. The
        // flag alone never turns on resolution.
        return PlaybackConfig.getInstance().isLiveCacheEnabled() && mShouldResolveVMTForCacheIntents.getValue();
    }

    /**
     * @return true if WhisperCache is allowed over a WAN connection
     */
    public boolean shouldWhisperCacheOnWAN() {
        return mWhisperCacheOnWAN.getValue();
    }
}
