package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.MediaApi;

/**
 * Describes different types of playback support.
 */
@MediaApi
public enum PlaybackSupportInfo {

    /**
     * Playback is supported and group is the most probable software implementation for the current device.
     */
    SUPPORTED_SOFTWARE(true, 1),

    /**
     * Playback is supported since there is a software implementation for the current device, however the CPU is old and the
     * performance may be degraded.
     */
    SUPPORTED_SOFTWARE_PERFORMANCE_DEGRADATION(true, 2),

    /**
     * Playback is supported and group is the most probable hardware implementation for the current device.
     */
    SUPPORTED_HARDWARE(true, 3),

    /**
     * Playback is supported, however hardware support is limited, forcing DRM to software implementation.
     */
    SUPPORTED_HARDWARE_WITH_SOFTWARE_DRM(true, 4),

    // Playback is not supported due to the below reasons.
    NOT_SUPPORTED_HARDWARE_ARCHITECTURE(false, 5),
    NOT_SUPPORTED_LIMITED_CAPABILITIES(false, 6),
    NOT_SUPPORTED_PLATFORM_OS(false, 7),
    NOT_SUPPORTED_BLACK_LISTED(false, 8),
    NOT_SUPPORTED_NATIVE_LIB_LOAD_TIMEOUT(false, 9);

    /**
     * This is the sign bit. Unsupported levels are stored with it set, so they are negative:
     * NOT_SUPPORTED_PLATFORM_OS becomes 7 | 0x80000000 = -2147483641. Support levels must stay
     * positive and distinct.
     */
    private final static int PLAYBACK_NOT_SUPPORTED = 0x80000000;
    private final int mSupportLevel;
    
    /** Assumes that valid support levels are positive (sign bit is 0) */
    PlaybackSupportInfo(final boolean isSupported, final int supportLevel) {
        mSupportLevel = (isSupported) ? supportLevel : (supportLevel | PLAYBACK_NOT_SUPPORTED);
    }
    
    /** Returns null if no matching enum, or not a valid support level. */
    public static PlaybackSupportInfo lookup(final int value) {
        // Matches the encoded level that getSupportLevel returns. So lookup(7) returns null, and
        // lookup(-2147483641) returns NOT_SUPPORTED_PLATFORM_OS.
        for (final PlaybackSupportInfo info : PlaybackSupportInfo.values()) {
            if (info.mSupportLevel == value) {
                return info;
            }
        }
        
        return null;
    }

    public int getSupportLevel() {
        return mSupportLevel;
    }
    
    public boolean isPlaybackSupported() {
        return (mSupportLevel & PLAYBACK_NOT_SUPPORTED) == 0;
    }

    public boolean isPlaybackSustainable() {
        // Among the supported values, only SUPPORTED_SOFTWARE_PERFORMANCE_DEGRADATION counts as
        // unsustainable.
        return isPlaybackSupported() && this != SUPPORTED_SOFTWARE_PERFORMANCE_DEGRADATION;
    }
}
