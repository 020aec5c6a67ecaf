/*
 * Builds the resource set and query-string parameters that a playback resource request uses for
 * one video material type. The constructor picks a resource set by material type and config flags,
 * then derives the query map from that set and from the device flags. The nested holder keeps
 * process-wide X-Ray and device-capability values. Its getters, and so `newInstance` and
 * `getCurrentXrayToken`, block until `initialize` has been called once. Instances are immutable
 * after construction, and the interface getters return the stored set and map.
 */
package com.amazon.avod.prs;

import android.os.Build;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.SyeConfig;
import com.amazon.avod.xray.XRayDeviceClass;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.amazon.avod.xray.XRayToken;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

/**
 * This is a wrapper class for resources and their parameters being sent to PRS
 * to drive the generation of URLs for video streaming.
 *
 * See {@link DesiredResource} and {@link AdditionalParams} for their respective
 * getters.
 */
public class ClientResourcesAndParams implements DesiredResource, AdditionalParams {

    /**
     * Eight resources shared by Feature and Trailer requests. This is the only group here that
     * holds SubtitleUrls, so the HTTPS subtitle override can only apply to these two types.
     */
    @VisibleForTesting
    static final Set<Resource> COMMON_VOD_RESOURCES = ImmutableSet.of(
            Resource.DevicePlaybackConfiguration,
            Resource.CatalogMetadata,
            Resource.TrickplayUrls,
            Resource.SubtitlePresets,
            Resource.ForcedNarratives,
            Resource.SubtitleUrls,
            Resource.XRayMetadata,
            Resource.WhisperSyncBookmark);

    /**
     * Feature requests get the common eight plus TransitionTimecodes, nine in all.
     */
    @VisibleForTesting
    static final Set<Resource> CONTENT_RESOURCES =
            ImmutableSet.<Resource>builder().addAll(COMMON_VOD_RESOURCES)
                                            .add(Resource.TransitionTimecodes)
                                            .build();

    /**
     * Same set instance as the common one, so trailers ask for exactly the eight common resources.
     */
    @VisibleForTesting
    static final Set<Resource> TRAILER_RESOURCES = COMMON_VOD_RESOURCES;

    /**
     * Built by the static helper below. It reads no other static field, so its place in the static
     * initialization order does not matter.
     */
    @VisibleForTesting
    static final Set<Resource> LIVE_RESOURCES = LIVE_RESOURCES(false);

    /**
     * Five resources: the four live ones plus LinearRestrictions. It is chosen instead of the
     * mapped live set when the config enables the linear restriction.
     */
    @VisibleForTesting
    static final Set<Resource> LIVE_RESOURCES_WITH_LINEAR_RESTRICTION = LIVE_RESOURCES(true);

    @VisibleForTesting
    static final Set<Resource> EXTERNAL_RESOURCES =
            ImmutableSet.of(Resource.AudioVideoUrls);

    /**
     * Only these four material types are mapped. Any other type gets null here, and the
     * constructor turns that into a NullPointerException saying "Unsupported VideoMaterialType".
     */
    private static final ImmutableMap<VideoMaterialType, Set<Resource>> URL_RESOURCE_MAPPING =
            ImmutableMap.of(VideoMaterialType.Feature, CONTENT_RESOURCES,
                    VideoMaterialType.Trailer, TRAILER_RESOURCES,
                    VideoMaterialType.LiveStreaming, LIVE_RESOURCES,
                    VideoMaterialType.External, EXTERNAL_RESOURCES);
    
    /**
     * Final resource set for this request; the query builder also reads it to decide on the
     * subtitle protocol override.
     */
    private final Set<Resource> mResourceSet;
    private final Map<String, String> mQueryStringMap;
    /**
     * These four flags are copied from the config before the query map is built, because the
     * builder reads the fields rather than the config.
     */
    private final boolean mShouldAppendManufacturerInfo;
    private final boolean mShouldAppendModelInfo;
    private final boolean mShouldAppendChipsetInfo;
    private final boolean mShouldAppendOSVersionInfo;
    private final boolean mIsVideoFrameRateOverrideSupported;


    /**
     * @return the latest XRay token value
     */
    @Nonnull
    public static String getCurrentXrayToken() {
        // Blocks until the holder is initialized, like every holder getter.
        return ClientResourcesExternalParamHolder.getXrayToken().getValue();
    }
    
