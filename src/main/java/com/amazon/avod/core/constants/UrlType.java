/*
 * Converts a streaming URL kind between this enum, the legacy Constants.URLType, VideoMaterialType
 * and the player's ContentType, using immutable maps built once when the class loads. Each forward
 * map is a bidirectional map. The reverse maps are built from its inverse, with extra entries
 * where several outside values fold into CONTENT. The static predicates compare by identity and
 * return false for null.
 */
package com.amazon.avod.core.constants;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.util.Constants;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Enum for "URL Type" in streaming.
 *
 * Maps to and from the legacy {@link Constants.URLType}, {@link VideoMaterialType}
 * and the player's content type.
 */
@Deprecated
public enum UrlType {
    /**
     * Trailer stream
     */
    TRAILER,

    /**
     * Video-On-Demand stream subscription
     */
    CONTENT,

    /**
     * Live stream subscription
     */
    LIVE,

    /**
     * External Live stream subscription.
     */
    LIVE_EXTERNAL;

    /**
     * ImmutableBiMap.of rejects two constants that share a legacy value, so each legacy value has
     * one owner; the result of Preconditions2.checkFullKeyMapping over UrlType.class is what gets
     * stored. These maps are declared in dependency order, because each reverse map reads a
     * forward map that must already be set.
     */
    private static final ImmutableBiMap<UrlType, Constants.URLType> MODERN_TO_LEGACY =
            Preconditions2.checkFullKeyMapping(UrlType.class, ImmutableBiMap.of(
                    TRAILER, Constants.URLType.TYPE_PREVIEW,
                    CONTENT, Constants.URLType.TYPE_CONTENT,
                    LIVE, Constants.URLType.TYPE_LIVE,
                    LIVE_EXTERNAL, Constants.URLType.TYPE_EXTERNAL));

    /**
     * Adds TYPE_UNKNOWN on top of the inverse, so an unknown legacy value reads back as CONTENT.
     * The builder throws on a duplicate key, which cannot happen here because the bimap's values
     * never include TYPE_UNKNOWN.
     */
    private static final Map<Constants.URLType, UrlType> LEGACY_TO_MODERN =
            Preconditions2.checkFullKeyMapping(Constants.URLType.class,
                    ImmutableMap.<Constants.URLType, UrlType>builder()
                            .putAll(MODERN_TO_LEGACY.inverse())
                            .put(Constants.URLType.TYPE_UNKNOWN, CONTENT)
                            .build());

    private static final ImmutableBiMap<UrlType, VideoMaterialType> VIDEO_MATERIAL_TYPES =
            Preconditions2.checkFullKeyMapping(UrlType.class,
                    ImmutableBiMap.<UrlType, VideoMaterialType>builder()
                            .put(TRAILER, VideoMaterialType.Trailer)
                            .put(CONTENT, VideoMaterialType.Feature)
                            .put(LIVE, VideoMaterialType.LiveStreaming)
                            .put(LIVE_EXTERNAL, VideoMaterialType.External)
                            .build());

    /**
     * Both Feature and ValueAdded map back to CONTENT, so this cannot be a bimap; a round trip
     * from ValueAdded to CONTENT to Feature does not return the starting value.
     */
    private static final Map<VideoMaterialType, UrlType> VIDEO_MATERIAL_TYPES_INVERSE =
            ImmutableMap.<VideoMaterialType, UrlType>builder()
                    .putAll(VIDEO_MATERIAL_TYPES.inverse())
                    .put(VideoMaterialType.ValueAdded, CONTENT)
                    .build();

    private static final ImmutableBiMap<UrlType, com.amazon.avod.media.playback.ContentType> PLAYERS_CONTENT_TYPES =
            Preconditions2.checkFullKeyMapping(UrlType.class,
                    ImmutableBiMap.<UrlType, com.amazon.avod.media.playback.ContentType>builder()
                            .put(TRAILER, com.amazon.avod.media.playback.ContentType.Trailer)
                            .put(CONTENT, com.amazon.avod.media.playback.ContentType.Feature)
                            .put(LIVE, com.amazon.avod.media.playback.ContentType.LiveStreaming)
                            .put(LIVE_EXTERNAL, com.amazon.avod.media.playback.ContentType.External)
                            .build());

