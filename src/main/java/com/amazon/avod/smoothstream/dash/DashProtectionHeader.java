/*
 * Holds a DASH protection header as Base64 text together with the DrmScheme it belongs to, and
 * exposes both through the ProtectionHeader interface.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The protection header (PSSH) of a DASH manifest or fragment, Base64 encoded, for its DRM scheme.
 */
public class DashProtectionHeader implements ProtectionHeader {
    private final String mBase64EncodedData;
    private final DrmScheme mDrmScheme;

    /**
     * Both arguments must be non-null. The data is stored as given and is not decoded or checked
     * as Base64 here.
     */
    public DashProtectionHeader(@Nonnull final String base64EncodedData, @Nonnull final DrmScheme drmScheme) {
        mBase64EncodedData = Preconditions.checkNotNull(base64EncodedData, "base64EncodedData");
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    @Nonnull
    @Override
    public String getBase64EncodedData() {
        return mBase64EncodedData;
    }

    @Nonnull
    @Override
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }
}
