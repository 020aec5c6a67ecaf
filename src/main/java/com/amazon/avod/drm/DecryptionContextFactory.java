package com.amazon.avod.drm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link DecryptionContext} of a playback session.
 */
public interface DecryptionContextFactory {
    /**
     * @param videoSpecification the content being played.
     * @param isDownload true for the playback of a download.
     * @param encryptionHeader the content's encryption header, null for clear content.
     * @param offlineKeyId the key id of an offline license, if any.
     * @param isDash true for DASH content.
     * @param drmScheme the DRM scheme of the content.
     * @param rendererSchemeType the renderer used.
     * @param contentSession the content session of the playback, if any.
     * @return the decryption context for the playback.
     */
    @Nonnull
    DecryptionContext newDecryptionContext(VideoSpecification videoSpecification,
            boolean isDownload,
            String encryptionHeader,
            @Nullable String offlineKeyId,
            boolean isDash,
            @Nonnull DrmScheme drmScheme,
            @Nonnull RendererSchemeType rendererSchemeType,
            @Nullable ContentSession contentSession);
}
