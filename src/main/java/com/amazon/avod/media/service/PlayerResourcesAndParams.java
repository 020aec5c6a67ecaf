/*
 * Assembles, in its constructor, everything a playback-resources request needs: a fixed set of
 * desired resources, query-string parameters and post-body parameters. Each is computed once and
 * returned unchanged by the getters. The public factory and the short constructor take their
 * collaborators from the nested static holder, which blocks until its initialize method has run;
 * the long constructor accepts them directly. Query parameters come from resolving the renderer
 * scheme, then collecting parameters for playback URLs, subtitles and cuepoints. The post body
 * carries the playback token only when a terminator id is also present.
 */
package com.amazon.avod.media.service;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.prs.DesiredResource;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resources and their parameters needed for playback.
 */
public class PlayerResourcesAndParams implements DesiredResource, AdditionalParams {
    /**
     * Shared by every instance and handed out as-is by getDesiredResourcesSet.
     * buildQueryStringParams also checks membership here, so dropping PlaybackUrls, SubtitleUrls
     * or CuepointPlaylist from this set also drops that resource's query parameters.
     */
    private static final Set<Resource> RESOURCE_SET = ImmutableSet.of(
            Resource.TrickplayUrls,
            Resource.SubtitlePresets,
            Resource.SubtitleUrls,
            Resource.ForcedNarratives,
            Resource.CuepointPlaylist,
            Resource.PlaybackUrls,
            Resource.PlaybackSettings);
    private final String mTitleId;
    private final ContentType mContentType;
    private final String mUserWatchSessionId;
    private final String mAudioTrackId;
    private final RendererSchemeType mRendererSchemeType;
    private final RendererSchemeController mRendererSchemeController;
    private final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    private final AVODServiceConfig mAVODServiceConfig;
    private final PlaybackResourceConfig mPlaybackResourceConfig;
    /**
     * Both maps are immutable Guava maps built once in the constructor, so every get call returns
     * the same instance.
     */
    private final Map<String, String> mQueryStringMap;
    private final String mPlaybackToken;
    private final String mTerminatorId;
    private final Map<String, String> mPostBodyParamsMap;

