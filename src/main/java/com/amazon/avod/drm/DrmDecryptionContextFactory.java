/*
 * Chooses the decryption context for each playback request. A null encryption header yields a
 * ClearContentDecryptionContext. Otherwise it returns a DrmDecryptionContext bound to the
 * BaseDrmSystem supplied at construction.
 */
package com.amazon.avod.drm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the decryption context for playback.
 */
public class DrmDecryptionContextFactory implements DecryptionContextFactory {

    private final BaseDrmSystem mBaseDrmSystem;

    public DrmDecryptionContextFactory(final BaseDrmSystem baseDrmSystem) {
        // Not null-checked here. A null system is only rejected by DrmDecryptionContext's
        // constructor, which means it fails only for encrypted content.
        mBaseDrmSystem = baseDrmSystem;
    }

    @Override
    @Nonnull
    public DecryptionContext newDecryptionContext(final VideoSpecification videoSpecification,
                                                  final boolean isDownload,
                                                  final String encryptionHeader,
                                                  @Nullable final String offlineKeyId,
                                                  final boolean isDash,
                                                  @Nonnull final DrmScheme drmScheme,
                                                  @Nonnull final RendererSchemeType rendererSchemeType,
                                                  @Nullable final ContentSession contentSession) {
        DecryptionContext decryptionContext;
        // The header alone chooses the path. For clear content, every other argument, including
        // the video specification and the scheme, is ignored.
        if (encryptionHeader == null) {
            decryptionContext = new ClearContentDecryptionContext();
        } else {
            // isDownload maps to Download and false maps to Streaming. Download is what later
            // makes DrmDecryptionContext.initialize() consume a right on the stored download.
            final ConsumptionType consumptionType = isDownload ? ConsumptionType.Download :
                    ConsumptionType.Streaming;
            decryptionContext = new DrmDecryptionContext(mBaseDrmSystem, consumptionType, videoSpecification,
                    encryptionHeader, offlineKeyId, isDash, drmScheme, rendererSchemeType, contentSession);
        }
        return decryptionContext;
    }
}
