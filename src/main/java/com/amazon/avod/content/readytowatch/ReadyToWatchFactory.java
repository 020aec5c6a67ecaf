/*
 * Builds a SmoothStreamingReadyToWatch for a content session. It decides how much buffered media
 * is needed before playback can resume and before it can start, and seeds the result with initial
 * bandwidth and bitrate estimates. The resume duration always comes from the heuristic-based
 * playback config. The start duration depends on the session type.
 */
package com.amazon.avod.content.readytowatch;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;

public class ReadyToWatchFactory {
    private final DefaultQualityConfiguration mQualityDefaults;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    public ReadyToWatchFactory(final DefaultQualityConfiguration qualityDefaults,
                               final SmoothStreamingPlaybackConfig playbackConfig) {
        mQualityDefaults = qualityDefaults;
        mPlaybackConfig = playbackConfig;
    }

    /**
     * Only the first content URL of the session's audio/video URLs is checked, so at least one
     * must be present. A session counts as ad-inserted when that URL has an ads tracking endpoint.
     */
    private boolean isAdInserted(final ContentSessionContext sessionContext) {
        final ContentUrl contentUrl = sessionContext.getAudioVideoUrls()
                .getContentUrls().get(0);
        return contentUrl.getAdsTrackingEndpoint() != null;
    }

    public ReadyToWatch newReadyToWatch(final ContentSessionContext sessionContext, final ContentAccessor contentAccessor) {
        final Heuristics heuristics = sessionContext.getHeuristics();
        final TimeSpan durationNeededForResume = mPlaybackConfig.getRequiredCacheSizeForResume(heuristics);
        // Heuristic-only start duration. CONTENT_CACHE sessions keep this value because the switch
        // below leaves it unchanged.
        TimeSpan durationNeededForStart = mPlaybackConfig.getRequiredCacheSizeForStreamingPlayback(heuristics);
        final int bandwidthEstimation = mPlaybackConfig.getInitalBandwidthEstimateKbps();
        // The default video quality's bitrate is passed on as the initial bitrate estimate in
        // kbps.
        final int bitrateEstimation = mQualityDefaults.getVideoQuality(sessionContext).getBitrate();
        final boolean isAdInserted = isAdInserted(sessionContext);
        final boolean isLivePlayback = sessionContext.getSpecification().isLiveStream();

        // Live-cache and streaming sessions refine the start duration using the ad-insertion and
        // live flags. Download and progressive sessions use the progressive-playback size instead.
        // Any other session type throws IllegalArgumentException.
        switch (sessionContext.getSessionType()) {
            case LIVE_CACHE:
            case STREAMING:
                durationNeededForStart = mPlaybackConfig.getRequiredCacheSizeForStreamingPlayback(heuristics, isAdInserted, isLivePlayback);
                break;
            case DOWNLOAD:
            case PROGRESSIVE_PLAYBACK:
                durationNeededForStart = mPlaybackConfig.getRequiredCacheSizeForProgressivePlayback();
                break;
            case CONTENT_CACHE:
                break;
            default:
                throw new IllegalArgumentException("Unrecognized sessionType!");
        }

        final SmoothStreamingReadyToWatch smoothStreamingReadyToWatch = new SmoothStreamingReadyToWatch(contentAccessor);
        // The resume duration is passed before the start duration, matching setDurations.
        smoothStreamingReadyToWatch.setDurations(durationNeededForResume, durationNeededForStart);
        smoothStreamingReadyToWatch.setInitialEstimates(bandwidthEstimation, bitrateEstimation);
        return smoothStreamingReadyToWatch;
    }
}
