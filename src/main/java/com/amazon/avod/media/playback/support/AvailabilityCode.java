package com.amazon.avod.media.playback.support;

/**
 * Whether a renderer scheme can play on this device, or why not.
 */
public enum AvailabilityCode {
    /** The scheme can play. */
    AVAILABLE,
    /** The platform's API level is too low for the scheme. */
    UNSUPPORTED_PLATFORM_API_LEVEL,
    /** No decoder for the audio codec. */
    AUDIO_CODEC_UNSUPPORTED,
    /** No AVC video decoder. */
    VIDEO_AVC_CODEC_UNSUPPORTED,
    /** The device does not support the PlayReady scheme. */
    PLAYREADY_DRM_SCHEME_UNSUPPORTED,
    /** The device does not support the Widevine scheme. */
    WIDEVINE_DRM_SCHEME_UNSUPPORTED,
    /** The DRM system is not provisioned. */
    DRM_UNPROVISIONED,
    /** The DRM system's security level is too low. */
    DRM_INSUFFICIENT_SECURITY_LEVEL,
    /** The DRM system failed its sanity check. */
    DRM_SANITY_FAILURE,
    /** The DRM system's sanity check did not finish in time. */
    DRM_SANITY_TIMEOUT,
    /** The display's security flags are not sufficient. */
    DISPLAY_INSUFFICIENT_SECURITY_FLAGS,
    /** The HDCP level of the output is too low. */
    HDCP_INSUFFICIENT_SECURITY_LEVEL,
    /** The license asset that the VisualOn renderer needs is missing. */
    VISUAL_ON_LICENSE_ASSET_MISSING
}
