package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tells what this device can play with a given renderer scheme. A null scheme asks about the
 * scheme the device uses by default.
 */
public interface PlaybackSupportEvaluator {
    /**
     * @return the bitrate adaptations to ask the service for instead of the default ones; empty for none
     */
    @Nonnull
    List<String> getDeviceBitrateAdaptationsOverride(@Nullable RendererSchemeType requestedRenderer);

    /**
     * @return the video codecs to ask the service for instead of the default ones; empty for none
     */
    @Nonnull
    List<String> getDeviceVideoCodecOverride(@Nullable RendererSchemeType requestedRenderer);

    @Nonnull
    PlaybackSupportInfo getPlaybackSupportInfo(@Nullable RendererSchemeType requestedRenderer);

    @Nonnull
    ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(@Nullable RendererSchemeType requestedRenderer);

    boolean isDolbyDigitalPlusSupported(@Nullable RendererSchemeType requestedRenderer);

    boolean isHdSupported(@Nullable RendererSchemeType requestedRenderer);

    boolean isHdrSupported(@Nullable RendererSchemeType requestedRenderer);

    boolean isHevcSupported(@Nullable RendererSchemeType requestedRenderer);

    boolean isMultiKeyDecryptionSupported(@Nullable RendererSchemeType requestedRenderer, @Nonnull ContentType contentType);

    boolean isUhdSupported(@Nullable RendererSchemeType requestedRenderer);
}
