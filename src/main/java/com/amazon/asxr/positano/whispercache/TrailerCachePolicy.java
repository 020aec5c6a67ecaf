/*
 * A CachePolicy that drops trailer items for titles whose cover-art content type is not in
 * CONTENT_TYPES_TO_CACHE_TRAILERS, which holds only MOVIE. apply reads the content type from the
 * item's playback resources. An item is kept when that model is missing, and a non-trailer item is
 * always kept.
 */
package com.amazon.asxr.positano.whispercache;

import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Policy for caching trailers */
public class TrailerCachePolicy extends CachePolicy {

    public static final ImmutableSet<ContentType> CONTENT_TYPES_TO_CACHE_TRAILERS =
        ImmutableSet.of(ContentType.MOVIE);

    @Nonnull
    private static Optional<ContentType> getContentType(final @Nonnull PlaybackResources playbackResources) {
        final CoverArtTitleModel coverArtTitleModel = playbackResources.getCoverArtTitleModel().orNull();

        if (coverArtTitleModel == null) {
            return Optional.absent();
        } else {
            return Optional.of(coverArtTitleModel.getContentType());
        }
    }

    @Nullable
    @Override
    public WhisperCacheItem apply(@Nonnull final WhisperCacheItem whisperCacheItem) {
        final ContentType contentType = getContentType(whisperCacheItem.getPlaybackResources()).orNull();
        // For example, a trailer for a MOVIE is kept, a trailer with any other content type
        // returns null, and a trailer with no cover-art model passes through unchanged.
        if (contentType != null) {
            if (UrlType.isTrailer(whisperCacheItem.getUrlType())
                && !CONTENT_TYPES_TO_CACHE_TRAILERS.contains(contentType)) {
                return null;
            }
        }

     // Continue as usual
        return whisperCacheItem;
    }
}
