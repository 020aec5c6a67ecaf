/*
 * Keeps recent playback-resource lookups in a bounded, time-limited loading cache keyed by
 * PlaybackCacheRequest. On a miss, PlaybackItemCacheLoader picks a loader by the request's video
 * material type: Feature, Trailer and LiveStreaming call the non-caching GetPlaybackResources
 * service, while External and ValueAdded always yield absent. Every stored value is an Optional.
 * It is present only for an entitled response, and absent for a non-entitled response, a failed
 * call or a type with no data source. Callers read with get, getIfPresent or getResources, seed
 * entries with put, force a reload with load, and drop entries with invalidate, clear or clearAll.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.config.MemoryCacheConfig;
import com.amazon.avod.identity.User;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.provider.module.impl.cache.CacheFactory;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFactory;
import com.amazon.avod.util.DLog;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Cache that stores {@link Optional<PlaybackResourcesWrapper>} for recently played items, keyed by
 * {@link PlaybackCacheRequest}.
 *
 * Feature, Trailer and LiveStreaming items that are not cached yet are lazily loaded from PRS.
 * There is no data source for VideoMaterialType.External or VideoMaterialType.ValueAdded, so for those
 * content types this cache returns Optional.absent() (see getItemLoaderMap for details).
 *
 * Only entitled resources are kept; a non-entitled PRS response is stored as Optional.absent().
 **/
public class PlaybackItemCache {
    /**
     * Shared absent value, returned for misses and for non-entitled responses.
     */
    private static final Optional<PlaybackResourcesWrapper> ABSENT = Optional.absent();

    private final LoadingCache<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> mCache;

    /**
     * An active loading cache (i.e., will (re)load data for you as necessary).
     */
    @VisibleForTesting
    PlaybackItemCache(@Nonnull final LoadingCache<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> cache) {
        mCache = checkNotNull(cache, "cache");
    }

    /**
     * Returns singleton instance of the PlaybackItemCache.
     */
    public static PlaybackItemCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static class SingletonHolder {
        /**
         * Built on first access of this holder, so the cache size and time to live are read from
         * config only then; later config changes don't resize or re-time this instance. With the
         * defaults that is 10 entries and 5 minutes, passed on as 300000 milliseconds.
         */
        @Nonnull
        public static final PlaybackItemCache INSTANCE = new PlaybackItemCache(
                CacheFactory.generateMemoryCache(
                        new PlaybackItemCacheConfig(PlaybackResourceConfig.getInstance().getCacheSize(),
                                PlaybackResourceConfig.getInstance().getCacheToLiveTimeMillis()),
                        new PlaybackItemCacheLoader(PlaybackItemCache.getItemLoaderMap())));
    }

    //Define various data loaders for different  VideoMaterialTypes.

    /**
     * Following Map defines which loaders will be used for specific VideoMaterialTypes.
     *
     * Note that there is no data source for external or value added item caching.
     * */
    private static ImmutableMap<VideoMaterialType, PlaybackItemLoader> getItemLoaderMap() {
        // One loader instance backs all three PRS-served types; it keeps only the service
        // reference, so the three map entries can share it.
        final LoadPlaybackResources loadPlaybackResources = new LoadPlaybackResources(GetPlaybackResourcesFactory.createNonCachingInstance());

        return ImmutableMap.<VideoMaterialType, PlaybackItemLoader>builder()
                .put(VideoMaterialType.Feature, loadPlaybackResources)
                .put(VideoMaterialType.Trailer, loadPlaybackResources)
                .put(VideoMaterialType.LiveStreaming, loadPlaybackResources)
                .put(VideoMaterialType.External, new NoopLocalPlaybackResources())
                .put(VideoMaterialType.ValueAdded, new NoopLocalPlaybackResources())
                .build();
    }

    private interface PlaybackItemLoader extends Function<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> {

    }

    @VisibleForTesting
    static class LoadPlaybackResources implements PlaybackItemLoader {
        private final GetPlaybackResources mGetPlaybackResources;

        LoadPlaybackResources(@Nonnull final GetPlaybackResources getPlaybackResources) {
            mGetPlaybackResources = getPlaybackResources;
        }

