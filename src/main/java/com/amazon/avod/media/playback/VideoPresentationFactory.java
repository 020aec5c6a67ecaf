package com.amazon.avod.media.playback;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link VideoPresentation} for a video, when it can play it.
 */
public interface VideoPresentationFactory {
    /**
     * @param spec the video to play
     * @param storagePath where the player may keep files, if anywhere
     * @param videoOptions the options of this playback
     * @return the presentation, or null if this factory cannot play the video
     */
    @Nullable
    VideoPresentation newVideoPresentation(@Nonnull VideoSpecification spec, @Nullable File storagePath,
            @Nonnull VideoOptions videoOptions);
}
