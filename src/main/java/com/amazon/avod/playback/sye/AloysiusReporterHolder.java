package com.amazon.avod.playback.sye;

import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the Aloysius reporters of one Sye playback. The reporters are created after the player
 * and the experience controller that report through them, so both get this holder and read the
 * reporters from it once they are set.
 */
public class AloysiusReporterHolder {
    private volatile PlaybackMediaEventReporters mMediaEventReporters;

    /**
     * @return the reporters, or null until {@link #setMediaEventReporters} has run
     */
    @Nullable
    public PlaybackMediaEventReporters getMediaEventReporters() {
        return mMediaEventReporters;
    }

    public void setMediaEventReporters(@Nonnull final PlaybackMediaEventReporters mediaEventReporters) {
        mMediaEventReporters = Preconditions.checkNotNull(mediaEventReporters, "mediaEventReporters");
    }
}
