package com.amazon.avod.playback.smoothstream;

/**
 * The DRM protection header of a manifest.
 */
public interface ProtectionHeader {
    /** @return the id of the DRM system the header is for. */
    String getSystemID();

    /** @return the header's data, base64 encoded. */
    String getEncodedProtectionData();
}
