/*
 * Turns a list of InitialCacheItems into WhisperCacheItems by loading playback resources for each
 * one through a PlaybackItemCache. getPlaybackResources maps every item through the nested
 * GetPlaybackResources function and drops the nulls it returns for failed loads, keeping input
 * order. For each item the function clears the cache entry for its request, reads resources, and
 * switches to the trailer URL type when content was asked for but the user is not entitled.
 */
package com.amazon.asxr.positano.whispercache;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.playbackresource.PlaybackCacheRequest;
import com.amazon.avod.playbackresource.PlaybackItemCache;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts InitialCacheItems to WhisperCacheItems by fetching the necessary playback resources.
 * Items which fail to produce playback resources will be omitted from the returned list of
 * WhisperCacheItems.
 */
public class PlaybackResourceFetcher {
    private final GetPlaybackResources mGetPlaybackResources;

    public PlaybackResourceFetcher() {
        // The public constructor uses the process-wide PlaybackItemCache instance, while tests can
        // pass their own function.
        this(new GetPlaybackResources(PlaybackItemCache.getInstance()));
    }

    @VisibleForTesting
    PlaybackResourceFetcher(final GetPlaybackResources getPlaybackResources) {
        mGetPlaybackResources =
            Preconditions.checkNotNull(getPlaybackResources, "getPlaybackResources");
    }

    /**
     * FluentIterable is lazy, but toList applies the transform to every item before returning, so
     * all fetches happen inside this call.
     */
    public ImmutableList<WhisperCacheItem> getPlaybackResources(@Nonnull final ImmutableList<InitialCacheItem> initialCacheItems) {
        return FluentIterable.from(initialCacheItems)
            .transform(mGetPlaybackResources)
            .filter(Predicates.notNull())
            .toList();
    }

    @VisibleForTesting
    static class GetPlaybackResources implements Function<InitialCacheItem, WhisperCacheItem> {
        private final PlaybackItemCache mPlaybackItemCache;

        GetPlaybackResources(final PlaybackItemCache playbackItemCache) {
            mPlaybackItemCache = playbackItemCache;
        }

        @Nullable
        @Override
        public WhisperCacheItem apply(@Nonnull final InitialCacheItem input) {
            final PlaybackCacheRequest request = new PlaybackCacheRequest(input.getTitleId(),
                    UrlType.toVideoMaterialType(input.getUrlType()),
                    input.getUser(),
                    ConsumptionType.Streaming,
                    XRayPlaybackMode.PLAYBACK
            );
            // The entry for this exact request is cleared before it is read, so the lookup below
            // does not start from an entry left by an earlier call.
            mPlaybackItemCache.clear(request);
            final Optional<PlaybackResources> playbackResourceFuture = mPlaybackItemCache.getResources(request);

            // Convert PlaybackResources into a WhisperCacheItem, set to the appropriate UrlType for
            // the user's entitlements, and paired with the User object that was used to load the resources.

            final PlaybackResources playbackResources = playbackResourceFuture.orNull();

            // An absent result and a result carrying an error are handled the same way: the item
            // yields null and getPlaybackResources filters it out.
            if (playbackResources == null || playbackResources.hasError()) {
                return null;
            }

            // An absent timecode becomes 0L.
            final long timecode = input.getTimecode().or(0L);
            final UrlType actualUrlType;
            // content was requested but the user isn't entitled to it, so fall back to the trailer
            if (UrlType.isContent(input.getUrlType()) && !playbackResources.isEntitled()) {
                // For example, a CONTENT request for an unentitled user yields a TRAILER item,
                // while a TRAILER request stays TRAILER whatever the entitlement.
                actualUrlType = UrlType.TRAILER;
            } else {
                actualUrlType = input.getUrlType();
            }
            // The profile is unwrapped to null when absent, because WhisperCacheItem takes a plain
            // reference instead of an Optional.
            final WhisperCacheItem whisperCacheItem =
                new WhisperCacheItem(
                    input.getTitleId(),
                    input.getUser(),
                    input.getProfile().orNull(),
                    playbackResources,
                    actualUrlType,
                    timecode
                );

            return whisperCacheItem;
        }
    }
}
