package com.amazon.asxr.positano.reactivecache;

import com.amazon.asxr.positano.whispercache.CachePolicy;
import com.amazon.asxr.positano.whispercache.InitialCacheItem;
import com.amazon.asxr.positano.whispercache.PlaybackResourceFetcher;
import com.amazon.asxr.positano.whispercache.PrepareType;
import com.amazon.asxr.positano.whispercache.TrailerCachePolicy;
import com.amazon.asxr.positano.whispercache.WhisperCache;
import com.amazon.asxr.positano.whispercache.WhisperCacheConfig;
import com.amazon.asxr.positano.whispercache.WhisperCacheItem;
import com.amazon.asxr.positano.whispercache.WhisperCacheRequest;
import com.amazon.asxr.positano.whispercache.WhisperCacheSegment;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fetches playback resources once, then sends up to two whisper cache requests built from the same
 * items, one per cache policy.
 */
class ReactiveCacheInvoker {
    /**
     * Timecode given to content items derived from trailers, where no playback position is known.
     */
    private static final long INVALID_TIMECODE = -1L;
    /**
     * Passed as the append flag of every WhisperCacheRequest built here.
     */
    private static final boolean APPEND_TO_SEGMENT = false;

    private final WhisperCache mWhisperCache;
    private final CachePolicy mPrimaryCachePolicy;
    private final CachePolicy mSecondaryCachePolicy;
    private final PlaybackResourceFetcher mPlaybackResourceFetcher;

    public ReactiveCacheInvoker(@Nonnull final WhisperCache whisperCache) {
        this(whisperCache,
             new TrailerCachePolicy(),
             new SecondaryCachePolicy(),
             new PlaybackResourceFetcher());
    }

    @VisibleForTesting
    ReactiveCacheInvoker(@Nonnull final WhisperCache whisperCache,
            @Nonnull final CachePolicy primaryCachePolicy,
            @Nonnull final CachePolicy secondaryCachePolicy,
            @Nonnull final PlaybackResourceFetcher playbackResourceFetcher) {
        mWhisperCache = Preconditions.checkNotNull(whisperCache);
        mPrimaryCachePolicy = Preconditions.checkNotNull(primaryCachePolicy, "primaryCachePolicy");
        mSecondaryCachePolicy = Preconditions.checkNotNull(secondaryCachePolicy, "secondaryCachePolicy");
        mPlaybackResourceFetcher = Preconditions.checkNotNull(playbackResourceFetcher, "playbackResourceFetcher");
    }

    public void prepare(@Nonnull final PrepareType prepareType,
                        @Nonnull final String callerId,
                        @Nonnull final ImmutableList<InitialCacheItem> initialCacheRequests) {
        // PRS call should be made in non-main thread as it is blocking
        Preconditions2.checkNotMainThreadWeakly();
        Preconditions.checkNotNull(prepareType);
        Preconditions.checkNotNull(callerId);

        // Make PRS call to fetch PlaybackResource for given InitialCacheRequests
        final ImmutableList<WhisperCacheItem> cacheItems = mPlaybackResourceFetcher.getPlaybackResources(initialCacheRequests);
        // One counter increment per requested item, not per fetched item, so the count includes
        // requests that returned nothing.
        for (int i = 0; i < initialCacheRequests.size(); i++) {
            Profiler.incrementCounter("PRSRequest:ReactiveCache:" + callerId);
        }

        // With no fetched items, neither the primary nor the secondary policy runs.
        if (cacheItems.isEmpty()) {
            DLog.warnf("No items to cache after making PRS call");
            return;
        }

        // The primary request uses the caller's prepare type. The secondary always uses
        // CONTENT_CACHE. Both write to the REACTIVE segment from the same fetched items.
        invokeWhisperCache(prepareType, callerId, WhisperCacheSegment.REACTIVE, cacheItems, mPrimaryCachePolicy);
        invokeWhisperCache(PrepareType.CONTENT_CACHE, callerId, WhisperCacheSegment.REACTIVE, cacheItems, mSecondaryCachePolicy);
    }

