package com.amazon.avod.media.playback;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The different types of content currently allowed to be consumed.
 */
public enum ContentType {
    Feature,
    Trailer,
    LiveStreaming,
    External;

    /**
     * Factory method to construct a {@link ContentType} from a String type
     *
     * @param stringType The String type that we want to assign to a {@link ContentType}.
     * @return A valid {@link ContentType}. Defaults to {@link ContentType#Feature}.
     */
    @Nonnull
    public static ContentType fromString(@Nullable final String stringType) {
        for (final ContentType contentType : ContentType.values()) {
            // Matching is exact and case-sensitive on the constant name, so null or unknown input
            // matches nothing: "trailer" falls through to Feature.
            if (contentType.name().equals(stringType)) {
                return contentType;
            }
        }

        return ContentType.Feature;
    }

    /**
     * @param contentType Corresponding {@link ContentType}instance
     * @return True if the {@link ContentType} is live.
     */
    public static boolean isLive(@Nonnull final ContentType contentType) {
        // External counts as live alongside LiveStreaming; a null argument throws
        // NullPointerException here.
        return contentType.equals(LiveStreaming) || contentType.equals(External);
    }
}
