package com.amazon.avod.playback.sye;

import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.sye.listeners.VideoTracksHolder;
import com.amazon.avod.util.SyeConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.video.ISyeVideoTrack;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Filters the set of acceptable bitrates given rules.
 */
class BitrateFilter {
    private final VideoTracksHolder mVideoTracksHolder;
    /**
     * Computed once here from the configured high frame rate display size, and getMaxBitrate
     * always applies it. A display cap can only lower it, never raise it.
     */
    private final VideoResolution.ResolutionBand mHighFrameRateResolutionCap;
    // null until a display resolution cap is set
    private VideoResolution.ResolutionBand mDisplayResolutionCap;
    /**
     * Null until setQualityCap is called. It is handed to getVideoStreamingBitrateCap as it is,
     * null included.
     */
    private MediaQuality mMediaQualityCap;
    private final SyeConfig mSyeConfig;
    private final MediaQualityConfig mMediaQualityConfig;

    BitrateFilter(@Nonnull final VideoTracksHolder videoTracksHolder) {
        this(videoTracksHolder, MediaQualityConfig.INSTANCE, SyeConfig.getInstance());
    }

    @VisibleForTesting
    BitrateFilter(@Nonnull final VideoTracksHolder videoTracksHolder, @Nonnull final MediaQualityConfig mediaQualityConfig, @Nonnull final SyeConfig syeConfig) {
        mVideoTracksHolder = Preconditions.checkNotNull(videoTracksHolder, "videoTracksHolder");
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mSyeConfig = Preconditions.checkNotNull(syeConfig, "syeConfig");

        mHighFrameRateResolutionCap =
                new VideoResolution(syeConfig.getMaxHFRDisplayWidth(), syeConfig.getMaxHFRDisplayHeight()).getResolutionBand();
    }

    /**
     * Return the bitrate cap according to current cap settings. The cap is the smaller of the media quality cap and the bitrate of the
     * last track from mVideoTracksHolder that still fits within the resolution cap.
     */
    int getMaxBitrate() {
        final VideoResolution.ResolutionBand resolutionCap;
        // we want to take the minimum of mHighFrameRateResolutionCap and (if set) mDisplayResolutionCap
        if (mDisplayResolutionCap != null) {
            // Only the minimum heights are compared. When the two heights are equal, the display
            // cap wins.
            resolutionCap =
                    mHighFrameRateResolutionCap.getMinHeight() < mDisplayResolutionCap.getMinHeight() ? mHighFrameRateResolutionCap
                            : mDisplayResolutionCap;
        } else {
            // without a display cap, fall back to the high frame rate resolution cap
            resolutionCap = mHighFrameRateResolutionCap;
        } // Take the last of the sorted tracks that is within our resolution limit.
        final List<ISyeVideoTrack> videoTrackBitratesMeetingMinimumResoutionRequirement =
                Preconditions.checkNotNull(mVideoTracksHolder.getSortedVideoTracks(), "This method must be called after session is prepared");
        // Besides the message, this guards get(0) below, which would throw on an empty list.
        Preconditions.checkState(!videoTrackBitratesMeetingMinimumResoutionRequirement.isEmpty(), "This method must be called after session is prepared");

        // Find out the final bitrate cap using the resolution cap
        final int resolutionCapWidth = resolutionCap.getMinWidth();
        final int resolutionCapHeight = resolutionCap.getMinHeight();

        // Seeding with the first track means that when no track fits the cap, the first track's
        // bitrate still bounds the result instead of leaving it uncapped.
        ISyeVideoTrack bestTrack = videoTrackBitratesMeetingMinimumResoutionRequirement.get(0);
        for (final ISyeVideoTrack track : videoTrackBitratesMeetingMinimumResoutionRequirement) {
            // Both dimensions must fit, and equality counts as fitting. A track wider than the
            // band but short enough is still rejected.
            if (track.getWidth() <= resolutionCapWidth && track.getHeight() <= resolutionCapHeight)
            // the last track that satisfies the resolution criteria wins
            {
                bestTrack = track;
            }
        }
        final int bitrateTrackLimit = bestTrack.getBitrate();

        // The quality cap is looked up against the configured maximum content size, not against
        // the resolution cap chosen above.
        final VideoResolution maxResolutionPossible = new VideoResolution(mSyeConfig.getMaxContentWidth(), mSyeConfig.getMaxContentHeight());
        final int finalMediaPlayerBitrateCap =
                mMediaQualityConfig.getVideoStreamingBitrateCap(mMediaQualityCap, maxResolutionPossible, mVideoTracksHolder.getCodecName());

        // For example, a fitting track at 3,000,000 and a quality cap of 2,000,000 give 2,000,000.
        return Math.min(bitrateTrackLimit, finalMediaPlayerBitrateCap);
    }

    /**
     * Sets the max display resolution cap for the video.
     */
    void setDisplayResolutionCap(@Nonnull final VideoResolution.ResolutionBand maxResolution) {
        mDisplayResolutionCap = Preconditions.checkNotNull(maxResolution, "displayResolutionCap");
    }

    /**
     * Sets the {@link MediaQuality} cap.
     */
    void setQualityCap(@Nonnull final MediaQuality quality) {
        mMediaQualityCap = Preconditions.checkNotNull(quality, "quality");
    }
}
