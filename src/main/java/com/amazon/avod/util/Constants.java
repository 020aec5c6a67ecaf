package com.amazon.avod.util;

/**
 * Constants shared across the app.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * The legacy kinds of video URL; {@link com.amazon.avod.core.constants.UrlType} maps them to and from the
     * current ones.
     */
    public enum URLType {
        /** The full title. */
        TYPE_CONTENT,
        /** A trailer or preview. */
        TYPE_PREVIEW,
        /** A live stream. */
        TYPE_LIVE,
        /** A live stream from an outside provider. */
        TYPE_EXTERNAL,
        /** Not known; handled as content. */
        TYPE_UNKNOWN
    }
}
