package com.amazon.avod.media.contentcache.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.DataUnit;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * All configuration values relating to content cache.
 */
public class CacheConfig extends MediaConfigBase {
    
    /**
     * Single shared instance. LiveCache's default constructor reads its configuration from this
     * object.
     */
    public static final CacheConfig INSTANCE = new CacheConfig();
    
    /**
     * The amount of time to cache for a given resource (content will not be cached that exceeds
     * this duration).
     */
    private final TimeConfigurationValue mDurationToCache = newTimeConfigurationValue("cache_durationToCacheSeconds", 
            TimeSpan.fromSeconds(8), TimeUnit.SECONDS);
    
    /**
     * The quality at which content shall be cached. 
     */
    private final ConfigurationValue<MediaQuality> mQualityToCache = newEnumConfigValue("cache_qualityToCache",
            MediaQuality.MEDIUM,
            MediaQuality.class);

    /**
     * Whether to use a static quality for caching.
     */
    private final ConfigurationValue<Boolean> mUseStaticCacheQuality = newBooleanConfigValue("cache_useStaticCacheQuality",
            false);

    /**
     * Number of records in the cache database.
     */
    private final ConfigurationValue<Integer> mMaxCacheRecords = newIntConfigValue("cache_maxNumRecords", 200);
  
    /**
     * Min. free disk space required to keep content cached.
     */
    private final ConfigurationValue<Long> mMinFreeSpaceMB = newLongConfigValue("cache_minFreeSpaceMB", 1 * 1024L);
  
    /**
     * Max. size of cache directory.
     */
    private final ConfigurationValue<Long> mMaxCacheSizeMB = newLongConfigValue("cache_maxCacheSizeMB", 200L);

    /**
     * Maximum number of tries (to download the fragment).
     */
    private final ConfigurationValue<Integer> mMaxNumberOfTries = newIntConfigValue("cache_maxNumberOfTries", 5);

    /**
     * Whether to block caching for content if a foreground application starting with any of the
     * certain package prefixes is present.
     */
    private final ConfigurationValue<Boolean> mShouldBlockCachingOnForegroundApplication =
            newBooleanConfigValue(
                    "cache_shouldBlockCachingOnForegroundApplication_2",
                    false);

    /**
     * List of application package prefixes as a semicolon-delimited string. 
     */
    private final ConfigurationValue<Set<String>> mForegroundApplicationPrefixWhitelist =
            newSemicolonDelimitedStringSetConfigurationValue(
                    "cache_foregroundApplicationPrefixWhitelist",
                    new String[] {"com.amazon"});

    /**
     * The time to keep a title in the content cache before evicting it. 
     */
    private final TimeConfigurationValue mTimeToLive = newTimeConfigurationValue("cache_TimeToLiveDays", 
            TimeSpan.fromHours(14 * 24), TimeUnit.DAYS);
    
    /**
     * Frequency of how often content cache will remove titles that are older than the time-to-live value.
     */
    private final TimeConfigurationValue mExpirationCheckFrequency = newTimeConfigurationValue("cache_TimeToLiveCheckHours", 
            TimeSpan.fromHours(12), TimeUnit.HOURS);
    
    /**
     * Defines the time interval when the metrics for the number of titles and memory cached should be reported.
     */
    private final TimeConfigurationValue mTimeIntervalToReportCacheMetrics = newTimeConfigurationValue(
            "cache_TimeToReportNumberOfTitlesAndMemoryCached", 
            TimeSpan.fromHours(6), TimeUnit.HOURS);
    
    /**
     * Whether to block fetching of something that isn't owned.
     */
    private final ConfigurationValue<Boolean> mShouldBlockCachingOfUnownedContent =
            newBooleanConfigValue(
                    "cache_shouldBlockCachingOfUnownedContent",
                    true);

    /**
     * Whether to enable validation of expired cache records.
     */
    private final ConfigurationValue<Boolean> mIsRecordExpiryValidationEnabled =
            newBooleanConfigValue("cache_isRecordExpiryValidationEnabled", true);

    /**
     * Whether to enable a scheduled job that periodically checks the live cache for expired records.
     */
    private final ConfigurationValue<Boolean> mIsLiveCachePeriodicExpiryCheckEnabled = newBooleanConfigValue(
            "liveCache_isPeriodicExpiryCheckEnabled", Boolean.TRUE);