        @Override
        public @Nonnull
        Optional<PlaybackResourcesWrapper> apply(@Nonnull final PlaybackCacheRequest request) {
            checkNotNull(request, "request");
            try {
                final ConsumptionType consumptionType = request.getConsumptionType();
                final VideoMaterialType videoMaterialType = request.getVideoMaterialType();

                final ClientResourcesAndParams clientResourcesAndParams =
                        ClientResourcesAndParams.newInstance(videoMaterialType, request.getXRayPlaybackMode());

                // Streaming requests ask for CacheResources usage, and every other consumption
                // type asks for ImmediateConsumption. The desired resource set and the client
                // params both come from the same ClientResourcesAndParams, built from the material
                // type and X-Ray mode.
                final PlaybackResourcesWrapper response = mGetPlaybackResources.get(
                        request.getTitleId(),
                        videoMaterialType,
                        consumptionType,
                        consumptionType == ConsumptionType.Streaming ? ResourceUsage.CacheResources
                                : ResourceUsage.ImmediateConsumption,
                        clientResourcesAndParams.getDesiredResourcesSet(),
                        clientResourcesAndParams,
                        null);
                // Counted only when the call returns without throwing, with the consumption type's
                // string form appended to the counter name.
                Profiler.incrementCounter("PRSRequest:LoadPlaybackResources:" + request.getConsumptionType());
                // A non-entitled response becomes absent. Because the cache stores whatever the
                // loader returns, that absent stays cached until it expires or is invalidated.
                return isEntitled(response) ? Optional.of(response) : ABSENT;

            } catch (final BoltException e) {
                // Only BoltException is caught here; it is logged and mapped to absent. That
                // absent is cached too, so the next get for this key doesn't retry until the entry
                // expires or is cleared.
                DLog.exceptionf(e, String.format("Exception making getPlaybackResource call to whispercache for %s", request.getTitleId()));
                return Optional.<PlaybackResourcesWrapper>absent();
            }
        }
    }

    static class NoopLocalPlaybackResources implements PlaybackItemLoader {
        @Override
        public @Nonnull Optional<PlaybackResourcesWrapper> apply(final PlaybackCacheRequest input) {
            // Always returns absent for material types with no data source, and that result is
            // cached like any other.
            return Optional.absent();
        }
    }

    /**
     * Accepts a PlaybackCacheRequest and loads its Optional<PlaybackResourcesWrapper> with the loader
     * registered for the request's VideoMaterialType.
     */
    private static class PlaybackItemCacheLoader extends CacheLoader<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> {

        private final ImmutableMap<VideoMaterialType, PlaybackItemLoader> mLoadRequestMap;

        private PlaybackItemCacheLoader(@Nonnull final ImmutableMap<VideoMaterialType, PlaybackItemLoader> loadRequestMap) {
            mLoadRequestMap = checkNotNull(loadRequestMap, "loadRequestMap");
        }

        @Override
        public Optional<PlaybackResourcesWrapper> load(@Nonnull final PlaybackCacheRequest request) throws Exception {
            checkNotNull(request, "request");

            // Chooses the loader by video material type. For example, a Trailer request goes to
            // the shared LoadPlaybackResources, while a ValueAdded request goes to the no-op
            // loader.
            return mLoadRequestMap.get(request.getVideoMaterialType())
                    .apply(request);
        }
    }

   /**
    * Returns the Optional<PlaybackResourcesWrapper> for the requested video, loading it if it is not
    * cached yet. Returns an empty Optional if nothing could be loaded (e.g. for VideoMaterialType.External
    * or VideoMaterialType.ValueAdded).
    */
    public @Nonnull Optional<PlaybackResourcesWrapper> get(@Nonnull final PlaybackCacheRequest request) {
        checkNotNull(request, "request");
        // getUnchecked loads on a miss, so the first call for a key may wait on a PRS request. Any
        // exception the loader lets through reaches the caller wrapped in an unchecked exception.
        return mCache.getUnchecked(request);
    }
    /*
     * Returns the currently cached Optional<PlaybackResourcesWrapper> if it exists. Otherwise returns
     * an empty Optional.
     */
    public @Nonnull Optional<PlaybackResourcesWrapper> getIfPresent(@Nonnull final PlaybackCacheRequest request) {
        checkNotNull(request, "request");
        Profiler.incrementCounter("PRSRequest:ItemCacheGetIfPresent");
        // getIfPresent never loads and returns null on a miss, which firstNonNull turns into
        // absent; as a result, a miss and a cached absent look the same to the caller.
        return MoreObjects.firstNonNull(mCache.getIfPresent(request), ABSENT);
    }

