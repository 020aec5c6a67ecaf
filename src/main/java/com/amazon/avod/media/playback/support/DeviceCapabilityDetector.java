package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Tells what the device can play with one renderer scheme.
 */
public interface DeviceCapabilityDetector {
    DeviceCapability getDeviceCapability();

    /**
     * @return the highest bitrate the device can decode without falling behind, in bits per second
     */
    int getHighestSustainableBitrate();

    @Nonnull
    PlaybackSupportInfo getPlaybackSupportInfo();

    /**
     * @return the FourCCs of the audio codecs the device plays
     */
    @Nonnull
    List<String> getSupportedAudioCodecs();

    @Nonnull
    ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats();

    boolean isDolbyDigitalPlusSupported();

    boolean isDolbyDigitalPlusWithAtmosSupported();

    boolean isHdSupported();

    boolean isHdrSupported();

    boolean isHevcSupported();

    boolean isMultiKeyDecryptionSupported(@Nonnull ContentType contentType);

    boolean isUhdSupported();
}
