/*
 * Resolves the audio and video URLs for a video through one public entry point, getAudioVideoUrls.
 * When the service config has URL override enabled and the video is a live stream, it returns the
 * configured override URLs and makes no service call. Otherwise the private helper turns the
 * content session type into a caching flag and a consumption type, picks an audio track id, and
 * asks the GetPlaybackResources service client for URLs, timing the call with the media profiler.
 * A null result from that service path becomes a ContentException with SERVICE_ERROR.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Implements {@link ContentUrlFetcher} using the {@link GetPlaybackResourcesServiceClient}
 */
public class AVODContentUrlFetcher implements ContentUrlFetcher {

    /**
     * Audio track id sent instead of a single track when a Download request lists more than one
     * audio track.
     */
    private static final String FAT_MANIFEST_AUDIO_TRACK_ID = "ALL";
    private final MediaProfiler mMediaProfiler;
    private final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;
    private final AVODServiceConfig mAVODServiceConfig;

    /**
     * Constructor called by dagger
     *
     * @param mediaProfiler the profiler implementation for metric tracking
     */
    @Inject
    public AVODContentUrlFetcher(final MediaProfiler mediaProfiler,
                                 final PlaybackSupportEvaluator playbackSupportEvaluator,
                                 final AdvertisingIdCollector advertisingIdCollector) {
        // The injected constructor builds its own service client from the evaluator and
        // advertising id collector, takes the shared config instance, and delegates to the
        // package-private constructor.
        this(mediaProfiler,
                new GetPlaybackResourcesServiceClient(playbackSupportEvaluator, advertisingIdCollector),
                AVODServiceConfig.getInstance());
    }
    
    /**
     * Lets tests supply the service client and config directly; of the three arguments, only the
     * config is null-checked.
     */
    @VisibleForTesting
    AVODContentUrlFetcher(final MediaProfiler mediaProfiler,
                          final GetPlaybackResourcesServiceClient serviceClient,
                          @Nonnull final AVODServiceConfig avodServiceConfig) {
        mMediaProfiler = mediaProfiler;
        mGetPlaybackResourcesServiceClient = serviceClient;
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
    }

    /**
     * get the {@link AudioVideoUrls} from the GetPlaybackResources service client.
     */
    private AudioVideoUrls getPlaybackResourcesContentUrlSet(@Nonnull final VideoSpecification videoSpecification, 
                                                            @Nonnull final ContentSessionType sessionType,
                                                            @Nullable final String previousEncodeId,
                                                            @Nullable final PlaybackEventReporter playbackEventReporter,
                                                            @Nullable final RendererSchemeType rendererSchemeType) throws ContentException {
        // Fixed at false and passed unchanged to the service client.
        final boolean useCdnTrailerUrls = false;

        final boolean isCachingSession;
        final ConsumptionType consumptionType;
        // The session type sets two values. For example, LIVE_CACHE gives caching true with
        // Streaming consumption, and DOWNLOAD gives caching false with Download. Any enum value
        // not listed throws IllegalStateException, so a new session type must be added here.
        switch (sessionType) {
            case STREAMING:
                isCachingSession = false;
                consumptionType = ConsumptionType.Streaming;
                break;
            case LIVE_CACHE:
            case CONTENT_CACHE:
                isCachingSession = true;
                consumptionType = ConsumptionType.Streaming;
                break;
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                isCachingSession = false;
                consumptionType = ConsumptionType.Download;
                break;
            default:
                throw new IllegalStateException(String.format("Unrecognized ContentSessionType %s", sessionType));
        }

        final List<String> audioTrackIds = videoSpecification.getAudioTrackIds();
        // The first listed track is the preferred one. An empty list gives null, which becomes an
        // absent Optional below.
        final String preferredAudioTrackId = audioTrackIds.size() == 0 ? null : audioTrackIds.get(0);
        // Example: a Download with tracks [a, b] sends "ALL", a Streaming request with [a, b]
        // sends "a", and a Download with [a] sends "a".
        final Optional<String> audioTrackId = Optional.fromNullable(consumptionType == ConsumptionType.Download
                && audioTrackIds.size() > 1 ? FAT_MANIFEST_AUDIO_TRACK_ID : preferredAudioTrackId);

        // Start and stop use the same trace name, so the two must stay identical for the profiler
        // to pair them.
        mMediaProfiler.start("rtwGetPlaybackResourcesAudioVideoUrls");
        final AudioVideoUrls urls;
        try {
            urls = mGetPlaybackResourcesServiceClient.getUrls(videoSpecification.getTitleId(),
                    audioTrackId, isCachingSession, consumptionType, videoSpecification.getContentType(),
                    Optional.fromNullable(previousEncodeId), Optional.<String>absent(), playbackEventReporter,
                    useCdnTrailerUrls, rendererSchemeType, videoSpecification.getPlaybackToken());
        } finally {
            // Stopping in finally ends the trace even when getUrls throws, so every start has a
            // matching stop.
            mMediaProfiler.stop("rtwGetPlaybackResourcesAudioVideoUrls");
        }

        return urls;
    }

    @Nonnull
    @Override
    public AudioVideoUrls getAudioVideoUrls(@Nonnull final VideoSpecification videoSpecification,
                                            @Nonnull final ContentSessionType sessionType,
                                            @Nullable final String previousEncodeId,
                                            @Nullable final PlaybackEventReporter playbackEventReporter,
                                            @Nullable final RendererSchemeType rendererSchemeType) throws ContentException {
        final AudioVideoUrls audioVideoUrls;

        // The override applies only when both conditions hold. Its result is returned without the
        // null check that the service path gets.
        if (mAVODServiceConfig.isContentUrlOverrideEnabled() && videoSpecification.isLiveStream()) {  
            audioVideoUrls = mAVODServiceConfig.getOverrideContentUrl();
        } else {
            // Make service call to get streaming urls
            audioVideoUrls = getPlaybackResourcesContentUrlSet(videoSpecification, sessionType, previousEncodeId, playbackEventReporter, rendererSchemeType);

            // A null result from the service client becomes a SERVICE_ERROR naming the title id,
            // so this method never returns null on this path.
            if (audioVideoUrls == null) {
                throw new ContentException(ContentException.ContentError.SERVICE_ERROR, 
                                                    String.format("Received no Content Urls for asin %s", videoSpecification.getTitleId()));
            }
        }

        return audioVideoUrls;
    }

}
