package com.amazon.avod.media.ads;

/**
 * A list of possible ad error codes.
 */
public enum AdError {
    /**
     * Ad playback slowed due to buffering and the viewer may not have watched the ad
     */
    EXCESSIVE_BUFFERING,

    /**
     * When local file needed for play-back is not available
     */
    FILE_NOT_AVAILABLE,

    /**
     * When ad tries to play the video but fails
     */
    PLAYBACK_ERROR,

    /**
     * Fatal error when making a tracking request for Live TEVS ads
     */
    LIVE_TEVS_TRACKING_REQUEST_ERROR,

    /**
     * Fatal error when processing Live TEVS response
     */
    LIVE_TEVS_RESPONSE_ERROR,

    /**
     * Fatal error when processing other Live TEVS URIs
     */
    LIVE_TEVS_MALFORMED_URI_ERROR,

    /**
     * Fatal error when requesting the Advertising ID
     */
    LIVE_TEVS_ADVERTISING_ID_ERROR,

    /**
     * Unable to ping audit url associated with main event in a program.
     */
    AUDIT_PING_NETWORK_ERROR,
}
