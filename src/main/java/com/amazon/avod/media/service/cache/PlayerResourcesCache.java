package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cache.CacheVender;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;

import javax.annotation.Nonnull;

/**
 * This is a service wrapper which provides access to the playback resources cache (per title). It also initializes the underlying
 * playback resources caches.
 */
public class PlayerResourcesCache extends CacheVender<PlayerResourcesCacheRequest, PlayerResourcesItemCache> {

    /**
     * Private singleton initialization.
     */
    private PlayerResourcesCache() {
        // Each value is a per-title item cache built by the loader below. The config names the
        // setting that limits how many item caches stay in memory, with 5 passed as its value.
        super(new PlayerResourcesCacheLoader(), new CacheConfig.Builder("PlayerResourcesCachesConfig")
                .withCachesToKeepInMemory("playerResourcesCachesToKeepInMemory",
                       5L)
                .build());
    }

    /**
     * Provide this singleton's instance.
     */
    public static PlayerResourcesCache getInstance() {
        // The holder class is initialized only on the first call, and Java class initialization
        // makes that creation happen once even under concurrent calls.
        return SingletonHolder.INSTANCE;
    }

    public void clear() {
        super.invalidateAll();
    }

    /**
     * Retrieve cached playback resources as long as they are among those stored in memory. This will never trigger a network call to refresh the
     * cache and will not contact any downstream systems.
     * @return The playback resources wrapper if present in the in-memory cache.
     */
    @Nonnull
    public Optional<PlaybackResourcesWrapper> getIfPresent(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request");
        
        // On a miss the loader only constructs an empty item cache, so this stays off the network.
        // The result is absent until a load or get has filled that item cache.
        return super.get(request).getIfPresent();
    }

    /**
     * Retrieve cached playback resources. This may trigger a network call to refresh the cache and therefore may take some time to return.
     * @return The playback resources, or absent if loading them failed.
     */
    public Optional<PlaybackResources> getResources(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request");

        Optional<PlaybackResources> resources;
        try {
            // Only DataLoadException becomes absent; runtime exceptions from the lookup still
            // reach the caller.
            resources = getResponse(request).getPlaybackResources();
        } catch (DataLoadException dle) {
            DLog.exceptionf(dle, "Failed to get playback resources for request: %s", request.toString());
            resources = Optional.absent();
        }
        return resources;
    }

    /**
     * Get playback resources from the cache, but only if the resource is already loaded. Do not wait for the resource
     * to load asynchronously
     */
    public Optional<PlaybackResources> getResourcesIfPresent(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request");

        Optional<PlaybackResources> resources;
        final Optional<PlaybackResourcesWrapper> wrapper = getIfPresent(request);
        if (wrapper.isPresent()) {
            resources = wrapper.get().getPlaybackResources();
        } else {
            resources = Optional.absent();
        }
        return resources;
    }

    /**
     * Retrieve playback resources response wrapper. This may trigger a network call to refresh the cache and therefore may take some time to return.
     * @return The playback resources response wrapper from PRS.
     * @throws DataLoadException
     *          If anything goes wrong loading data from the service
     */
    @Nonnull
    public PlaybackResourcesWrapper getResponse(@Nonnull final PlayerResourcesCacheRequest request) throws DataLoadException {
        Preconditions.checkNotNull(request, "request");

        return super.get(request).get();
    }

    /**
     * Load a {@link PlaybackResources} object from PRS, so that it is ready to be handed to a player when requested.
     *
     * @param titleId title to make the request for
     * @param videoMaterialType {@link VideoMaterialType} to retrieve
     */
    public void load(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nonnull final String vipDataContext) {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");

        // Keyed with BACKGROUND priority. Request equality ignores priority, audio track and
        // token, so this entry replaces any existing one for the same title and material type.
        PlayerResourcesCacheRequest cachekey = new PlayerResourcesCacheRequest(titleId, videoMaterialType,
                RequestPriority.BACKGROUND, vipDataContext);
        PlayerResourcesItemCache value = new PlayerResourcesItemCache(cachekey);
        // Warming starts before the put, so readers first see this item cache after its load has
        // begun.
        value.load();

        super.put(cachekey, value);
    }

    public void remove(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request");
        super.invalidate(request);

    }

    /**
     * {@link CacheLoader} implementation which provides new or updated items for the playback resources cache.
     */
    private static class PlayerResourcesCacheLoader extends CacheLoader<PlayerResourcesCacheRequest, PlayerResourcesItemCache> {

        @Override
        public PlayerResourcesItemCache load(@Nonnull final PlayerResourcesCacheRequest request) {
            Preconditions.checkNotNull(request, "request");

            // No network work here; data is fetched later by the item cache's own get or load.
            return new PlayerResourcesItemCache(request);
        }
    }

    /**
     * Singleton holder class which is used to instantiate the singleton instance lazily.
     */
    private static class SingletonHolder {
        private static final PlayerResourcesCache INSTANCE = new PlayerResourcesCache();
    }
}