    /**
     * Factory method for new instances of {@link ClientResourcesAndParams}
     *
     * @param videoMaterialType the material type
     * @param xrayMode the playback mode for x-ray.
     * @return an instance of this class
     */
    public static ClientResourcesAndParams newInstance(@Nonnull final VideoMaterialType videoMaterialType,
                                                              @Nonnull final XRayPlaybackMode xrayMode) {
        // Each holder call waits on initialization, so this factory blocks the calling thread
        // until `initialize` has run. It throws IllegalStateException if the wait is interrupted.
        return new ClientResourcesAndParams(videoMaterialType,
                                            xrayMode,
                                            ClientResourcesExternalParamHolder.getXRayDeviceClass(),
                                            ClientResourcesExternalParamHolder.getXrayToken(),
                                            ClientResourcesExternalParamHolder.deviceSupportsUhd(),
                                            ClientResourcesExternalParamHolder.isVideoFrameRateOverrideSupported()
                                            );
    }

    @VisibleForTesting
    ClientResourcesAndParams(@Nonnull final VideoMaterialType videoMaterialType,
                             @Nonnull final XRayPlaybackMode xrayPlaybackMode,
                             @Nonnull final XRayDeviceClass xRayDeviceClass,
                             @Nonnull final XRayToken xrayToken,
                             final boolean deviceSupportsUhd,
                             @Nonnull final PlaybackResourceConfig playbackResourceConfig,
                             final boolean isVideoFrameRateOverrideSupported) {

        // Checked before the config is used. A missing config therefore fails with its name rather
        // than inside the flag reads below.
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        Preconditions.checkNotNull(xrayPlaybackMode, "xrayPlaybackMode");
        Preconditions.checkNotNull(xRayDeviceClass, "xRayDeviceClass");
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");

        // These assignments must come before `buildQueryStringParams`, which reads them as
        // instance fields.
        this.mShouldAppendManufacturerInfo = playbackResourceConfig.shouldAppendManufacturerInfo();
        this.mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        this.mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        this.mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();
        this.mIsVideoFrameRateOverrideSupported = isVideoFrameRateOverrideSupported;

        final Set<Resource> resources;

        // Live with the restriction enabled skips the mapping. Live without it takes the four-item
        // set from the mapping.
        if (VideoMaterialType.LiveStreaming.equals(videoMaterialType) && playbackResourceConfig.isLiveLinearRestrictionEnabled()) {
            resources = LIVE_RESOURCES_WITH_LINEAR_RESTRICTION;
        } else {
            resources = Preconditions.checkNotNull(URL_RESOURCE_MAPPING.get(videoMaterialType), "Unsupported VideoMaterialType");
        }

        // The Sye resource is added only for live, on a new immutable copy, so the shared static
        // sets are never changed. Example: live with restriction and Sye both enabled gives six
        // resources, the five restricted ones plus SyeUrlsV2.
        if (VideoMaterialType.LiveStreaming.equals(videoMaterialType) && SyeConfig.getInstance().isPlayerEnabled()) {
            mResourceSet = ImmutableSet.<Resource>builder().addAll(resources).add(Resource.SyeUrlsV2).build();
        } else {
            mResourceSet = resources;
        }

        // Called last, because it reads `mResourceSet` and the flag fields set above.
        this.mQueryStringMap = buildQueryStringParams(videoMaterialType,
                                                      xrayPlaybackMode,
                                                      xRayDeviceClass,
                                                      xrayToken,
                                                      deviceSupportsUhd,
                                                      playbackResourceConfig);
    }

    /**
     * Convenience overload that takes the process-wide PlaybackResourceConfig singleton.
     */
    @VisibleForTesting
    ClientResourcesAndParams(@Nonnull final VideoMaterialType videoMaterialType,
                             @Nonnull final XRayPlaybackMode xrayPlaybackMode,
                             @Nonnull final XRayDeviceClass xRayDeviceClass,
                             @Nonnull final XRayToken xrayToken,
                             final boolean deviceSupportsUhd,
                             final boolean isVideoFrameRateOverrideSupported) {
        this(videoMaterialType, xrayPlaybackMode, xRayDeviceClass, xrayToken,
                deviceSupportsUhd, PlaybackResourceConfig.getInstance(), isVideoFrameRateOverrideSupported);
    }

    @VisibleForTesting
    private static ImmutableSet<Resource> LIVE_RESOURCES(final boolean withLinearRestriction) {
        // ImmutableSet keeps insertion order and drops duplicates, so callers see the four base
        // resources first.
        final ImmutableSet.Builder<Resource> builder = ImmutableSet.builder();

        // Always include these resources.
        builder.add(
                Resource.DevicePlaybackConfiguration,
                Resource.LiveSchedule,
                Resource.SubtitlePresets,
                Resource.XRayMetadata);

        // Include only if specified.
        if (withLinearRestriction) {
            builder.add(Resource.LinearRestrictions);
        }

        return builder.build();
    }

