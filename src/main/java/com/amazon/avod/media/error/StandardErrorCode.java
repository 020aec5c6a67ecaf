/*
 * Common error codes numbered consecutively from 0x1 to 0x1B, in declaration order. For clients, a
 * constant is known by its name, which both getName and toReportableString return. getNumber gives
 * back the hex value passed to the constructor.
 */
package com.amazon.avod.media.error;

import javax.annotation.Nonnull;

/**
 * Errors common to playback and downloads that are not specific to DRM or to a service.
 */
public enum StandardErrorCode implements MediaErrorCode {
    UNKNOWN_ERROR(0x1),
    AD_ERROR(0x2),
    PLAYBACK_RENDERER_ERROR(0x3),
    CONTENT_ERROR(0x4),
    SAMPLE_ERROR(0x5),
    MANIFEST_ERROR(0x6),
    NATIVE_PLAYBACK_ERROR(0x7),
    DOWNLOAD_UNKNOWN_ERROR(0x8),
    DATA_CONNECTION_UNAVAILABLE(0x9),
    NOT_ENTITLED(0xA),
    ANDROID_MEDIAPLAYER_ERROR(0xB),
    IMAGE_VIDEO_PLAYER_ERROR(0xC),
    NETWORK_ERROR(0xD),
    CDN_ERROR(0xE),
    DISK_IO_ERROR(0xF),
    OVERLAPPING_FRAGMENT(0x10),
    LOW_MEMORY_ERROR(0x11),
    MEMORY_ACCESS_ERROR(0x12),
    DISK_FULL(0x13),
    FILE_MISSING(0x14),
    DECRYPTION_FAILURE(0x15),
    DECRYPTION_FAILURE_MISSING_KEY(0x16),
    DECRYPTION_FAILURE_EXPIRED_KEY(0x17),
    MEDIA_EJECTED(0x18),
    DEVICE_REBOOT_REQUIRED(0x19),
    STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT(0x1A),
    DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT(0x1B);

    private final int mNumber;

    /**
     * Numbers do not follow from ordinal(), so reordering constants keeps their values, and a new
     * constant needs the next unused value written by hand.
     */
    StandardErrorCode(final int number) {
        mNumber = number;
    }

    @Nonnull
    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Gives the same text as getName, so renaming a constant also changes what metrics record
        // for it.
        return name();
    }
}
