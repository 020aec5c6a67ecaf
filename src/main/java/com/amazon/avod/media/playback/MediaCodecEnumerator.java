package com.amazon.avod.media.playback;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Pair;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton that enumerates the list of MediaCodecs supported by the platform.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecEnumerator {
    private static final MediaCodecEnumerator INSTANCE = new MediaCodecEnumerator();

    private MediaCodecEnumerator() { }

    /**
     * Gets the singleton instance of {@link MediaCodecEnumerator}.
     * @return the singleton instance of {@link MediaCodecEnumerator}.
     */
    @Nonnull
    public static MediaCodecEnumerator getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the first decoder supported by the underlying platform matching a given mime type.
     *
     * @param mimeType the mime type
     * @return codec information
     */
    @Nullable
    public MediaCodecInfo getSupportedCodec(@Nonnull final String mimeType) {
        // Scans in platform list order and returns the first match, so that ordering decides which
        // decoder wins when several support the type.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            final MediaCodecInfo mediaInfo = MediaCodecList.getCodecInfoAt(i);
            final String[] typeArray = mediaInfo.getSupportedTypes();

            for (final String type : typeArray) {
                // The mime comparison ignores case, and encoders are skipped even when they list
                // the type.
                if (mimeType.equalsIgnoreCase(type) && !mediaInfo.isEncoder()) {
                    return mediaInfo;
                }
            }
        }

        // Null when no decoder lists the type, including when the platform reports no codecs.
        return null;
    }

    /**
     * From a list of MIME types choose the first codec that is supported by the platform.
     *
     * @param mimeTypeList list of MIME types in order of most preferable to least
     * @return codec information
     */
    @Nullable
    public Pair<String, MediaCodecInfo> getSupportedCodec(@Nonnull final List<String> mimeTypeList) {
        // Keeps the caller's preference order: for ["video/hevc", "video/avc"], AVC is chosen only
        // when no HEVC decoder exists. An empty list returns null.
        for (final String mimeType : mimeTypeList) {
            final MediaCodecInfo mediaInfo = getSupportedCodec(mimeType);
            if (mediaInfo != null) {
                return Pair.create(mimeType, mediaInfo);
            }
        }

        return null;
    }

}
