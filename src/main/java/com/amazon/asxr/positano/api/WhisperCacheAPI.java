package com.amazon.asxr.positano.api;

import com.amazon.avod.media.contentcache.CacheRequest;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Interface for Java classes Or InterfaceModules to call to interact with Whisper cache.
 */
public interface WhisperCacheAPI {
    /**
     * Clears the rollover cache.
     */
    void clear();

    /**
     * Clear the live cache
     *
     * @param sync
     *          Whether to block this thread until clearing is complete
     */
    void clearLiveCache(boolean sync);

    /**
     * Add a list of titles to the queue to cache the manifests and license.
     * Processed immediately.
     *
     * @param cacheRequests
     *          List of {@link CacheRequest}s made of all of the data needed to cache the
     *          manifest and license for the requested titles.
     */
    void cacheTitleList(@Nonnull final ImmutableList<CacheRequest> cacheRequests);
}
