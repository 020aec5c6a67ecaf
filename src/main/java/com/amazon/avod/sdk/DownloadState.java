package com.amazon.avod.sdk;

/**
 * The state of a download.
 */
public enum DownloadState {
    /**
     * A queued download.
     */
    QUEUED("QUEUED"),

    /**
     * A download which is actively downloading.
     */
    DOWNLOADING("DOWNLOADING"),

    /**
     * A download which has been downloaded.
     */
    DOWNLOADED("DOWNLOADED"),

    /**
     * A download that has been deleted.
     */
    DELETED("DELETED"),

    /**
     * A download which is in the process of being deleted.
     */
    DELETING("DELETING"),

    /**
     * A download which is currently unavailable.
     */
    UNAVAILABLE("UNAVAILABLE"),

    /**
     * A failed download, which may be retried.
     */
    TRANSIENT_ERROR("TRANSIENT_ERROR"),

    /**
     * A failed download, which should not be retried.
     */
    PERMANENT_ERROR("PERMANENT_ERROR"),

    /**
     * A read-only download.
     */
    READ_ONLY("READ_ONLY"),

    /**
     * The download state is unknown.
     */
    UNKNOWN("UNKNOWN");

    /**
     * DownloadEventSender puts QUEUED, DOWNLOADING, DOWNLOADED, DELETED, DELETING, UNAVAILABLE,
     * TRANSIENT_ERROR and PERMANENT_ERROR into "downloadState"; these strings must match them.
     */
    private final String mSdkState;

    DownloadState(final String sdkState) {
        mSdkState = sdkState;
    }

    /**
     * A null or unmatched string maps to UNKNOWN instead of throwing.
     */
    static DownloadState fromSdkState(final String sdkState) {
        for (DownloadState state : DownloadState.values()) {
            if (state.mSdkState.equals(sdkState)) {
                return state;
            }
        }

        return UNKNOWN;
    }
}