    /**
     * The time interval at which the clients should periodically check for expired ContentSessions in the cache.
     */
    private final TimeConfigurationValue mLiveExpirationCheckFrequency = newTimeConfigurationValue(
            "liveCache_timeToLiveCheckMinutes", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);

    /**
     * The amount of time to cache for a given live resource (live content will not be cached that exceeds
     * this duration). This is the "entry/record" time to live in cache.
     */
    private final TimeConfigurationValue mLiveTimeToLive = newTimeConfigurationValue(
            "liveCache_timeToLiveMinutes", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);

    /**
     * The amount of time a ContentSession can be alive in the Live cache before it is evicted.
     */
    private final TimeConfigurationValue mLiveSessionTimeToLive = newTimeConfigurationValue(
            "liveCache_sessionTimeToLiveSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);

    /**
     * Whether a session is actively removed from the Live cache once its time to live has expired.
     */
    private final ConfigurationValue<Boolean> mIsTimeToLiveEvictionEnabled = newBooleanConfigValue(
            "liveCache_isTimeToLiveEvictionEnabled", Boolean.TRUE);

    /**
     * Allows sessions to be cached between requests.
     */
    private final ConfigurationValue<Boolean> mShouldCacheLiveContentSessions = newBooleanConfigValue(
            "liveCache_shouldCacheContentSessions", Boolean.TRUE);

    /**
     * Maximum number of open sessions that content cache will allow.
     * Must be > 0
     */
    private final ConfigurationValue<Integer> mMaxCachedLiveContentSessionCount = newIntConfigValue(
            "liveCache_maxCachedContentSessionCount", 2);

    /**
     * The maximum attempt count to get the ContentSession for live session.
     */
    private final ConfigurationValue<Integer> mLiveMaxNumberOfTries = newIntConfigValue(
            "liveCache_maxTryCount", 2);

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private CacheConfig() {
        // Enforce singleton
    }
    
    /**
     * This config value controls the duration of reach content to cache (divided into chunks).
     */
    public TimeSpan getDurationToCache() {
        // Configured in seconds and defaults to 8 seconds. Content longer than this is not cached.
        return mDurationToCache.getValue();
    }
    
    /**
     * Get the frequency of how often content cache will check to remove titles that are older than the time to live value.
     */
    public TimeSpan getExpirationCheckFrequency() {
        // Configured in hours and defaults to 12 hours. It is a separate setting from the time to
        // live.
        return mExpirationCheckFrequency.getValue();
    }

    /**
     * Get the prefix whitelist used for caching an application if the paused foreground application
     * is detected. 
     */
    public Set<String> getForegroundApplicationPrefixWhitelist() {
        // Read from a semicolon-delimited string and defaults to the one-element set
        // {"com.amazon"}. It only matters while shouldBlockCachingOnForegroundApplication() is
        // true.
        return mForegroundApplicationPrefixWhitelist.getValue();
    }

    /**
     * @return the time interval at which the clients should periodically check for expired ContentSessions in the
     *         cache.
     */
    public TimeSpan getLiveExpirationCheckFrequency() {
        // Configured in minutes and defaults to 60 minutes.
        return mLiveExpirationCheckFrequency.getValue();
    }

    /**
     * @return the maximum attempt count to get the ContentSession for Live sessions.
     */
    public int getLiveMaxNumberOfTries() {
        // Defaults to 2. This limit is kept apart from getMaxNumberOfTries(), which defaults to 5.
        return mLiveMaxNumberOfTries.getValue();
    }

    @Nonnull
    public TimeSpan getLiveSessionTimeToLive() {
        // Configured in seconds and defaults to 60 seconds. LiveCache reads this once in its
        // constructor, so a later change does not reach an existing LiveCache.
        return mLiveSessionTimeToLive.getValue();
    }

    /**
     * @return the time to live for a cache record.
     */
    @Nonnull
    public TimeSpan getLiveTimeToLive() {
        // Configured in minutes and defaults to 60 minutes. This is the record time to live, not
        // the 60 second session time to live.
        return mLiveTimeToLive.getValue();
    }

    /**
     * Get the maximum size of the cache.
     */
    public long getMaxCacheSizeInKb() {
        // Configured in megabytes (default 200) and returned in kilobytes. The result is narrowed
        // to long by the cast.
        return (long) DataUnit.MEGABYTES.toKiloBytes(mMaxCacheSizeMB.getValue());
    }

    /**
     * @return the limit on the number of sessions that LiveCache can maintain. Must be > 0
     */
    public int getMaxCachedLiveContentSessionCount() {
        // Defaults to 2 and must be greater than 0. LiveCache.addToCache ends the eldest cached
        // session once the count reaches this value. With 0 or less it would take the eldest entry
        // from an empty map, and that throws.
        return mMaxCachedLiveContentSessionCount.getValue();
    }

    /**
     * Get the maximum number of files/entries the cache;
     */
    public int getMaxNumberOfCacheRecords() {
        // Defaults to 200 records.
        return mMaxCacheRecords.getValue();
    }

    /**
     * Maximum number of tries (to download the fragment).
     */
    public int getMaxNumberOfTries() {
        // Defaults to 5 tries.
        return mMaxNumberOfTries.getValue();
    }

    /**
     * Get the minimal free space in bytes that must be available in the cache.
     */
    public long getMinimalFreeSpaceInBytes() {
        // Configured in megabytes and defaults to 1024 MB, returned here in bytes.
        return DataUnit.MEGABYTES.toBytes(mMinFreeSpaceMB.getValue());
    }

    /**
     * Get the quality that content should be cached at.
     */
    public MediaQuality getQualityToCache() {
        // Defaults to MEDIUM.
        return mQualityToCache.getValue();
    }
    
    /**
     * Get the time interval when the metrics for the number of titles and memory cache should be reported.
     * @return the desired interval.
     */
    public TimeSpan getTimeIntervalToReportCacheMetrics() {
        // Configured in hours and defaults to 6 hours.
        return mTimeIntervalToReportCacheMetrics.getValue();
    }

    /**
     * Get the content cache time to live value. This is how long we hold on to titles before considering it expired
     * 
     */
    @Nonnull
    public TimeSpan getTimeToLive() {
        // Configured in days. The default is built as 14 * 24 = 336 hours, which is 14 days.
        return mTimeToLive.getValue();
    }

    /**
     * Whether to enable a scheduled job that periodically checks for expired records.
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    public boolean isLiveCachePeriodicExpiryCheckEnabled() {
        return mIsLiveCachePeriodicExpiryCheckEnabled.getValue();
    }

    /**
     * Whether to enable validation of expired records.
     * @return {@code true} if enabled, {@code false} otherwise.
     */
    public boolean isRecordExpiryValidationEnabled() {
        return mIsRecordExpiryValidationEnabled.getValue();
    }

    /**
     * Shall we actively remove a session from cache after its Time To Live setting expired.
     * @return {@code true} if time to live eviction is enabled.
     */
    public boolean isTimeToLiveEvictionEnabled() {
        // Defaults to true. LiveCache reads this once in its constructor, so toggling it later
        // does not affect an existing LiveCache.
        return mIsTimeToLiveEvictionEnabled.getValue();
    }

    /**
     * Whether fetching should be blocked for content that isn't owned by the user.
     */
    public boolean shouldBlockCachingOfUnownedContent() {
        // Defaults to true.
        return mShouldBlockCachingOfUnownedContent.getValue();
    }

    /**
     * Should the caching of the content be blocked if a matching foreground application is detected.
     */
    public boolean shouldBlockCachingOnForegroundApplication() {
        // Defaults to false. When it is false, the prefix set from
        // getForegroundApplicationPrefixWhitelist() is not consulted for blocking.
        return mShouldBlockCachingOnForegroundApplication.getValue();
    }

    /**
     * Return whether ContentSession caching for Live content is enabled.
     */
    public boolean shouldCacheLiveContentSessions() {
        return mShouldCacheLiveContentSessions.getValue();
    }

    /**
     * Whether to use a static quality for caching.
     */
    public boolean useStaticCacheQuality() {
        // Defaults to false.
        return mUseStaticCacheQuality.getValue();
    }
}
