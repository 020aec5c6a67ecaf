package com.amazon.avod.media.drm;

import android.content.Context;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The software PlayReady {@link DrmSession}: licensing goes through the software PlayReady
 * framework, and its crypto sessions decrypt samples in place before they reach the decoder.
 */
public class SoftwarePlayReadyDrmSession extends SoftwarePlayReadyDrmFramework implements DrmSession {
    /**
     * @param context The Context for the calling Activity or Service.
     * @param fileSystem The file system in which the license store is kept.
     * @param nativeLibrariesLoader The loader of the playback libraries.
     */
    public SoftwarePlayReadyDrmSession(@Nonnull final Context context,
                                       @Nonnull final FileSystem fileSystem,
                                       @Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        super(context, fileSystem, nativeLibrariesLoader);
    }

    /**
     * The license is found by the PlayReady header already set on the framework, so only the
     * scheme is checked here.
     */
    @Nonnull
    @Override
    public DrmCryptoSession openDrmCryptoSession(@Nonnull final byte[] encryptionInitData,
                                                 @Nullable final byte[] decryptionKeyIdAsBytes,
                                                 @Nullable final byte[] licenseKeyIdAsBytes,
                                                 @Nullable final String keySetIdAsBase64,
                                                 @Nonnull final DrmScheme drmScheme) {
        Preconditions.checkNotNull(encryptionInitData, "encryptionInitData");
        Preconditions.checkArgument(drmScheme == DrmScheme.PLAYREADY, "%s scheme not supported", drmScheme);
        return new SoftwarePlayReadyCryptoSession(this);
    }
}
