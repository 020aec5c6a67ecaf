/*
 * Supplies the extra query-string parameters for playback-resource requests: the advertising id
 * and opt-out flag from an optional collector, plus device build details and a high-frame-rate
 * request, each gated by a flag. It reports no playback token, terminator id or post-body
 * parameters. The build-detail flags are read once from PlaybackResourceConfig at construction,
 * while the collector is queried again on every getQueryStringParams call.
 */
package com.amazon.avod.media.service;

import android.os.Build;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AdvertisingIdInformation implements AdditionalParams {
    private final AdvertisingIdCollector            mAdvertisingIdCollector;
    private final long                             mAdvertisingIdCollectorTimeoutInMillis;
    private final boolean                          mShouldAdvertisingIdCollectorUseStaleData;

    private final boolean                          mShouldAppendManufacturerInfo;
    private final boolean                          mShouldAppendModelInfo;
    private final boolean                          mShouldAppendChipsetInfo;
    private final boolean                          mShouldAppendOSVersionInfo;
    private final boolean                          mShouldIncludeBuildParams;
    private final boolean                          mIsVideoFrameRateOverrideSupported;


    /**
     * @param collector A collector with info about the device. May be null, in which case nothing is collected.
     * @param shouldAdvertisingIdCollectorUseStaleData true if stale data is acceptable
     * @param advertisingIdCollectorTimeoutInMillis milliseconds to wait for collection
     * @param isVideoFrameRateOverrideSupported true if the device frame rate override param should be appended to the request
     */
    public AdvertisingIdInformation(
            final @Nullable AdvertisingIdCollector collector,
            final boolean shouldAdvertisingIdCollectorUseStaleData,
            final long advertisingIdCollectorTimeoutInMillis,
            final boolean isVideoFrameRateOverrideSupported) {
        // The public four-argument form always includes build parameters and reads flags from the
        // shared PlaybackResourceConfig.
        this(collector, shouldAdvertisingIdCollectorUseStaleData, advertisingIdCollectorTimeoutInMillis,
            /* shouldIncludeBuildParams */ true, PlaybackResourceConfig.getInstance(), isVideoFrameRateOverrideSupported
        );
    }

    /** Constructor for a purely deterministic set of inputs, primarily useful for testing */
    @VisibleForTesting
    AdvertisingIdInformation(
            final @Nullable AdvertisingIdCollector collector,
            final boolean shouldAdvertisingIdCollectorUseStaleData,
            final long advertisingIdCollectorTimeoutInMillis,
            final boolean shouldIncludeBuildParams,
            final @Nonnull PlaybackResourceConfig playbackResourceConfig,
            final boolean isVideoFrameRateOverrideSupported) {
        mAdvertisingIdCollector = collector;
        mShouldAdvertisingIdCollectorUseStaleData = shouldAdvertisingIdCollectorUseStaleData;
        mAdvertisingIdCollectorTimeoutInMillis = advertisingIdCollectorTimeoutInMillis;
        mShouldIncludeBuildParams = shouldIncludeBuildParams;

        // The four append flags are copied into fields here, so later changes to the configuration
        // do not affect an already built instance.
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");
        mShouldAppendManufacturerInfo = playbackResourceConfig.shouldAppendManufacturerInfo();
        mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();
        mIsVideoFrameRateOverrideSupported = isVideoFrameRateOverrideSupported;
    }

    /**
     * Same as the four-argument form but lets the caller turn off every build parameter, which
     * also drops the frame-rate entry.
     */
    public AdvertisingIdInformation(final @Nullable AdvertisingIdCollector collector,
                                    final boolean shouldAdvertisingIdCollectorUseStaleData,
                                    final long advertisingIdCollectorTimeoutInMillis,
                                    final boolean shouldAppendBuildParams,
                                    final boolean isVideoFrameRateOverrideSupported
                                    )
    {
        this(collector, shouldAdvertisingIdCollectorUseStaleData, advertisingIdCollectorTimeoutInMillis,
                shouldAppendBuildParams, PlaybackResourceConfig.getInstance(), isVideoFrameRateOverrideSupported
        );
    }

    @Override
    public boolean hasPlaybackToken() {
        return false;
    }

    @Override
    public String getPlaybackToken() {
        return null;
    }

    @Override
    public boolean hasTerminatorId() {
        return false;
    }

    @Override
    public String getTerminatorId() {
        return null;
    }

    @Override
    public boolean hasPostBodyParams() {
        return false;
    }

    @Override
    @Nonnull
    public Map<String, String> getPostBodyParams() {
        return Collections.emptyMap();
    }

    /**
     * Reports true even when the map can be empty, e.g. with no collector and build parameters
     * off.
     */
    @Override
    public boolean hasQueryStringParams() {
        return true;
    }

    @Override
    @Nonnull
    public Map<String, String> getQueryStringParams() {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        if (mAdvertisingIdCollector != null) {
            // The collector is asked on every call with the configured timeout and stale-data
            // choice, so two calls can return different ids.
            final AdvertisingIdCollector.AdvertisingInfo advertisingInfo = 
                    mAdvertisingIdCollector.get(mAdvertisingIdCollectorTimeoutInMillis, mShouldAdvertisingIdCollectorUseStaleData);
            // A null ad id is sent as an empty string because ImmutableMap rejects null values;
            // the Boolean opt-out becomes "true" or "false".
            builder.put("advertisingID", Strings.nullToEmpty(advertisingInfo.getAdId()))
                   .put("optOutAdTracking", advertisingInfo.isOptOut().toString());
        }

        // Returning here skips the device details and the frame-rate override, leaving only the
        // advertising entries.
        if (!mShouldIncludeBuildParams ) {
            return builder.build();
        }

        // Each key is added at most once; ImmutableMap.Builder would throw on a duplicate key when
        // build is called. The OS version entry carries Build.FINGERPRINT, the full build
        // fingerprint.
        if (mShouldAppendManufacturerInfo) {
            builder.put("manufacturer", Build.MANUFACTURER);
        }
        if (mShouldAppendModelInfo) {
            builder.put("deviceModel", Build.MODEL);
        }
        if (mShouldAppendChipsetInfo) {
            builder.put("deviceChipset", Build.BOARD);
        }
        if (mShouldAppendOSVersionInfo) {
            builder.put("operatingSystemVersion", Build.FINGERPRINT);
        }

        // Reached only when build parameters are included, so this flag has no effect when they
        // are turned off.
        if (mIsVideoFrameRateOverrideSupported) {
            // Request the high frame rate variant from the service
            builder.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        return builder.build();
    }
}
