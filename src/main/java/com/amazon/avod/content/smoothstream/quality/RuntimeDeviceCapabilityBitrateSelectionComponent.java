/*
 * Works out a device bitrate cap once in initialize and then clamps every selected video quality
 * to it. The cap starts as the resolver's highest sustainable bitrate and is raised to the minimum
 * playback bitrate if it falls below it. Outside streaming sessions on a low-end device, the
 * low-end starting bitrate replaces the cap. If the resolver throws ContentException, the cap is
 * Integer.MAX_VALUE. initialize must run before selectQuality, which uses the clamper it builds.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.capability.RuntimeDeviceCapabilityBasedBitrateResolver;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * This bitrate selection component clamps the selected quality to the bitrate sustainable by
 * the local device, as calculated from its capabilities.
 */
public class RuntimeDeviceCapabilityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {

    private final DeviceCapability mDeviceCapability;
    private final RuntimeDeviceCapabilityBasedBitrateResolver mBitrateResolver;
    private final QualityLevelClamperFactory mClamperFactory;
    /**
     * Null until initialize runs; each initialize call replaces it for the new session's manifest.
     */
    private QualityLevelClamper mClamper;

    public RuntimeDeviceCapabilityBitrateSelectionComponent(final QualityLevelClamperFactory qualityLevelClamperFactory,
            final DeviceCapability deviceInfo) {
        this(qualityLevelClamperFactory, deviceInfo,
                new RuntimeDeviceCapabilityBasedBitrateResolver(SmoothStreamingDeviceCapabilityConfig.INSTANCE));
    }

    @VisibleForTesting
    RuntimeDeviceCapabilityBitrateSelectionComponent(final QualityLevelClamperFactory qualityLevelClamperFactory,
                                                            final DeviceCapability deviceInfo,
                                                 final RuntimeDeviceCapabilityBasedBitrateResolver bitrateResolver) {
        mClamperFactory = qualityLevelClamperFactory;
        mBitrateResolver = bitrateResolver;
        mDeviceCapability = deviceInfo;
    }

    @Override
    public void initialize(final ContentSessionContext sessionContext) {
        // Not final because the minimum check, the low-end override and the exception handler can
        // each overwrite it.
        int maxSupportedBitrate;
        try {
            maxSupportedBitrate = mBitrateResolver.getHighestSustainableBitrate(mDeviceCapability);
            final int minimumBitrate = mBitrateResolver.getLowestPlaybackBitrate();
            DLog.logf("Calculated highest sustainable bitrate: %d", maxSupportedBitrate);
            DLog.logf("Minimum required bitrate: %d", minimumBitrate);
            DLog.logf("Device info: %s", mDeviceCapability.toString());

            // Example: a sustainable 800000 against a minimum of 1000000 gives a cap of 1000000.
            if (maxSupportedBitrate < minimumBitrate) {
                DLog.errorf("The device is capable of a sustained playback at %d bitrate but the minimum bitrate " +
                        "is specified as %d.", maxSupportedBitrate, minimumBitrate);
                DLog.errorf("Using the minimum playback bitrate of %d", minimumBitrate);
                maxSupportedBitrate = minimumBitrate;
            }
            // This runs after the minimum check, so the low-end starting bitrate is used as it is
            // and is not raised to the minimum.
            if (!ContentSessionType.isStreamingSession(sessionContext.getSessionType()) &&
                mBitrateResolver.isLowEndDevice(mDeviceCapability)) {
                // Outside streaming sessions, low-end devices are capped at their starting bitrate.
                maxSupportedBitrate = mBitrateResolver.getLowEndDeviceStartingBitrate();
                DLog.logf("The device is a low end device, its starting bitrate: %d", maxSupportedBitrate);
            }
        } catch (final ContentException e) {
            // If we can't determine the playback bitrate, don't put a cap on quality.
            maxSupportedBitrate = Integer.MAX_VALUE;
            // An exception from either resolver call discards any value set earlier, so no cap is
            // applied.
            DLog.exceptionf(e, "Failed to calculate the bitrate cap. No cap will be applied.");
        }

        // The clamper's bitrate range is [0, cap] and both resolution ranges are [0,
        // Integer.MAX_VALUE], so only bitrate limits the result.
        mClamper =
                mClamperFactory.newDeviceCapabilityBasedQualityLevelClamper(sessionContext.getManifest(), maxSupportedBitrate);
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel selectedQualityLevel) {
        // Checked before the VideoQualityLevel cast, so a non-video stream fails with
        // IllegalArgumentException instead.
        Preconditions.checkArgument(state.getStream().isVideo(), "Only video streams are supported for now.");
        // A selection at or under the cap is returned unchanged. Example: with a cap of 3000000, a
        // 5000000 selection becomes the highest manifest level at or under 3000000.
        return mClamper.clampQualityLevel((VideoQualityLevel)selectedQualityLevel);
    }
}
