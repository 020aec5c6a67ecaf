/*
 * Looks up playback resources for the session's title through the player resources cache, if the
 * playback config enables this for the client id. On success it replaces the session's video
 * specification with a copy carrying the main content duration. The cache key is built from the
 * title id, the content type mapped to a video material type, and the playback token. Failure
 * paths throw ContentException: a wrapper without resources, or resources that are not entitled or
 * lack audio/video URLs. Both of these first remove the cache entry. A DataLoadException or
 * IllegalStateException caught during the lookup becomes a SERVICE_ERROR ContentException.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.service.GetPlaybackResourcesServiceClient;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;

import java.util.Map;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public class GetPlayerResources extends SimpleTask {

    private final PlaybackSessionContext mPlaybackSessionContext;
    private final PlaybackSessionResources mPlaybackSessionResources;
    /**
     * The public constructor uses the shared PlayerResourcesCache.getInstance(); the test
     * constructor injects one.
     */
    private final PlayerResourcesCache mPlayerResourcesCache;

    public GetPlayerResources(@Nonnull EventBus eventBus,
            @Nonnull ExceptionCallback exceptionCallback,
            @Nonnull PlaybackSessionResources playbackSessionResources,
            @Nonnull PlaybackSessionContext playbackSessionContext) {
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext, PlayerResourcesCache.getInstance());
    }

    @VisibleForTesting
    GetPlayerResources(@Nonnull EventBus eventBus,
            @Nonnull ExceptionCallback exceptionCallback,
            @Nonnull PlaybackSessionResources playbackSessionResources,
            @Nonnull PlaybackSessionContext playbackSessionContext,
            @Nonnull PlayerResourcesCache playerResourcesCache) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
        mPlayerResourcesCache = checkNotNull(playerResourcesCache, "playerResourcesCache");
    }

    /**
     * Maps a service error code through EXPECTED_CONTENT_ERRORS, always for streaming consumption.
     * A null code, or one with no entry, yields SERVICE_ERROR.
     */
    private ContentException.ContentError toContentError(final String code) {
        if (code != null &&
            GetPlaybackResourcesServiceClient.EXPECTED_CONTENT_ERRORS.get(code) != null) {
            return GetPlaybackResourcesServiceClient.EXPECTED_CONTENT_ERRORS
                    .get(code)
                    .getContentError(ConsumptionType.Streaming);
        }
        return ContentException.ContentError.SERVICE_ERROR;
    }

    @Override
    protected void execute() throws MediaException {
        // When the config is disabled, no lookup is made and the video spec keeps its existing
        // duration.
        if (!mPlaybackSessionResources.getPlaybackConfig().getPlaybackGetResourcesStateEnabled(
                mPlaybackSessionContext.getVideoOptions().getClientId())) {
            return;
        }
        VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
        String titleId = videoSpec.getTitleId();
        ContentType contentType = videoSpec.getContentType();
        String playbackToken = videoSpec.getPlaybackToken();

        final PlayerResourcesCacheRequest playerResourcesCacheRequest =
                new PlayerResourcesCacheRequest(titleId,
                        VideoMaterialTypeUtils.fromPlayersContentType(contentType),
                        playbackToken);

        try {
            final PlaybackResourcesWrapper playbackResourcesWrapper =
                    mPlayerResourcesCache.getResponse(playerResourcesCacheRequest);
            // The wrapper's error optional, and its message and code, are read with get() here.
            // Removing the request before throwing means the next lookup for the same key loads
            // again instead of returning this failed response.
            if (!playbackResourcesWrapper.getPlaybackResources().isPresent()) {
                // evict this in failure cases, clear cache to load again.
                mPlayerResourcesCache.remove(playerResourcesCacheRequest);
                DLog.errorf("Error getting PlaybackResources for %s message: %s",
                        titleId, playbackResourcesWrapper.getError().get().message.get());
                throw new ContentException(toContentError(playbackResourcesWrapper.getError().get().errorCode.get()));
            }

            final PlaybackResources playbackResources = playbackResourcesWrapper.getPlaybackResources().get();
            final Optional<AudioVideoUrls> audioVideoUrls = playbackResources.getAudioVideoUrls();
            // Both entitlement and present audio/video URLs are required. Only the first content
            // URL's duration is used; for example, 5400000 ms becomes a 90-minute TimeSpan. The
            // builder copies the existing spec, and only the duration is set before the new spec
            // is stored on the context.
            if (playbackResources.isEntitled() && audioVideoUrls.isPresent()) {
                //Update main video duration.
                TimeSpan duration = TimeSpan.fromMilliseconds(
                        audioVideoUrls.get().getContentUrls().get(0).getDurationMillis());
                DLog.logf("adding main content duration %s from PRS to videoSpec", duration);
                mPlaybackSessionContext.setVideoSpec(
                        VideoSpecification.newBuilder(videoSpec)
                                .setDuration(duration)
                                .build());
            } else {
                Map<Resource, PRSException> serviceErrors = playbackResources.getErrorsByResource();
                String errorCode = null;
                // A PlaybackUrls error takes precedence over a PlaybackSettings error. If neither
                // is present, errorCode stays null and toContentError returns SERVICE_ERROR.
                if (serviceErrors.containsKey(Resource.PlaybackUrls)) {
                    errorCode = serviceErrors.get(Resource.PlaybackUrls).errorCode.get();
                    DLog.errorf("Error getting PlaybackUrls for %s message: %s",
                            titleId, serviceErrors.get(Resource.PlaybackUrls).message.get());
                } else if (serviceErrors.containsKey(Resource.PlaybackSettings)) {
                    errorCode = serviceErrors.get(Resource.PlaybackSettings).errorCode.get();
                    DLog.errorf("Error getting PlaybackSettings for %s message: %s",
                            titleId, serviceErrors.get(Resource.PlaybackSettings).message.get());
                }
                // evict this in failure cases, clear cache to load again.
                mPlayerResourcesCache.remove(playerResourcesCacheRequest);
                throw new ContentException(toContentError(errorCode));
            }

        } catch (final DataLoadException | IllegalStateException e) {
            // The thrown ContentException carries a fixed message rather than the caught
            // exception; the cause is visible only in this log line.
            DLog.exceptionf(e, String.format("Exception making getPlaybackResources call for %s",
                    titleId));
            throw new ContentException(ContentException.ContentError.SERVICE_ERROR,
                    "Failed to get player resources");
        }
    }
}
