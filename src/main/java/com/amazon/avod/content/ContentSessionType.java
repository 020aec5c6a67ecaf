package com.amazon.avod.content;

import javax.annotation.Nonnull;

/**
 * Describes the possible kind of {@link ContentSession}s
 */
public enum ContentSessionType {
    /** Streaming session */
    STREAMING("streaming", false),

    /** A normal offline download session */
    DOWNLOAD("downloading", true),

    /** Live Playback using Global Video cache for caching content */
    LIVE_CACHE("global_video_cache", false),

    /** Content Cache using Global Video cache for caching content */
    CONTENT_CACHE("global_video_cache", false),

    /** Playback Session using Download Manager for caching content */
    PROGRESSIVE_PLAYBACK("downloading", true)
    ;

    /**
     * The partition is shared between types: LIVE_CACHE and CONTENT_CACHE both use
     * "global_video_cache", and DOWNLOAD and PROGRESSIVE_PLAYBACK both use "downloading".
     */
    private final String mDataPartition;
    private final boolean mIsDownload;

    ContentSessionType(final String dataPartition, final boolean isDownload) {
        mDataPartition = dataPartition;
        mIsDownload = isDownload;
    }

    /**
     * Returns true if ContentSessionType is of type {@link ContentSessionType#CONTENT_CACHE}
     */
    public static boolean isCacheSession(final ContentSessionType type) {
        // LIVE_CACHE is not a cache session here; it counts as streaming.
        return type == CONTENT_CACHE;
    }

    /**
     * Returns true if ContentSessionType is of type {@link ContentSessionType#STREAMING} or
     * {@link ContentSessionType#LIVE_CACHE}.
     */
    public static boolean isStreamingSession(@Nonnull final ContentSessionType type) {
        // A null type returns false rather than throwing.
        return type == STREAMING || type == LIVE_CACHE;
    }

    /**
     * Returns the data partition associated with this {@link ContentSession}.
     */
    @Nonnull
    public String getDataPartition() {
        return mDataPartition;
    }

    /**
     * Returns true if ContentSessionType is of type {@link ContentSessionType#DOWNLOAD} or
     * {@link ContentSessionType#PROGRESSIVE_PLAYBACK}.
     */
    public boolean isDownload() {
        return mIsDownload;
    }
}
