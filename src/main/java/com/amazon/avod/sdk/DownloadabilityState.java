package com.amazon.avod.sdk;

import javax.annotation.Nonnull;

/**
 * The enum represents the possible downloadability states for a download.
 */
public enum DownloadabilityState {
    /**
     * The title is available for downloading.
     */
    CAN_DOWNLOAD("CAN_DOWNLOAD"),
    /**
     * The user owns the title, but does not have the rights to download it.
     */
    OWNED_NO_RIGHTS("OWNED_NO_RIGHTS"),
    /**
     * The title cannot be downloaded.
     */
    CANNOT_DOWNLOAD("CANNOT_DOWNLOAD");

    private final String mDownloadabilityState;

    /**
     * Each string matches a DOWNLOADABILITY_ value in ParameterKeys.SdkDownloadParameters, and the
     * two must stay identical.
     */
    private DownloadabilityState(@Nonnull final String downloadabilityState) {
        if (downloadabilityState == null) {
            throw new NullPointerException("downloadabilityState");
        }
        mDownloadabilityState = downloadabilityState;
    }

    /** Unknown strings map to {@link #CANNOT_DOWNLOAD}. */
    /* default */static DownloadabilityState fromString(final String downloadabilityState) {
        // Starting from CANNOT_DOWNLOAD means null, empty or unknown input falls back to it, where
        // valueOf would throw.
        DownloadabilityState returnedDownloadabilityState = CANNOT_DOWNLOAD;

        for (final DownloadabilityState state : DownloadabilityState.values()) {
            // The match is exact and case-sensitive, so "can_download" yields CANNOT_DOWNLOAD.
            if (state.mDownloadabilityState.equals(downloadabilityState)) {
                returnedDownloadabilityState = state;
                break;
            }
        }

        return returnedDownloadabilityState;
    }

    /* default */String getDownloadabilityState() {
        return mDownloadabilityState;
    }
}