    /**
     * Constructor for testing purpose which allows user to pass in mock objects.
     * See also {@link #newInstance(String, ContentType, String, String,
     * RendererSchemeType, String, String)}
     */
    @VisibleForTesting
    PlayerResourcesAndParams(
            @Nonnull final String titleId,
            @Nonnull final ContentType contentType,
            @Nullable final String userWatchSessionId,
            @Nullable final String audioTrackId,
            @Nullable final RendererSchemeType rendererSchemeType,
            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final AVODServiceConfig avodServiceConfig,
            @Nonnull final PlaybackResourceConfig playbackResourceConfig,
            @Nullable final String playbackToken,
            @Nullable final String terminatorId) {
        // titleId, contentType and the five collaborators are required and fail fast with
        // NullPointerException. The watch session, audio track, renderer scheme, token and
        // terminator id may be null.
        this.mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        this.mContentType = Preconditions.checkNotNull(contentType, "contentType");
        this.mUserWatchSessionId = userWatchSessionId;
        this.mAudioTrackId = audioTrackId;
        this.mRendererSchemeType = rendererSchemeType;
        this.mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController,
                "rendererSchemeController");
        this.mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator,
                "playbackSupportEvaluator");
        this.mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector,
                "advertisingIdCollector");
        this.mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig,
                "avodServiceConfig");
        this.mPlaybackResourceConfig = Preconditions.checkNotNull(playbackResourceConfig,
                "playbackResourceConfig");
        this.mPlaybackToken = playbackToken;
        this.mTerminatorId = terminatorId;
        // Query params include the playback token and terminator id, so build them after those are set
        this.mQueryStringMap = buildQueryStringParams();
        // buildPostBodyParams reads the token and terminator id through hasPlaybackToken and
        // hasTerminatorId, so it too must run only after both fields are assigned.
        this.mPostBodyParamsMap = buildPostBodyParams();
    }

    /**
     * Takes the evaluator, advertising-id collector and renderer scheme controller from
     * PlayerResourcesExternalParamHolder, and the two configs from their singletons. The holder
     * calls block the calling thread until PlayerResourcesExternalParamHolder.initialize has been
     * called, so constructing through here or through newInstance before that waits indefinitely.
     */
    @VisibleForTesting
    PlayerResourcesAndParams(
            @Nonnull final String titleId,
            @Nonnull final ContentType contentType,
            @Nullable final String userWatchSessionId,
            @Nullable final String audioTrackId,
            @Nullable final RendererSchemeType rendererSchemeType,
            @Nullable final String playbackToken,
            @Nullable final String terminatorId) {
        this(
                titleId,
                contentType,
                userWatchSessionId,
                audioTrackId,
                rendererSchemeType,
                PlayerResourcesExternalParamHolder.getPlaybackSupportEvaluator(),
                PlayerResourcesExternalParamHolder.getAdvertisingIdCollector(),
                PlayerResourcesExternalParamHolder.getRendererSchemeController(),
                AVODServiceConfig.getInstance(),
                PlaybackResourceConfig.getInstance(),
                playbackToken,
                terminatorId);
    }

    /**
     * @return A map of all post body parameters
     */
    private Map<String, String> buildPostBodyParams() {
        ImmutableMap.Builder<String, String> postBodyMapBuilder = ImmutableMap.builder();

        // The token goes in the body only when both it and the terminator id are non-empty. For
        // example, token "t1" with a terminator id of null or "" yields an empty map, and
        // hasPostBodyParams then returns false.
        if (hasPlaybackToken() && hasTerminatorId()) {
            postBodyMapBuilder.put("playbackToken", mPlaybackToken);
        }

        return postBodyMapBuilder.build();
    }

    /**
     * @return A map of all query string parameters
     */
    private Map<String, String> buildQueryStringParams() {
        final ImmutableMap.Builder<String, String> queryParamsMapBuilder = ImmutableMap.builder();
        // Resolves the renderer scheme once, passing the caller's type (null lets the controller
        // choose) and null as the second argument. The resulting scheme type feeds both the
        // playback URL parameters and the HD/HDR/UHD support checks below, so all of them see the
        // same scheme.
        final RendererSchemeType schemeType = mRendererSchemeController.getRendererScheme(
                mRendererSchemeType, null).getSchemeType();
        // Each resource block runs only if RESOURCE_SET lists that resource; with the current set,
        // all three blocks contribute.
        if (RESOURCE_SET.contains(Resource.PlaybackUrls)) {
            // Streaming consumption is always requested here. The audio track and watch session
            // are wrapped with Optional.fromNullable, so a null becomes absent.
            final PlaybackUrlsInformation playbackUrlsParams = new PlaybackUrlsInformation(
                    mTitleId,
                    Optional.fromNullable(mAudioTrackId),
                    ConsumptionType.Streaming,
                    mContentType,
                    Optional.fromNullable(mUserWatchSessionId),
                    Optional.absent(),
                    null,
                    false,
                    mPlaybackSupportEvaluator,
                    schemeType,
                    mPlaybackToken,
                    mTerminatorId);
            queryParamsMapBuilder.putAll(playbackUrlsParams.getQueryStringParams());
        }
        if (RESOURCE_SET.contains(Resource.SubtitleUrls)) {
            // Subtitles are always requested as TTMLv2. The protocol override pair, naming the
            // SubtitleUrls resource, is added only when the config enables HTTPS subtitle URLs.
            queryParamsMapBuilder.put("subtitleFormat", "TTMLv2");
            if (mPlaybackResourceConfig.isHttpsSubtitleUrlsRequestEnabled()) {
                queryParamsMapBuilder.put("deviceProtocolOverride", "Https");
                queryParamsMapBuilder.put("deviceProtocolOverrideResource",
                        Resource.SubtitleUrls.getValue());
            }
        }
        if (RESOURCE_SET.contains(Resource.CuepointPlaylist)) {
            // The frame-rate hint is on only when the config override is enabled and the device
            // supports at least one of UHD, HDR or HD for the resolved scheme. For example,
            // override enabled with only HD supported gives true; override disabled gives false
            // whatever the device supports.
            final boolean frameRateHintEnabled = mAVODServiceConfig.isVideoFrameRateOverrideEnabled()
                    && (mPlaybackSupportEvaluator.isUhdSupported(schemeType)
                    || mPlaybackSupportEvaluator.isHdrSupported(schemeType)
                    || mPlaybackSupportEvaluator.isHdSupported(schemeType));
            // Advertising-id parameters use the config's stale-data flag and its timeout in
            // milliseconds, with the frame-rate hint computed above passed as the last argument.
            final AdvertisingIdInformation advertisingIdInformation =
                    new AdvertisingIdInformation(
                            mAdvertisingIdCollector,
                            mAVODServiceConfig.isAdvertisingIdCollectorUseStaleData(),
                            mAVODServiceConfig.getAdvertisingIdCollectorTimeoutInMillis(),
                            false,
                            frameRateHintEnabled);
            queryParamsMapBuilder.putAll(advertisingIdInformation.getQueryStringParams());
        }
        // ImmutableMap.Builder throws IllegalArgumentException here if two blocks put the same
        // key, so any new parameter must not reuse a key that another block already produces.
        return queryParamsMapBuilder.build();
    }

    /**
     * @param titleId The title id of the video.
     * @param contentType The content type of video.
     * @param userWatchSessionId The user watch session id.
     * @param audioTrackId The audio track id of the video.
     * @param rendererSchemeType RendererSchemeType of the video. If not null, this type will
     *                           override the intended renderer scheme type.
     *                           If null, the renderer scheme type will be determined by
     *                           {@link RendererSchemeController}.
     * @param playbackToken A unique identifier used to authenticate playback requests
     * @param terminatorId The terminator id
     */
    public static PlayerResourcesAndParams newInstance(
            @Nonnull final String titleId,
            @Nonnull final ContentType contentType,
            @Nullable final String userWatchSessionId,
            @Nullable final String audioTrackId,
            @Nullable final RendererSchemeType rendererSchemeType,
            @Nullable final String playbackToken,
            @Nullable final String terminatorId) {
        return new PlayerResourcesAndParams(
                titleId,
                contentType,
                userWatchSessionId,
                audioTrackId,
                rendererSchemeType,
                playbackToken,
                terminatorId);
    }

    /**
     * Get desired resources set
     * @return desired resources set
     */
    @Nonnull
    @Override
    public Set<Resource> getDesiredResourcesSet() {
        return RESOURCE_SET;
    }

    /**
     * Returns the unique playback token associated with the url request
     */
    @Override
    public String getPlaybackToken() {
        return mPlaybackToken;
    }

    /**
     * Returns the post body params in a map
     */
    @Nonnull
    @Override
    public Map<String, String> getPostBodyParams() {
        return mPostBodyParamsMap;
    }

    /**
     * Returns a list of playback QueryStringParams in a map
     */
    @Nonnull
    @Override
    public Map<String, String> getQueryStringParams() {
        return mQueryStringMap;
    }

    /**
     * Returns the terminator id
     */
    @Override
    public String getTerminatorId() {
        return mTerminatorId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPlaybackToken() {
        // Both null and the empty string count as no token.
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    /**
     * Post body params are present when the post body map is not empty
     */
    @Override
    public boolean hasPostBodyParams() {
        // True only when buildPostBodyParams added the token, which requires both a token and a
        // terminator id.
        return !mPostBodyParamsMap.isEmpty();
    }

    /**
     * Is a required param at the moment
     */
    @Override
    public boolean hasQueryStringParams() {
        // Reports true unconditionally, even if the map built by buildQueryStringParams turned out
        // empty.
        return true;
    }

    /**
     * Checks if the terminator id is empty or not.
     */
    @Override
    public boolean hasTerminatorId() {
        return !Strings.isNullOrEmpty(mTerminatorId);
    }

    /**
     * Holds external params, set via {@link #initialize},
     * which are used for playback resources calculation.
     */
    public static class PlayerResourcesExternalParamHolder {
        /**
         * Written by initialize and read by the private getters. The latch await in each getter
         * orders those reads after the writes in initialize, so waiting threads see the values set
         * before countDown.
         */
        private static PlaybackSupportEvaluator mPlaybackSupportEvaluator;
        private static AdvertisingIdCollector mAdvertisingIdCollector;
        private static RendererSchemeController mRendererSchemeController;
        /**
         * Starts at one, so the first initialize call releases every current and future waiter.
         * Later initialize calls replace the stored collaborators, but their countDown has no
         * further effect.
         */
        private static final CountDownLatch mInitializationLatch = new CountDownLatch(1);

        @Nonnull
        private static AdvertisingIdCollector getAdvertisingIdCollector() {
            waitOnInitialization();
            return mAdvertisingIdCollector;
        }

        @Nonnull
        private static PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
            waitOnInitialization();
            return mPlaybackSupportEvaluator;
        }

        @Nonnull
        private static RendererSchemeController getRendererSchemeController() {
            waitOnInitialization();
            return mRendererSchemeController;
        }

        public static void initialize(
                @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                @Nonnull final RendererSchemeController rendererSchemeController) {
            // Each argument is checked just before its field is assigned, so a null in a later
            // argument leaves the earlier fields set and the latch still closed.
            Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
            mPlaybackSupportEvaluator = playbackSupportEvaluator;

            Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
            mAdvertisingIdCollector = advertisingIdCollector;

            Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
            mRendererSchemeController = rendererSchemeController;

            // Counting down last ensures all three fields are assigned before any blocked getter
            // returns.
            mInitializationLatch.countDown();
        }

        /**
         * Every getter goes through here and blocks until initialize counts down the latch. On
         * interrupt it logs, restores the interrupt status and throws IllegalStateException.
         */
        private static void waitOnInitialization() {
            try {
                mInitializationLatch.await();
            } catch (final InterruptedException ex) {
                DLog.warnf("PlayerResourcesExternalParamHolder, interrupted waiting for initialization latch %s",
                        ex);
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for initialization", ex);
            }
        }
    }
}
