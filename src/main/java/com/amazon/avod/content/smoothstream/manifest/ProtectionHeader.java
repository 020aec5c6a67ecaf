package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;

/**
 * The DRM protection data (PSSH) of a manifest or fragment, Base64 encoded, and the scheme it is for.
 */
public interface ProtectionHeader {
    @Nonnull
    String getBase64EncodedData();

    @Nonnull
    DrmScheme getDrmScheme();
}
