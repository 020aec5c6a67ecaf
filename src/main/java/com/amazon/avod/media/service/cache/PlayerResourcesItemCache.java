/*
 * Holds the playback resources for one title in a ServiceResponseCache that is built from a single
 * request and named after its title. Reads either go through that cache, which may fetch from the
 * network and is declared to throw DataLoadException, or look only at memory; load warms the cache
 * ahead of use. The nested retriever turns a request into a playback resources call and refuses
 * material types outside a fixed set. The nested factory gives every loaded entry the same
 * configured time to live with the NeverStale update policy.
 */
package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cache.CacheStalenessTracker;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.service.PlayerResourcesAndParams;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFactory;
import com.amazon.avod.util.CallbackParser;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Represents a per-title cache of {@link PlaybackResources} which are backed by a {@link ServiceResponseCache}.
 */
public class PlayerResourcesItemCache {

    /**
     * Prefix for the {@link PlayerResourcesItemCache} instances.
     */
    static final String CACHE_NAME_PREFIX = "PlayerResourcesItemCache:";

    /**
     * Underlying service response cache.
     */
    private final ServiceResponseCache<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> mCache;

    /**
     * Construct a cache instance for per-title playback resources.
     *
     * @param request Playback request
     */
    PlayerResourcesItemCache(@Nonnull final PlayerResourcesCacheRequest request) {

        // The name and the second name argument are both the prefix plus the title id, e.g.
        // PlayerResourcesItemCache:abc for title abc, which matches
        // PlayerResourcesCacheRequest.getCacheName.
        mCache = new ServiceResponseCache<PlayerResourcesCacheRequest, PlaybackResourcesWrapper>(
                CACHE_NAME_PREFIX + request.getTitleId(),
                request,
                new PlayerResourcesNetworkRetriever(),
                new PlayerResourcesStalenessTrackerFactory(),
                Optional.absent(),
                CACHE_NAME_PREFIX + request.getTitleId(),
                Optional.absent());
    }

    /**
     * Retrieve cached playback resources wrapper.
     *
     * @return PlaybackResourcesWrapper from the cache
     * @throws DataLoadException Exception thrown on unsuccessful data load
     */
    @Nonnull
    public PlaybackResourcesWrapper get() throws DataLoadException {
        // Delegates to the underlying cache, which may block on a network load; a failed load
        // reaches the caller as DataLoadException.
        return mCache.get();
    }

    /**
     * Retrieve cached playback resources wrapper from the in-memory cache only.
     * 
     * @return Optional PlaybackResourcesWrapper
     */
    @Nonnull
    public Optional<PlaybackResourcesWrapper> getIfPresent() {
        // Reads only the in-memory copy, so it returns absent rather than loading when nothing is
        // held in memory.
        return mCache.getFromMemoryCache();
    }

    /**
     * Proactively load the per-title cache.
     */
    public void load() {
        // PlayerResourcesCache.load calls this right after construction and before putting the
        // item into its outer cache.
        mCache.warm();
    }

    private static class PlayerResourcesNetworkRetriever extends NetworkRetriever<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> {
        /**
         * Only Feature, Trailer and LiveStreaming requests are fetched; any other material type is
         * rejected in get below.
         */
        private static final Set<VideoMaterialType> CACHEABLE_VMT = ImmutableSet.of(VideoMaterialType.Feature, VideoMaterialType.Trailer, VideoMaterialType.LiveStreaming);

        private final GetPlaybackResources mGetPlaybackResources;

        PlayerResourcesNetworkRetriever() {
            // Uses the factory's non-caching instance, so holding on to results is left to the
            // ServiceResponseCache this retriever is given to.
            mGetPlaybackResources = GetPlaybackResourcesFactory.createNonCachingInstance();
        }

        @Override
        public PlaybackResourcesWrapper get(@Nonnull final PlayerResourcesCacheRequest request,
                @Nonnull final Optional<CallbackParser.Callback<PlaybackResourcesWrapper>> callback
        ) throws BoltException, RequestBuildException {
            Preconditions.checkNotNull(request, "request");
            final String titleId = request.getTitleId();
            final VideoMaterialType videoMaterialType = request.getVideoMaterialType();
            final String playbackToken = request.getPlaybackToken();
            // The terminator id is read from shared dependencies on each call, so it reflects the
            // value current at fetch time rather than at construction.
            final String terminatorId = MediaSystemSharedDependencies.getInstance().getTerminatorId();

            // A material type outside CACHEABLE_VMT fails with RequestBuildException before any
            // parameters are built or any request is sent.
            if (!CACHEABLE_VMT.contains(videoMaterialType)) {
                throw new RequestBuildException(String.format("Not caching PRS response for request: %s", request.toString()));
            }
            PlayerResourcesAndParams resourcesAndParams = PlayerResourcesAndParams.newInstance(
                titleId,
                VideoMaterialTypeUtils.toPlayersContentType(videoMaterialType),
                null,
                request.getAudioTrackId(),
                null,
                playbackToken,
                terminatorId);

            // Requests streaming resources for immediate consumption, with the desired resource
            // set taken from the parameters built above.
            return mGetPlaybackResources.get(titleId,
                    videoMaterialType,
                    ConsumptionType.Streaming,
                    ResourceUsage.ImmediateConsumption,
                    resourcesAndParams.getDesiredResourcesSet(),
                    resourcesAndParams,
                    null);
        }
    }
    
    private static class PlayerResourcesStalenessTrackerFactory implements CacheStalenessTracker.Factory<PlayerResourcesCacheRequest, PlaybackResourcesWrapper> {
        @Override
        public CacheStalenessTracker create(@Nonnull final CacheStalenessTracker.Builder builder, 
                                            @Nonnull final PlayerResourcesCacheRequest request, 
                                            @Nonnull final PlaybackResourcesWrapper data) {
            // The TTL is read from PlaybackResourceConfig each time an entry is created, and
            // neither the request nor the loaded data changes it, so all titles share one
            // lifetime.
            return builder.withTTL(
                PlaybackResourceConfig.getInstance().getPlayerResourcesCacheToLiveTimeMillis(),
                CacheUpdatePolicy.NeverStale
            )
            .build();
        }
    }
}
