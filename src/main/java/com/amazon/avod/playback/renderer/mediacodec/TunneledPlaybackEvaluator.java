package com.amazon.avod.playback.renderer.mediacodec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether a playback runs tunneled, i.e. with the video decoder rendering straight to the
 * display in sync with the audio track, and what that means for the audio track.
 */
public class TunneledPlaybackEvaluator {
    private final DeviceCapabilityDetector mDeviceCapabilityDetector;
    private final DeviceResources mDeviceResources;

    public TunneledPlaybackEvaluator(@Nonnull final DeviceCapabilityDetector deviceCapabilityDetector,
            @Nonnull final DeviceResources deviceResources) {
        mDeviceCapabilityDetector = Preconditions.checkNotNull(deviceCapabilityDetector, "deviceCapabilityDetector");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
    }

    /**
     * Tunneled playback is used when a decoder of the video format supports it; HDR content only when
     * the device supports HDR. The outcome is recorded for the diagnostics overlay.
     */
    public boolean evaluateTunneledPlaybackCapability(@Nonnull final VideoConfig videoConfig,
            @Nonnull final MediaFormat videoFormat) {
        Preconditions.checkNotNull(videoConfig, "videoConfig");
        Preconditions.checkNotNull(videoFormat, "videoFormat");
        final boolean isTunneled = (!videoConfig.isHdrEnabled() || mDeviceCapabilityDetector.isHdrSupported())
                && isTunneledPlaybackSupportedByDecoder(videoFormat);
        DLog.logf("Tunneled playback %s for %s", isTunneled ? "enabled" : "disabled", videoConfig);
        mDeviceResources.setTunneledPlaybackInfo(isTunneled ? "Tunneled" : "Non-tunneled");
        return isTunneled;
    }

    /**
     * In tunneled playback, Dolby Digital Plus audio the device passes through goes to the audio track
     * undecoded, so its track header must not be sent as a sample of its own.
     */
    public boolean shouldSkipSendingAudioTrackHeaderAsStandaloneSample(final boolean isTunneledPlayback,
            @Nonnull final MediaFormat audioFormat) {
        Preconditions.checkNotNull(audioFormat, "audioFormat");
        final String mimeType = audioFormat.getString(MediaFormat.KEY_MIME);
        return isTunneledPlayback
                && (MediaFormat.MIMETYPE_AUDIO_EAC3.equals(mimeType) || MediaFormat.MIMETYPE_AUDIO_AC3.equals(mimeType))
                && mDeviceCapabilityDetector.isDolbyDigitalPlusSupported();
    }

    private static boolean isTunneledPlaybackSupportedByDecoder(@Nonnull final MediaFormat videoFormat) {
        final String mimeType = videoFormat.getString(MediaFormat.KEY_MIME);
        final MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (final MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                continue;
            }
            final MediaCodecInfo.CodecCapabilities capabilities = getCapabilities(codecInfo, mimeType);
            if (capabilities != null
                    && capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static MediaCodecInfo.CodecCapabilities getCapabilities(@Nonnull final MediaCodecInfo codecInfo,
            @Nullable final String mimeType) {
        for (final String type : codecInfo.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mimeType)) {
                return codecInfo.getCapabilitiesForType(type);
            }
        }
        return null;
    }
}
