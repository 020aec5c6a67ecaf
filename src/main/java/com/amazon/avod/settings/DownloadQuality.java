/*
 * Maps the integer stored for the download quality setting to a constant, and each constant to an
 * optional MediaQuality. fromInt falls back to ALWAYS_ASK for any unknown integer.
 * fromMediaQuality matches a MediaQuality back to the constant that carries it.
 */
package com.amazon.avod.settings;

import com.amazon.avod.media.MediaQuality;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps to the Android downloadQuality setting.
 */
public enum DownloadQuality {
    /**
     * The stored values do not follow declaration order (DATA_SAVER is 4, ALWAYS_ASK is 3), so
     * lookups compare getValue and never use ordinal.
     */
    BEST(0, Optional.of(MediaQuality.HIGH)),
    BETTER(1, Optional.of(MediaQuality.MEDIUM)),
    GOOD(2, Optional.of(MediaQuality.LOW)),
    DATA_SAVER(4, Optional.of(MediaQuality.LOWEST)),
    ALWAYS_ASK(3, Optional.<MediaQuality>absent());

    private final int mValue;
    private final Optional<MediaQuality> mMediaQualityEquivalent;

    DownloadQuality(final int value, final Optional<MediaQuality> mediaQualityEquivalent) {
        mValue = value;
        mMediaQualityEquivalent = mediaQualityEquivalent;
    }

    public int getValue() {
        return mValue;
    }

    @Nonnull
    public static DownloadQuality fromInt(final int value) {
        final DownloadQuality[] qualities = DownloadQuality.values();
        for (final DownloadQuality quality : qualities) {
            if (quality.getValue() == value) {
                return quality;
            }
        }

        // An unmatched value, e.g. 7, yields ALWAYS_ASK, so fromInt never returns null.
        return ALWAYS_ASK;
    }

    @Nullable
    public static DownloadQuality fromMediaQuality(@Nonnull final MediaQuality mediaQuality) {
        Preconditions.checkNotNull(mediaQuality, "mediaQuality");

        final DownloadQuality[] qualities = DownloadQuality.values();
        for (final DownloadQuality quality : qualities) {
            // ALWAYS_ASK's absent equivalent becomes null here, and a non-null mediaQuality does
            // not equal null. So ALWAYS_ASK is never returned, and a quality no constant carries
            // yields null.
            if (mediaQuality.equals(quality.getMediaQualityEquivalent().orNull())) {
                return quality;
            }
        }

        return null;
    }

    public Optional<MediaQuality> getMediaQualityEquivalent() {
        return mMediaQualityEquivalent;
    }
}
