/*
 * A capability detector with mostly fixed answers: apart from HEVC and the audio codec list, every
 * query returns a constant. Dependencies come from the singleton configs unless a test passes them
 * in. The firmware build number is read once, from a system property, during construction. HEVC
 * support runs a chain of checks in order: firmware at or above the configured minimum, no
 * ChromeOS block, a decoder found for the configured HEVC MIME types, and not a software decoder
 * when PlaybackConfig flags the device.
 */
package com.amazon.avod.media.playback.support;

import android.media.MediaCodecInfo;
import android.os.SystemProperties;
import android.util.Pair;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.MediaCodecEnumerator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Reports most capabilities as supported; HDR and multi-key decryption are not, and HEVC
 * depends on firmware, platform and the available decoder.
 */
public class DefaultDeviceCapabilityDetector implements DeviceCapabilityDetector {

    /**
     * Stored when the build-number property is missing or not numeric. Because it is negative, it
     * falls below any positive HEVC firmware minimum.
     */
    private static final long UNKNOWN_FIRMWARE_VERSION = -1;
    private static final String RO_BUILD_VERSION_NUMBER = "ro.build.version.number";
    private static final String UNKNOWN = "unknown";
    /**
     * Decoder names starting with this prefix are treated as software codecs.
     */
    private static final String SOFTWARE_DECODER_PREFIX = "OMX.google.";

    private final MediaSystemSharedContext mSharedContext;
    protected final MediaDefaultConfiguration mMediaConfig;
    private final PlaybackConfig mPlaybackConfig;
    protected final MediaCodecEnumerator mCodecEnumerator;
    private final long mFirmwareVersionNum;
    private final RendererSchemeResolverConfig mRendererConfig;

    @VisibleForTesting
    static final DeviceCapability DEFAULT_DEVICE_CAPABILITY_INSTANCE = new DeviceCapability(
            2,
            1200,
            true,
            true);

    public DefaultDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext sharedContext) {
        this(sharedContext, MediaDefaultConfiguration.getInstance(),
                MediaCodecEnumerator.getInstance(), PlaybackConfig.getInstance(), 
                RendererSchemeResolverConfig.getInstance());
    }

    @VisibleForTesting
    DefaultDeviceCapabilityDetector(@Nonnull final MediaSystemSharedContext sharedContext, 
            @Nonnull final MediaDefaultConfiguration mediaConfig,
            @Nonnull final MediaCodecEnumerator codecEnumerator,
            @Nonnull final PlaybackConfig playbackConfig,
            @Nonnull final RendererSchemeResolverConfig rendererConfig) {
        this.mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
        this.mMediaConfig = Preconditions.checkNotNull(mediaConfig, "mediaConfig");
        this.mCodecEnumerator = Preconditions.checkNotNull(codecEnumerator, "codecEnumerator");
        this.mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        this.mRendererConfig = Preconditions.checkNotNull(rendererConfig, "rendererSchemeResolverConfig");
        // Read once here. Later changes to the system property are not seen by this instance.
        this.mFirmwareVersionNum = getFirmwareVersionNum();
    }
    
    
    /**
     * Example: a property value of "4021" yields 4021. A missing property returns the "unknown"
     * fallback, which makes parseLong throw, and -1 is kept.
     */
    private long getFirmwareVersionNum() {
        long firmwareVersionNum = UNKNOWN_FIRMWARE_VERSION;
        try {
            firmwareVersionNum = Long.parseLong(SystemProperties.get(RO_BUILD_VERSION_NUMBER, UNKNOWN));
        } catch (NumberFormatException e) {
            DLog.warnf("Firmware version number is not numeric");
        }
        
        return firmwareVersionNum;
    }

    @Override
    public DeviceCapability getDeviceCapability() {
        return DEFAULT_DEVICE_CAPABILITY_INSTANCE;
    }

    @Override
    public int getHighestSustainableBitrate() {
        // Reports no upper bound on sustainable bitrate.
        return Integer.MAX_VALUE;
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo() {
        return PlaybackSupportInfo.SUPPORTED_HARDWARE;
    }

    @Nonnull
    @Override
    public List<String> getSupportedAudioCodecs() {
        return mMediaConfig.getDefaultSupportedAudioCodecs();
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
        // A one-element list holding None, rather than an empty list.
        return ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
    }

    @Override
    public boolean isDolbyDigitalPlusSupported() {
        return true;
    }

    @Override
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        return true;
    }

    @Override
    public boolean isHdSupported() {
        return true;
    }

    /**
     * HDR is not supported.
     */
    @Override
    public boolean isHdrSupported() {
        return false;
    }
    
    /**
     * Protected so subclasses can change the comparison. It is strictly less-than, so firmware
     * equal to the minimum does not disable HEVC. Example: firmware 500 with minimum 500 gives
     * false.
     */
    protected boolean isHevcDisabledByFirmwareVersionLow(long firmwareVersionNum, 
            long minimumFirmwareVersionNumEnableHEVC) {
        return (firmwareVersionNum < minimumFirmwareVersionNumEnableHEVC);
    }

    @Override
    public boolean isHevcSupported() {
        // An unknown or non-numeric firmware version (-1) is below any positive minimum and disables HEVC.
        final boolean isHevcDisabledByFirmwareVersionLow = isHevcDisabledByFirmwareVersionLow(
                mFirmwareVersionNum, mMediaConfig.getMinimumFirmwareVersionNumEnableHEVC());
        if (isHevcDisabledByFirmwareVersionLow) {
            return false;
        } else {
            // HEVC is blocked only when ChromeOS detection is switched on and the app context is
            // found to be running on ChromeOS.
            if (mRendererConfig.isChromeOsDetectionEnabled() && mRendererConfig.isChromeOs(mSharedContext.getAppContext())) {
                DLog.warnf("HEVC is disabled as the underlying platform is running ChromeOS.");
                return false;
            }
            // Searches the configured HEVC MIME types; a null result means no matching decoder was
            // found.
            final Pair<String, MediaCodecInfo> supportedCodecInfo =
                    mCodecEnumerator.getSupportedCodec(mMediaConfig.getHevcMimeTypes());
            if (supportedCodecInfo == null) {
                DLog.logf("No HEVC decoder found");
                return false;
            }
            // Software decoders are rejected on Amazon devices.
            final MediaCodecInfo mediaCodecInfo = supportedCodecInfo.second;
            // Both conditions are needed, so a software decoder still counts as HEVC support when
            // the device flag is false.
            if (mediaCodecInfo.getName().startsWith(SOFTWARE_DECODER_PREFIX) && mPlaybackConfig.isAmazonDevice()) {
                DLog.warnf("Software HEVC decoder detected %s but AIV.Play does not support software decoding.", mediaCodecInfo.getName());
                return false;
            }
            DLog.devf("HEVC decoder detected %s", mediaCodecInfo.getName());
            return true;
        }
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final ContentType contentType) {
        // Reported as unsupported for every content type.
        return false;
    }

    @Override
    public boolean isUhdSupported() {
        // UHD is always reported as supported here, so the config flag alone decides it in the
        // evaluator.
        return true;
    }
}
