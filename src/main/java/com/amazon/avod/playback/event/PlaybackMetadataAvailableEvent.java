/*
 * Bundles the resolutions, frame rate and quality levels learned from the content, stamped with
 * TimeSpan.now() at construction. Both arrays are required, while the frame rate may be null.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Playback Event indicating that the content's metadata (resolutions, frame rate, quality levels) is known.
 */
public class PlaybackMetadataAvailableEvent extends PlaybackEvent {
    private final VideoResolution[] mAvailableResolutions;
    /**
     * A boxed Double so that a missing frame rate can be stored as null; unboxing it without a
     * check would throw.
     */
    private final Double mVideoFramerateFps;
    private final VideoQualityLevel[] mVideoQualityLevels;

    public PlaybackMetadataAvailableEvent(@Nonnull final VideoResolution[] availableResolutions,
                                          @Nullable final Double videoFramerateFps,
                                          @Nonnull final VideoQualityLevel[] videoQualityLevels) {
        super(TimeSpan.now());
        // checkNotNull returns the same reference, so the event holds the caller's array and the
        // getters hand out that very array; a change made through either side is seen by every
        // reader.
        mAvailableResolutions = Preconditions.checkNotNull(availableResolutions, "availableResolutions");
        mVideoFramerateFps = videoFramerateFps;
        mVideoQualityLevels = Preconditions.checkNotNull(videoQualityLevels, "videoQualityLevels");
    }

    @Nonnull
    public VideoResolution[] getAvailableResolutions() {
        return mAvailableResolutions;
    }

    @Nullable
    public Double getVideoFramerateFps() {
        return mVideoFramerateFps;
    }

    /**
     * @return the video quality levels, in the manifest's sorted order.
     */
    @Nonnull
    public VideoQualityLevel[] getSortedVideoQualityLevels() {
        // Returned in the order the constructor received it; any sorting happens before the event
        // is built.
        return mVideoQualityLevels;
    }
}