    private Map<String, String> buildQueryStringParams(@Nonnull final VideoMaterialType videoMaterialType,
                                                       @Nonnull final XRayPlaybackMode xrayPlaybackMode,
                                                       @Nonnull final XRayDeviceClass xrayDeviceClass,
                                                       @Nonnull final XRayToken xrayToken,
                                               final boolean deviceSupportsUhd,
                                               final PlaybackResourceConfig playbackResourceConfig) {
        // Every request carries these three fixed entries, which is why `hasQueryStringParams` can
        // always return true. ImmutableMap.Builder throws on duplicate keys when built, so each
        // key below must be put at most once.
        final ImmutableMap.Builder<String, String> mapBuilder =
                ImmutableMap.<String, String>builder()
                        .put("consumeRights", "False")
                        .put("titleDecorationScheme", "primary-content-gti")
                        .put("subtitleFormat", "TTMLv2");


        // External material is requested without X-Ray parameters.
        if (videoMaterialType != VideoMaterialType.External) {
            // The three X-Ray values are read only here; External requests carry none of them.
            mapBuilder.put("xrayToken", xrayToken.getValue());
            mapBuilder.put("xrayPlaybackMode", xrayPlaybackMode.getValue());
            mapBuilder.put("xrayDeviceClass", xrayDeviceClass.getValue());
        }

        if (videoMaterialType == VideoMaterialType.LiveStreaming) {
            final Optional<String> liveScheduleConfigToken = playbackResourceConfig.getLiveScheduleConfigToken();
            // The four live entries are added only when the token is present, whatever the weak
            // check does. A live request without a token still carries the base and X-Ray entries.
            Preconditions2.checkStateWeakly(liveScheduleConfigToken.isPresent(), "Attempting to stream live with no configured liveScheduleConfigToken. " +
                                                                                 "We will fail to acquire the channel schedule");
            if (liveScheduleConfigToken.isPresent()) {
                mapBuilder.put("liveScheduleConfigToken", liveScheduleConfigToken.get());
                // Minute offsets are sent as decimal strings, for example 15 becomes "15".
                mapBuilder.put("linearRestrictionStart", String.valueOf(playbackResourceConfig.getLinearRestrictionStartOffsetMinutes()));
                mapBuilder.put("linearRestrictionEnd", String.valueOf(playbackResourceConfig.getLinearRestrictionEndOffsetMinutes()));
                mapBuilder.put("liveManifestType", playbackResourceConfig.getLiveManifestCapabilities());
            }
        }

        if (deviceSupportsUhd) {
            mapBuilder.put("deviceVideoQualityOverride", "UHD");
        }

        // Since only the Feature and Trailer sets contain SubtitleUrls, live and external requests
        // never get this override, even with the config flag on.
        if (mResourceSet.contains(Resource.SubtitleUrls) && playbackResourceConfig.isHttpsSubtitleUrlsRequestEnabled()) {
            mapBuilder.put("deviceProtocolOverride", "Https");
            mapBuilder.put("deviceProtocolOverrideResource", Resource.SubtitleUrls.getValue());
        }

        if (mShouldAppendManufacturerInfo) {
            // Device details come from android.os.Build. The fingerprint is sent as the OS version
            // value.
            mapBuilder.put("manufacturer", Build.MANUFACTURER);
        }

        if (mShouldAppendModelInfo) {
            mapBuilder.put("deviceModel", Build.MODEL);
        }

        if (mShouldAppendChipsetInfo) {
            mapBuilder.put("deviceChipset", Build.BOARD);
        }

        if (mShouldAppendOSVersionInfo) {
            mapBuilder.put("operatingSystemVersion", Build.FINGERPRINT);
        }

        if (mIsVideoFrameRateOverrideSupported) {
            // Sent as the enum constant's toString, High.
            mapBuilder.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        return mapBuilder.build();
    }

    @Override
    @Nonnull
    public Set<Resource> getDesiredResourcesSet() {
        // Returns the shared static set unless the Sye resource was added for live.
        return this.mResourceSet;
    }

    @Override
    public boolean hasPlaybackToken() {
        // no playback token is sent
        return false;
    }

    @Override
    public String getPlaybackToken() {
        // see above.
        return null;
    }

    @Override
    public boolean hasTerminatorId() {
        // no terminator id is sent
        return false;
    }

    @Override
    public String getTerminatorId() {
        // see above.
        return null;
    }

    @Override
    public boolean hasPostBodyParams() {
        // Only query parameters are used; the post body is always empty.
        return false;
    }

    @Override
    @Nonnull
    public Map<String, String> getPostBodyParams() {
        return Collections.emptyMap();
    }

    @Override
    public boolean hasQueryStringParams() {
        // Always true, because the map holds at least the three fixed entries.
        return true;
    }

    @Override
    @Nonnull
    public Map<String, String> getQueryStringParams() {
       return mQueryStringMap;
    }

    /**
     * Wraps objects needed by {@link ClientResourcesAndParams} in order to isolate that class
     * from platform components.
     *
     * All fields must be initialized by a single call to initialize.  The getters block until
     * initialize has been called.
     *
     * @see {@link ClientResourcesAndParams} and {@link ClientResourcesAndParams#ClientResourcesAndParams}.
     */
    public static class ClientResourcesExternalParamHolder {
        /**
         * Latch of one: the first `initialize` releases all waiters. Later calls overwrite the
         * fields, but the count stays at zero.
         */
        private final static CountDownLatch mInitializationLatch = new CountDownLatch(1);
        /**
         * Fields are written before `countDown`, and the latch orders those writes before any
         * reader's `await` returns, so readers see them.
         */
        private static PlaybackSupportEvaluator mPlaybackSupportEvaluator;
        private static XRayToken sXrayToken;
        private static XRayDeviceClass mXRayDeviceClass;
        private static boolean mIsVideoFrameRateOverrideEnabled;

        /**
         * @return true if {@link PlaybackSupportEvaluator} is supplied and indicates current device supports UHD video streams, false otherwise
         */
        private static boolean deviceSupportsUhd() {
            // Blocks first, then asks the evaluator about UHD with a null argument.
            waitOnInitialization();
            // The null check is defensive only, since initialize rejects a null evaluator and an
            // interrupted wait throws.
            return (mPlaybackSupportEvaluator != null && mPlaybackSupportEvaluator.isUhdSupported(null));
        }

        /**
         * @return the configured Xray device class
         */
        @Nonnull
        private static XRayDeviceClass getXRayDeviceClass() {
            waitOnInitialization();
            return mXRayDeviceClass;
        }

        /**
         * @return the configured Xray token
         */
        @Nonnull
        private static XRayToken getXrayToken() {
            // Returns the token stored by the most recent `initialize`.
            waitOnInitialization();
            return sXrayToken;
        }

        /**
         * Initializes this class and releases any callers waiting on initialization.
         *
         * @param playbackSupportEvaluator an application supplied evaluator that provides information about what video format are supported on the device.
         * @param xRayDeviceClass the application supplied device class.
         * @param xrayToken the application supplied Xray token.
         * @param isVideoFrameRateOverrideEnabled whether the video frame rate override is enabled
         */
        public static void initialize(@Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                                      @Nonnull final XRayDeviceClass xRayDeviceClass,
                                      @Nonnull final XRayToken xrayToken,
                                      final boolean isVideoFrameRateOverrideEnabled) {
            // Each argument is null-checked before the latch is released. A failed check throws
            // before `countDown`, so waiting readers stay blocked.
            mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
            mXRayDeviceClass = Preconditions.checkNotNull(xRayDeviceClass, "deviceClass");
            sXrayToken = Preconditions.checkNotNull(xrayToken, "xrayToken");
            mIsVideoFrameRateOverrideEnabled = isVideoFrameRateOverrideEnabled;
            mInitializationLatch.countDown();
        }

        private static void waitOnInitialization() {
            try {
                mInitializationLatch.await();
            } catch (final InterruptedException e) {
                DLog.warnf("ClientResourcesExternalParamHolder, interrupted waiting for initialization latch %s", e);
                // Restores the interrupt flag so callers can still see it, then throws rather than
                // return a value that may not be initialized.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for initialization", e);
            }
        }

        /**
         * @return true if video frame rate override is enabled and the device supports UHD, HDR or HD
         */
        private static boolean isVideoFrameRateOverrideSupported() {
            // Example: with the flag enabled and UHD false, HDR false, HD true, this returns true
            // and the query map gets deviceFrameRateOverride. With the flag disabled, the
            // evaluator is never asked.
            waitOnInitialization();

            // Needs both the enabling flag and at least one of UHD, HDR or HD support. The null
            // check is defensive only.
            return mIsVideoFrameRateOverrideEnabled && mPlaybackSupportEvaluator != null &&
                    ((mPlaybackSupportEvaluator.isUhdSupported(null) ||
                            mPlaybackSupportEvaluator.isHdrSupported(null) ||
                            mPlaybackSupportEvaluator.isHdSupported(null))
                    );
        }

    }
}
