package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The capabilities of the device when playing through Android's MediaCodec with the given DRM
 * framework: the audio codecs and HDR formats come from the decoders found and the configuration,
 * and multi-key decryption from the DRM scheme.
 */
public class MediaCodecDeviceCapabilityDetector extends DefaultDeviceCapabilityDetector {
    private final DrmFramework mDrmFramework;

    public MediaCodecDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext sharedContext,
                                              @Nonnull final DrmFramework drmFramework) {
        super(sharedContext);
        mDrmFramework = Preconditions.checkNotNull(drmFramework, "drmFramework");
    }

    @Nonnull
    @Override
    public List<String> getSupportedAudioCodecs() {
        return mMediaConfig.getMediaCodecSupportedAudioCodecs();
    }

    /**
     * Dolby Digital Plus needs a decoder for one of its MIME types.
     */
    @Override
    public boolean isDolbyDigitalPlusSupported() {
        return mCodecEnumerator.getSupportedCodec(mMediaConfig.getDolbyDigitalPlusMimeTypes()) != null;
    }

    /**
     * HDR is reported only where the configuration vouches for the device, and it needs HEVC.
     */
    @Override
    public boolean isHdrSupported() {
        return mMediaConfig.getOverrideHDRDeviceCapability() && isHevcSupported();
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
        if (!isHdrSupported()) {
            return ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
        }
        final ImmutableList.Builder<PlaybackResourceServiceConstants.HdrFormat> formats = ImmutableList.builder();
        if (mMediaConfig.isHdr10Supported()) {
            formats.add(PlaybackResourceServiceConstants.HdrFormat.Hdr10);
        }
        if (mMediaConfig.isDolbyVisionHdrSupported()) {
            formats.add(PlaybackResourceServiceConstants.HdrFormat.DolbyVision);
        }
        final ImmutableList<PlaybackResourceServiceConstants.HdrFormat> result = formats.build();
        return result.isEmpty() ? ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None) : result;
    }

    /**
     * Only Widevine decrypts content whose tracks use several keys, and only where it is enabled.
     */
    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final ContentType contentType) {
        Preconditions.checkNotNull(contentType, "contentType");
        return mDrmFramework.getCurrentDrmScheme() == DrmScheme.WIDEVINE
                && mMediaConfig.isWidevineMultiKeyDecryptionEnabled();
    }
}
