package com.amazon.avod.media;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Tells the kind of media a MIME type names.
 */
public final class MimeTypes {
    private static final String IMAGE_PREFIX = "image/";
    private static final String VIDEO_PREFIX = "video/";

    private MimeTypes() {
    }

    /**
     * @return whether the MIME type names an image, such as "image/png"; false for null
     */
    public static boolean isImageType(@Nullable final String mimeType) {
        return hasPrefix(mimeType, IMAGE_PREFIX);
    }

    /**
     * @return whether the MIME type names a video, such as "video/mp4"; false for null
     */
    public static boolean isVideoType(@Nullable final String mimeType) {
        return hasPrefix(mimeType, VIDEO_PREFIX);
    }

    private static boolean hasPrefix(@Nullable final String mimeType, final String prefix) {
        // MIME types are case-insensitive.
        return mimeType != null && mimeType.trim().toLowerCase(Locale.US).startsWith(prefix);
    }
}
