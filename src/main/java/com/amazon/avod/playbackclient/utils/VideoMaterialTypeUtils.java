/*
 * Converts between the player's ContentType and VideoMaterialType, parses a VideoMaterialType from
 * its string value, and classifies material types. The forward table is a one-to-one bimap of four
 * pairs. The reverse table is that bimap inverted, plus ValueAdded mapped to Feature. Because of
 * that extra entry, converting to ContentType and back does not restore ValueAdded.
 */
package com.amazon.avod.playbackclient.utils;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VideoMaterialTypeUtils {

    /**
     * The bimap builder rejects a repeated key or value, which keeps the four pairs one-to-one so
     * that inverse() is well defined.
     */
    private static final ImmutableBiMap<ContentType, VideoMaterialType> PLAYERS_CONTENT_TYPES =
            Preconditions2.checkFullKeyMapping(ContentType.class, ImmutableBiMap.<ContentType, VideoMaterialType>builder()
                    .put(ContentType.Trailer, VideoMaterialType.Trailer)
                    .put(ContentType.Feature, VideoMaterialType.Feature)
                    .put(ContentType.LiveStreaming, VideoMaterialType.LiveStreaming)
                    .put(ContentType.External, VideoMaterialType.External)
                    .build());

    /**
     * ValueAdded is added here and not in the bimap because Feature already maps to
     * VideoMaterialType.Feature there. The map builder would throw if ValueAdded also came from
     * the inverted pairs.
     */
    private static final Map<VideoMaterialType, ContentType> PLAYERS_CONTENT_TYPES_INVERSE =
            ImmutableMap.<VideoMaterialType, ContentType>builder()
                    .putAll(PLAYERS_CONTENT_TYPES.inverse())
                    .put(VideoMaterialType.ValueAdded, ContentType.Feature)
                    .build();

    public static @Nonnull VideoMaterialType fromPlayersContentType(final @Nonnull ContentType contentType) {
        Preconditions.checkNotNull(contentType, "contentType");
        // Plain forward lookup; for example, ContentType.LiveStreaming gives
        // VideoMaterialType.LiveStreaming.
        return PLAYERS_CONTENT_TYPES.get(contentType);
    }

    /**
     * Compares the input against getValue() of each enum constant, ignoring case, and returns the
     * first hit. A null or unknown string matches no constant, because equalsIgnoreCase(null) is
     * false, so the result is absent.
     */
    public static @Nonnull Optional<VideoMaterialType> fromString(final @Nullable String videoMaterialType) {
        for (final VideoMaterialType materialType : VideoMaterialType.values()) {
            if (materialType.getValue().equalsIgnoreCase(videoMaterialType)) {
                return Optional.of(materialType);
            }
        }
        return Optional.absent();
    }

    public static boolean isExternal(final @Nonnull VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        return videoMaterialType == VideoMaterialType.External;
    }

    public static boolean isFeature(final @Nonnull VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        return videoMaterialType == VideoMaterialType.Feature;
    }

    public static boolean isLive(final @Nonnull VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        // External material also counts as live. For example, External and LiveStreaming return
        // true, while Trailer returns false.
        return isExternal(videoMaterialType) || isLiveSubscription(videoMaterialType);
    }

    public static boolean isLiveSubscription(final @Nonnull VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        return videoMaterialType == VideoMaterialType.LiveStreaming;
    }

    public static boolean isTrailer(final @Nonnull VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        return videoMaterialType == VideoMaterialType.Trailer;
    }

    public static @Nonnull ContentType toPlayersContentType(final @Nonnull VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        // Both Feature and ValueAdded come back as ContentType.Feature.
        return PLAYERS_CONTENT_TYPES_INVERSE.get(videoMaterialType);
    }
}
