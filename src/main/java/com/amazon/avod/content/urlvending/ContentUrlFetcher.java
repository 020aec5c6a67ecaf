/*
 * Declares the single lookup from a video specification and session type to the AudioVideoUrls a
 * session downloads from.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gets the URLs of a title's content (its manifests on each CDN) for a session.
 */
public interface ContentUrlFetcher {
    /**
     * Never returns null; failure is reported as a ContentException. The previous encode id, event
     * reporter and renderer scheme are optional and may be null.
     */
    @Nonnull
    AudioVideoUrls getAudioVideoUrls(@Nonnull VideoSpecification videoSpecification,
            @Nonnull ContentSessionType sessionType, @Nullable String previousEncodeId,
            @Nullable PlaybackEventReporter playbackEventReporter,
            @Nullable RendererSchemeType rendererSchemeType) throws ContentException;
}
