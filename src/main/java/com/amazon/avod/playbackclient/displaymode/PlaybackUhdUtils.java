package com.amazon.avod.playbackclient.displaymode;

import com.amazon.atvplaybackdevice.types.VideoQuality;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Answers questions about UHD playback of a title.
 */
public class PlaybackUhdUtils {
    /**
     * @return true if the rendition the service returned for the title is UHD.
     */
    public boolean isUhdPlaybackAvailable(@Nonnull final ResponseTitleRendition titleRendition) {
        Preconditions.checkNotNull(titleRendition, "titleRendition");
        return titleRendition.videoQuality.isPresent() && titleRendition.videoQuality.get() == VideoQuality.UHD;
    }
}
