/*
 * Parses DASH manifests by handing the raw bytes and DRM scheme to a single native-backed wrapper,
 * built once from the library loader, and returns the Manifest it produces.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * A {@link ManifestParser} for DASH (MPD) manifests, through the native DASH manifest parser.
 */
public class DashManifestParser implements ManifestParser {
    private final DashManifestJni mManifestJni;

    public DashManifestParser(@Nonnull final PlaybackNativeLibrariesLoader libraryLoader) {
        // A null loader fails here with NullPointerException, before the wrapper is built.
        mManifestJni = new DashManifestJni(Preconditions.checkNotNull(libraryLoader, "libraryLoader"));
    }

    @Override
    public Manifest parse(@Nonnull final ByteBuffer manifestData, @Nonnull final DrmScheme drmScheme) throws ContentException {
        // A ContentException thrown by the wrapper is not caught and reaches the caller as is.
        return mManifestJni.parse(manifestData, drmScheme);
    }
}
