/*
 * Decides whether, and how well, the VisualOn software renderer can play on this device, and
 * answers feature queries for it. getPlaybackSupportInfo runs an ordered series of checks: OS
 * level, CPU architecture, a device blacklist from VisualOnDeviceCapabilityConfig, native
 * capability availability, core count and frequency, and finally bitrate headroom. Device
 * capability is fetched from the provider on each use rather than cached, so every query may wait
 * on native library loading. HD, UHD, HDR, Dolby and multi-key decryption are always reported as
 * unsupported, and HEVC depends on the native NEON flag.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.os.Build;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.smoothstream.quality.capability.RuntimeDeviceCapabilityBasedBitrateResolver;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Detects various capabilities of a device when using VisualOn as the renderer.
 */
public class VisualOnDeviceCapabilityDetector implements DeviceCapabilityDetector {

    /**
     * The minimum supported version. API Level 15 corresponds to
     * <a href="http://developer.android.com/reference/android/os/Build.VERSION_CODES.html#ICE_CREAM_SANDWICH_MR1">ICE_CREAM_SANDWICH_MR1</a>.
     */
    private static final int MINIMUM_SUPPORTED_SDK_VERSION = 15;
    /**
     * The bitrate resolver.
     */
    private final RuntimeDeviceCapabilityBasedBitrateResolver mBitrateResolver;
    private final VisualOnDeviceCapabilityConfig mVisualOnConfig;
    private final Provider<DeviceCapability> mDeviceCapabilityProvider;

    /**
     * Creates a new VisualOn device capability detector.
     *
     * @param bitrateResolver           not null
     * @param visualOnConfig            not null
     * @param deviceCapabilityProvider  not null
     */
    @VisibleForTesting
    VisualOnDeviceCapabilityDetector(@Nonnull final RuntimeDeviceCapabilityBasedBitrateResolver bitrateResolver,
            @Nonnull final VisualOnDeviceCapabilityConfig visualOnConfig,
            @Nonnull final Provider<DeviceCapability> deviceCapabilityProvider) {
        mBitrateResolver = Preconditions.checkNotNull(bitrateResolver);
        mVisualOnConfig = Preconditions.checkNotNull(visualOnConfig);
        mDeviceCapabilityProvider = Preconditions.checkNotNull(deviceCapabilityProvider);
    }

    /**
     * Creates a new VisualOn device capability detector.
     *
     * @param nativeLibrariesLoader     not null
     */
    @Inject
    public VisualOnDeviceCapabilityDetector(final PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
        // The public constructor wires in the singleton configs and a provider that reads
        // capabilities from the VisualOn native library once loading has finished.
        this(new RuntimeDeviceCapabilityBasedBitrateResolver(
                        SmoothStreamingDeviceCapabilityConfig.INSTANCE),
                VisualOnDeviceCapabilityConfig.INSTANCE,
                new VisualOnDeviceCapabilityProvider(nativeLibrariesLoader));
    }

    @Nonnull
    private String getDeviceTypeInfo() {
        // This string has the same "MANUFACTURER MODEL" form that the blacklist entries are
        // compared against, ignoring case.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    private boolean isLimitedCapabilityDevice() {

        // Both conditions must hold. For example, a single core at 800 MHz with a threshold of
        // 1000 counts as limited, while two cores at the same speed do not. With the config
        // default threshold of 0, no non-negative frequency counts as limited.
        final boolean isUnicoreDevice = (getDeviceCapability().getNumberOfCores() == 1);
        final boolean isLowPerformanceDevice =
                (getDeviceCapability().getCoreFrequency() < mVisualOnConfig.getLimitedCapabilityCoreFrequency());

        return isUnicoreDevice && isLowPerformanceDevice;
    }

    @Override
    public DeviceCapability getDeviceCapability() {
        // The provider may return null when native libraries have not loaded, so callers that
        // dereference the result need a null check first.
        return mDeviceCapabilityProvider.get();
    }

    @Override
    public int getHighestSustainableBitrate() {
        try {
            return mBitrateResolver.getHighestSustainableBitrate(getDeviceCapability());
        } catch (final ContentException ex) {
            DLog.errorf("Getting the sustainable bitrate failed with: %s", ex);
            // Returning the maximum int on failure means the degradation branch in
            // getPlaybackSupportInfo is never taken, because no lowest bitrate exceeds it.
            return Integer.MAX_VALUE;
        }
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo() {
        return getPlaybackSupportInfo(android.os.Build.VERSION.SDK_INT);
    }


    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "Findbug detected wrong here")
    @VisibleForTesting
    PlaybackSupportInfo getPlaybackSupportInfo(final int runtimeSdkVersion) {
        final PlaybackSupportInfo playbackSupportInfo;
        // The checks run in order and the first failure decides the result, so a blacklisted
        // device is reported as such even if its native libraries never loaded.
        if (runtimeSdkVersion < MINIMUM_SUPPORTED_SDK_VERSION) {
            playbackSupportInfo = PlaybackSupportInfo.NOT_SUPPORTED_PLATFORM_OS;
        } else if (!mVisualOnConfig.isSupportedArchitecture(VisualOnCpuArchitecture.INSTANCE)) {
            playbackSupportInfo = PlaybackSupportInfo.NOT_SUPPORTED_HARDWARE_ARCHITECTURE;
        } else if (mVisualOnConfig.isDeviceBlackListed(getDeviceTypeInfo())) {
            playbackSupportInfo = PlaybackSupportInfo.NOT_SUPPORTED_BLACK_LISTED;
        } else if (null == getDeviceCapability()) {
            // The native libraries did not finish loading in time
            playbackSupportInfo = PlaybackSupportInfo.NOT_SUPPORTED_NATIVE_LIB_LOAD_TIMEOUT;
        } else if (isLimitedCapabilityDevice()) {
            playbackSupportInfo = PlaybackSupportInfo.NOT_SUPPORTED_LIMITED_CAPABILITIES;
        } else {
            final int lowestPlaybackBitrate = mBitrateResolver.getLowestPlaybackBitrate();
            // Playback is still allowed when the device can't sustain even the lowest bitrate,
            // only flagged as degraded; for example, a lowest bitrate of 500000 against a
            // sustainable 400000 gives degradation.
            if (lowestPlaybackBitrate > getHighestSustainableBitrate()) {
                playbackSupportInfo = PlaybackSupportInfo.SUPPORTED_SOFTWARE_PERFORMANCE_DEGRADATION;
            } else {
                playbackSupportInfo = PlaybackSupportInfo.SUPPORTED_SOFTWARE;
            }
        }

        return playbackSupportInfo;
    }

    @Nonnull
    @Override
    public List<String> getSupportedAudioCodecs() {
        return mVisualOnConfig.getDefaultSupportedAudioCodecs();
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats() {
        return ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDolbyDigitalPlusSupported() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHdSupported() {
        return false;
    }

    @Override
    public boolean isHdrSupported() {
        return false;
    }

    @Override
    public boolean isHevcSupported() {
        final DeviceCapability deviceCapability = getDeviceCapability();
        // Without a capability, for example when native loading failed, HEVC is reported as
        // unsupported.
        return deviceCapability != null ? deviceCapability.getNeonSupport() : false;
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nonnull final ContentType contentType) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUhdSupported() {
        return false;
    }

}