    /**
     * A plain inverse with no extra entries, so player types and UrlType convert one to one in
     * both directions.
     */
    private static final Map<com.amazon.avod.media.playback.ContentType, UrlType> PLAYERS_TYPES_INVERSE =
            Preconditions2.checkFullKeyMapping(com.amazon.avod.media.playback.ContentType.class,
                    PLAYERS_CONTENT_TYPES.inverse());

    /**
     * Determines the acceptable form of this enum from the legacy style of URLType.
     *
     * @param urlType Legacy constant to transform.
     * @return An acceptable value.
     * @throws IllegalArgumentException if the legacy value has no acceptable form.
     */
    @Nonnull
    public static UrlType forLegacyValue(@Nonnull final Constants.URLType urlType) {
        Preconditions.checkNotNull(urlType);
        // Unlike fromLegacyType, this switch has no case for TYPE_UNKNOWN, so that value, and any
        // other value not listed, throws IllegalArgumentException instead of becoming CONTENT.
        switch (urlType) {
            case TYPE_PREVIEW:
                return TRAILER;
            case TYPE_CONTENT:
                return CONTENT;
            case TYPE_LIVE:
                return LIVE;
            case TYPE_EXTERNAL:
                return LIVE_EXTERNAL;
            default:
                throw new IllegalArgumentException(
                        String.format("Cannot convert %s legacy URLType into an acceptable UrlType.",
                                urlType));
        }
    }

    @Nonnull
    public static UrlType fromLegacyType(@Nonnull final Constants.URLType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        // Reads the table that folds TYPE_UNKNOWN into CONTENT; for example, TYPE_PREVIEW gives
        // TRAILER and TYPE_UNKNOWN gives CONTENT.
        return LEGACY_TO_MODERN.get(urlType);
    }

    @Nonnull
    public static UrlType fromPlayersContentType(@Nonnull final com.amazon.avod.media.playback.ContentType contentType) {
        Preconditions.checkNotNull(contentType, "contentType");
        return PLAYERS_TYPES_INVERSE.get(contentType);
    }

    @Nonnull
    public static UrlType fromVideoMaterialType(@Nonnull final VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        // Uses the folded reverse table, so both Feature and ValueAdded give CONTENT.
        return VIDEO_MATERIAL_TYPES_INVERSE.get(videoMaterialType);
    }

    public static boolean isContent(final UrlType urlType) {
        return CONTENT == urlType;
    }

    public static boolean isExternal(final UrlType urlType) {
        return LIVE_EXTERNAL == urlType;
    }

    public static boolean isLive(final UrlType urlType) {
        // True only for LIVE and LIVE_EXTERNAL; TRAILER, CONTENT and null give false.
        return isExternal(urlType) || isLiveSubscription(urlType);
    }

    public static boolean isLiveSubscription(final UrlType urlType) {
        return LIVE == urlType;
    }

    public static boolean isTrailer(final UrlType urlType) {
        return TRAILER == urlType;
    }

    @Nonnull
    public static Constants.URLType toLegacyValue(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        // Reads the forward bimap directly; for example, LIVE_EXTERNAL gives TYPE_EXTERNAL.
        return MODERN_TO_LEGACY.get(urlType);
    }

    @Nonnull
    public static com.amazon.avod.media.playback.ContentType toPlayersContentType(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        return PLAYERS_CONTENT_TYPES.get(urlType);
    }

    @Nonnull
    public static VideoMaterialType toVideoMaterialType(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        // CONTENT gives Feature here, never ValueAdded, even though both map back to CONTENT.
        return VIDEO_MATERIAL_TYPES.get(urlType);
    }
}