    private void invokeWhisperCache(@Nonnull final PrepareType prepareType,
                                    @Nonnull final String callerId,
                                    @Nonnull final WhisperCacheSegment whisperCacheSegment,
                                    @Nonnull final ImmutableList<WhisperCacheItem> cacheItems,
                                    @Nonnull final CachePolicy policy) {
        // Apply the given policy to WhisperCacheItems obtained from PRS call
        // and remove any null items from the list as they are not to be cached
        final ImmutableList<WhisperCacheItem> filteredCacheItems = FluentIterable.from(cacheItems)
                .transform(policy)
                .filter(Predicates.notNull())
                .toList();

        // If there are any items left to be cached then prepare/cache them
        if (!filteredCacheItems.isEmpty()) {
            // Built only when at least one item survives the policy, so mWhisperCache.prepare
            // never receives an empty list.
            final WhisperCacheRequest whisperCacheRequest = new WhisperCacheRequest(prepareType,
                    callerId, filteredCacheItems,
                    whisperCacheSegment, APPEND_TO_SEGMENT);
            mWhisperCache.prepare(whisperCacheRequest);
        }
    }

    @Nonnull
    private static Optional<ContentType> getContentType(@Nonnull final PlaybackResources playbackResources) {
        // With no cover art model there is no content type, so the item cannot be checked against
        // the start-over config.
        final CoverArtTitleModel coverArtTitleModel = playbackResources.getCoverArtTitleModel().orNull();
        if (coverArtTitleModel == null) {
            DLog.warnf("Aborting caching startover point because contenttype not available for %s", playbackResources.getTitleId());
            return Optional.absent();
        }

        return Optional.of(coverArtTitleModel.getContentType());
    }

    /**
     * Policy for secondary cache.
     *
     * For content items, if the config allows caching the start-over point for the item's content type,
     * a new item reusing the original properties with timecode 0 is returned.
     *
     * For trailer items, if caching content on trailer pre-init is enabled, a new content item for the
     * same title with an invalid timecode (-1) is returned.
     *
     * For any other items, or if the above conditions are not met, null is returned.
     */
    @VisibleForTesting
    static class SecondaryCachePolicy extends CachePolicy {

        private final WhisperCacheConfig mWhisperCacheConfig;

        SecondaryCachePolicy () {
            this(WhisperCacheConfig.getInstance());
        }

        @VisibleForTesting
        SecondaryCachePolicy (@Nonnull final WhisperCacheConfig whisperCacheConfig) {
            mWhisperCacheConfig = Preconditions.checkNotNull(whisperCacheConfig, "whisperCacheConfig");
        }

        @Nullable
        @Override
        public WhisperCacheItem apply(@Nonnull final WhisperCacheItem originalRequest) {
            Preconditions.checkNotNull(originalRequest, "originalRequest");

            if (UrlType.isContent(originalRequest.getUrlType())) {
                return applyContentCachePolicy(originalRequest);
            }

            if (UrlType.isTrailer(originalRequest.getUrlType())) {
                return applyTrailerCachePolicy(originalRequest);
            }

            return null;
        }

        @Nullable
        private WhisperCacheItem applyTrailerCachePolicy(@Nonnull final WhisperCacheItem originalRequest) {
            // With this switch off, trailer items contribute nothing to the secondary request.
            if (!mWhisperCacheConfig.shouldCacheContentOnTrailerPreInit()) {
                return null;
            }

            // Create a new content WhisperCacheItem for the same title by reusing the trailer
            // request's properties, with an invalid timecode.
            return new WhisperCacheItem(originalRequest.getTitleId(), originalRequest.getUser(),
                    originalRequest.getProfile().orNull(), originalRequest.getPlaybackResources(),
                    UrlType.CONTENT, INVALID_TIMECODE);
        }

        @Nullable
        private WhisperCacheItem applyContentCachePolicy(@Nonnull final WhisperCacheItem originalRequest) {
            final PlaybackResources playbackResources = originalRequest.getPlaybackResources();

            final ContentType contentType = getContentType(playbackResources).orNull();
            if (contentType == null) {
                DLog.warnf("Aborting caching startover point because contenttype not available for %s", playbackResources.getTitleId());
                return null;
            }

            // Whether the start-over point is cached is decided per content type by
            // WhisperCacheConfig.
            if (!mWhisperCacheConfig.shouldCacheStartOverPoint(contentType)) {
                return null;
            }

            // Create new WhisperCacheItem Request by reusing the given playbackResources
            return new WhisperCacheItem(originalRequest.getTitleId(), originalRequest.getUser(),
                    originalRequest.getProfile().orNull(), playbackResources,
                    originalRequest.getUrlType(), 0L);
        }
    }
}
