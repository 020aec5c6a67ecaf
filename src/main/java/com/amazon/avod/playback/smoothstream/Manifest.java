package com.amazon.avod.playback.smoothstream;

/**
 * A parsed smooth streaming manifest.
 */
public interface Manifest {
    int getMajorVersion();

    int getMinorVersion();

    /** @return units per second of the manifest's times. */
    long getTimeScale();

    /** @return the presentation's duration, in the manifest's time scale. */
    long getDuration();

    StreamIndex[] getAvailableStreams();

    /** @return the protection header, or null for clear content. */
    ProtectionHeader getProtectionHeader();
}
