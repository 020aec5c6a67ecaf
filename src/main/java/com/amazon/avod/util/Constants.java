package com.amazon.avod.util;

/**
 * Constants shared across the app.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * The legacy kinds of playback URL; {@link com.amazon.avod.core.constants.UrlType} maps to and
     * from them. The names appear in stored file names and must not change.
     */
    public enum URLType {
        /** The kind is not known; read as content. */
        TYPE_UNKNOWN,
        /** A trailer or other preview. */
        TYPE_PREVIEW,
        /** The title itself. */
        TYPE_CONTENT,
        /** A live stream. */
        TYPE_LIVE,
        /** A live stream of an external provider. */
        TYPE_EXTERNAL
    }
}
