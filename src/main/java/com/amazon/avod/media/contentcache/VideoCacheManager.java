package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Caches the start of titles ahead of playback, so that they start quickly.
 */
public interface VideoCacheManager {
    /**
     * Asks for a title to be cached.
     */
    void cacheTitle(@Nonnull CacheRequest cacheRequest);

    /**
     * Asks for each title of the list to be cached.
     */
    void cacheTitleList(@Nonnull ImmutableList<CacheRequest> cacheRequests);

    /**
     * Removes everything from the cache.
     */
    void clearCache();

    /**
     * Ends the cached live sessions.
     *
     * @param force whether to end even the sessions that are in use
     */
    void clearLiveCache(boolean force);

    /**
     * Removes a title from the cache.
     *
     * @param spec the title to remove
     * @param subType why it is removed, for reporting
     * @param note more about why, for reporting
     */
    void evict(@Nonnull VideoSpecification spec, @Nonnull String subType, @Nullable String note);

    /**
     * @return the cache of live content sessions
     */
    @Nonnull
    LiveCache getLiveCache();

    /**
     * @return the cached record that best serves the given title and start position, or null
     */
    @Nullable
    CacheRecord queryFor(@Nonnull VideoSpecification spec);

    /**
     * Starts or stops caching.
     */
    void setCachingIsEnabled(boolean isEnabled);
}
