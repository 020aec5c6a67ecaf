/*
 * Records the bitrate and resolution now at the play head together with every resolution the
 * content offers, stamped with the caller's timestamp. Only the bitrate may take any int value;
 * the other two are required.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that the video quality at the play head changed.
 */
public class VideoQualityChangeEvent extends PlaybackEvent {
    private final int mBitrate;
    private final VideoResolution mResolution;
    private final VideoResolution[] mAvailableResolutions;

    public VideoQualityChangeEvent(@Nonnull final TimeSpan eventTimeStamp,
                                   final int bitrate,
                                   @Nonnull final VideoResolution resolution,
                                   @Nonnull final VideoResolution[] availableResolutions) {
        super(eventTimeStamp);
        mBitrate = bitrate;
        // Null for either argument throws NullPointerException whose message is the parameter
        // name.
        mResolution = Preconditions.checkNotNull(resolution, "resolution");
        mAvailableResolutions = Preconditions.checkNotNull(availableResolutions, "availableResolutions");
    }

    public int getBitrate() {
        return mBitrate;
    }

    @Nonnull
    public VideoResolution getResolution() {
        return mResolution;
    }

    @Nonnull
    public VideoResolution[] getAvailableResolutions() {
        // The same array given to the constructor, shared with the caller rather than copied.
        return mAvailableResolutions;
    }
}