    /* Returns the PlaybackResources for the request, loading them if needed. Otherwise, it returns an empty Optional */
    public Optional<PlaybackResources> getResources(@Nonnull final PlaybackCacheRequest request) {
        // Both an absent cache value and a wrapper without resources end up as absent
        // PlaybackResources.
        final PlaybackResourcesWrapper wrapper = get(request).orNull();
        return wrapper == null ? Optional.<PlaybackResources>absent() : wrapper.getPlaybackResources();
    }

    /**
     * Inserts Optional<PlaybackResourcesWrapper> in the cache keyed by the given PlaybackCacheRequest.
     *
     * @throws IllegalArgumentException
     *          if the PlaybackResourcesWrapper does not contain entitlement information.
     */
    public void put(@Nonnull final PlaybackCacheRequest key, @Nonnull final PlaybackResourcesWrapper resourcesWrapper) {
        checkNotNull(key, "key");
        checkNotNull(resourcesWrapper, "resourcesWrapper");
        // Rejects non-entitled wrappers with IllegalArgumentException, which keeps the rule that
        // any present cached value is entitled. An existing entry for the key is replaced.
        checkArgument(isEntitled(resourcesWrapper), "resourcesWrapper doesn't contain entitlement");
        mCache.put(key, Optional.of(resourcesWrapper));
    }

    public void invalidate(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
                    @Nonnull final User user, @Nonnull final ConsumptionType consumptionType,
                    @Nonnull final XRayPlaybackMode xrayPlaybackMode) {
        checkNotNull(titleId, "titleId");
        checkNotNull(videoMaterialType, "videoMaterialType");
        checkNotNull(user, "user");
        Profiler.incrementCounter("ItemCacheInvalidate");
        // A fresh key that equals the cached one in all five fields finds the entry.
        // consumptionType and xrayPlaybackMode are null-checked by this constructor rather than
        // above.
        final PlaybackCacheRequest request = new PlaybackCacheRequest(titleId,
                                        videoMaterialType, user, consumptionType, xrayPlaybackMode);
        mCache.invalidate(request);
    }

    public void clear(@Nonnull final PlaybackCacheRequest request) {
        checkNotNull(request, "request");
        Profiler.incrementCounter("ItemCacheClear");
        // Drops only this exact request, so the next get for it loads again.
        mCache.invalidate(request);
    }

    public void clearAll() {
        Profiler.incrementCounter("ItemCacheClearAll");
        // Empties the whole cache, so a following get for any key goes back to the loaders.
        mCache.invalidateAll();
    }

    private static boolean isEntitled(@Nonnull final PlaybackResourcesWrapper wrapper) {
        // True only when the wrapper holds resources and those resources report entitled; a
        // wrapper with no resources counts as not entitled.
        return wrapper.getPlaybackResources().isPresent()
                    && (wrapper.getPlaybackResources().get()).isEntitled();
    }

    public void load(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
                     @Nonnull final User user, @Nonnull final ConsumptionType consumptionType, @Nonnull final XRayPlaybackMode xrayPlaybackMode) {
        checkNotNull(titleId, "titleId");
        checkNotNull(videoMaterialType, "videoMaterialType");
        checkNotNull(user, "user");

        final PlaybackCacheRequest request = new PlaybackCacheRequest(titleId, videoMaterialType, user, consumptionType, xrayPlaybackMode);
        Profiler.incrementCounter("PRSRequest:ItemCacheLoad");
        // refresh reloads through the loader and replaces the entry without returning it. Until
        // the new value arrives, get keeps returning the old one, and a load that throws leaves
        // the old value in place.
        mCache.refresh(request);
    }



    private static class PlaybackItemCacheConfig implements MemoryCacheConfig {

        private final long mMillisExpire;
        private final int mCacheSize;

        PlaybackItemCacheConfig(final int cacheSize, final long millisExpire) {
            mCacheSize = cacheSize;
            mMillisExpire = millisExpire;
        }

        @Override
        public int getCacheLimit() {
            return mCacheSize;
        }

        @Override
        public int getConcurrencyLevel() {
            // Returns a fixed concurrency level of one, independent of any configuration.
            return 1;
        }

        @Override
        public long getTimeBeforeExpiring() {
            // Already in milliseconds, because PlaybackResourceConfig converts its minute value;
            // this matches the MILLISECONDS unit returned below.
            return mMillisExpire;
        }

        @Override
        public TimeUnit getTimeUnit() {
            return TimeUnit.MILLISECONDS;
        }
    }
}
