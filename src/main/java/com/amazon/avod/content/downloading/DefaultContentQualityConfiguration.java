package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfigurationBase;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The default quality configuration used to select quality levels
 * when downloading.
 */
public class DefaultContentQualityConfiguration extends DefaultQualityConfigurationBase {

    private final MediaQualityConfig mQualityConfig;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;

    /**
     * {@link Inject} annotated constructor.
     */
    @Inject
    public DefaultContentQualityConfiguration() {
        // Uses the process-wide config singletons; the other constructor lets tests pass their
        // own.
        this(MediaQualityConfig.INSTANCE, SmoothStreamingPlaybackConfig.INSTANCE);
    }

    /**
     * Constructor for when the caller needs to provide their own configuration objects.
     */
    @VisibleForTesting
    DefaultContentQualityConfiguration(@Nonnull final MediaQualityConfig qualityConfig,
                                       @Nonnull final SmoothStreamingPlaybackConfig playbackConfig) {
        mQualityConfig = checkNotNull(qualityConfig, "qualityConfig");
        mPlaybackConfig = checkNotNull(playbackConfig, "playbackConfig");
    }

    /**
     * The {@link VideoQualityLevel} that should be used.
     *
     * @param sessionContext The {@link ContentSessionContext} for the current session.
     * @return the {@link VideoQualityLevel} that should be used.
     */
    @Override
    public VideoQualityLevel getVideoQuality(@Nonnull final ContentSessionContext sessionContext) {

        // The selected video stream supplies both the playlist name (its 4CC) and the stream index
        // used below.
        final ContentSessionType sessionType = sessionContext.getSessionType();
        final MediaQuality mediaQuality = sessionContext.getState().getMediaQuality();
        final String playlistName = sessionContext.getStreamSelections().getVideoStream().getFourCC();
        final StreamIndex videoStreamIndex = sessionContext.getStreamSelections().getVideoStream();

        // The bitrate cap depends on the session type; see getVideoBitrate.
        int videoBitrateCap = getVideoBitrate(sessionType, mediaQuality, sessionContext.getMaxResolution(), playlistName);

        // The last entry of availableResolutions is treated as the highest resolution and used as
        // the cap. An empty array throws ArrayIndexOutOfBoundsException.
        final VideoResolution[] availableResolutions = sessionContext.getAvailableResolutions();
        final VideoResolution highestVideoResolution = availableResolutions[availableResolutions.length - 1];

        // The level is chosen relative to this stream's consumption head, within both the bitrate
        // cap and the resolution cap.
        return videoStreamIndex.getClosestQualityLevelWithResolutionCap(
                sessionContext.getState().getConsumptionHead(videoStreamIndex.getIndex()),
                videoBitrateCap,
                highestVideoResolution);
    }

    /**
     * Selects the video bitrate cap based on the {@link ContentSessionType}.
     *
     * @param sessionType The {@link ContentSessionType} of the current session.
     * @param mediaQuality The {@link MediaQuality} of the current playback.
     * @param maxVideoResolution the maximum video resolution to support
     * @param playlistName The name (4CC) of the current playlist.
     * @return The chosen video bitrate cap.
     */
    private int getVideoBitrate(final ContentSessionType sessionType,
            final MediaQuality mediaQuality,
            final VideoResolution maxVideoResolution,
            final String playlistName) {

        final int videoBitrateCap;
        // DOWNLOAD and PROGRESSIVE_PLAYBACK share the download cap, and CONTENT_CACHE has its own
        // caching cap. Both caps depend on quality, max resolution and playlist.
        switch (sessionType) {
            case DOWNLOAD:
                videoBitrateCap = mQualityConfig
                        .getVideoDownloadBitrateCap(mediaQuality, maxVideoResolution, playlistName);
                break;
            case CONTENT_CACHE:
                videoBitrateCap = mQualityConfig
                        .getVideoCachingBitrateCap(mediaQuality, maxVideoResolution, playlistName);
                break;
            case PROGRESSIVE_PLAYBACK:
                videoBitrateCap = mQualityConfig
                        .getVideoDownloadBitrateCap(mediaQuality, maxVideoResolution, playlistName);
                break;
            // STREAMING, LIVE_CACHE and any other type ignore quality, resolution and playlist.
            // They use the playback config's empty-buffer maximum instead.
            default:
                videoBitrateCap = mPlaybackConfig.getMaxVideoBitrateWhenBufferEmpty();
                break;
        }
        return videoBitrateCap;
    }

    /**
     * The {@link AudioQualityLevel} that should be used.
     *
     * @param sessionContext The {@link ContentSessionContext} for the current session.
     * @param audioStreamIndex The audio stream index chosen for downloading.
     * @return the {@link AudioQualityLevel} that should be used.
     */
    @Override
    public AudioQualityLevel getAudioQuality(@Nonnull final ContentSessionContext sessionContext,
                                             @Nonnull final StreamIndex audioStreamIndex) {
        // Audio is not capped by session type. The level already selected for this stream in the
        // session's selections is returned as is.
        return sessionContext.getStreamSelections().
                getSelectedAudioQualityLevelForStreamIndex(audioStreamIndex);
    }
}
