package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The protection header of a smooth streaming manifest, as the manifest parser gives it. Smooth
 * streaming content is protected with PlayReady.
 */
class SmoothStreamProtectionHeader implements ProtectionHeader {
    private final com.amazon.avod.playback.smoothstream.ProtectionHeader mProtectionHeader;

    SmoothStreamProtectionHeader(@Nonnull final com.amazon.avod.playback.smoothstream.ProtectionHeader protectionHeader) {
        mProtectionHeader = Preconditions.checkNotNull(protectionHeader, "protectionHeader");
    }

    @Nonnull
    @Override
    public String getBase64EncodedData() {
        return mProtectionHeader.getEncodedProtectionData();
    }

    @Nonnull
    @Override
    public DrmScheme getDrmScheme() {
        return DrmScheme.PLAYREADY;
    }
}
