package com.amazon.avod.sdk;

/**
 * The location to store a download: the internal private directory, the SD card, or
 * the unknown location.
 */
public enum DownloadLocation {
    /**
     * Download the title to the application's private internal directory.
     */
    INTERNAL("INTERNAL"),

    /**
     * Download the title to the SD card.
     */
    SD_CARD("SDCARD"),

    /**
     * The location to download the title is unknown.
     */
    UNKNOWN("UNKNOWN");

    /**
     * SD_CARD's SDK string is "SDCARD", not its constant name.
     */
    private final String mSdkDownloadLocation;

    DownloadLocation(final String sdkDownloadLocation) {
        mSdkDownloadLocation = sdkDownloadLocation;
    }

    /**
     * A null or unmatched string maps to UNKNOWN instead of throwing.
     */
    static DownloadLocation fromSdkLocation(final String sdkLocation) {
        for (DownloadLocation location : DownloadLocation.values()) {
            if (location.mSdkDownloadLocation.equals(sdkLocation)) {
                return location;
            }
        }

        return UNKNOWN;
    }

    String getSdkLocation() {
        return mSdkDownloadLocation;
    }
}
