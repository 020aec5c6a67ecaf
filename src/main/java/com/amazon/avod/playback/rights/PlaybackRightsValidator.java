package com.amazon.avod.playback.rights;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks, once playback has launched, that the viewer still has the rights to play the content of a session.
 */
public interface PlaybackRightsValidator {
    /**
     * @param contentSession the session being played
     * @param encodeId the encode the session plays
     * @param playbackEventReporter reports the service call made for the check
     * @param rendererSchemeType the renderer scheme of the playback, if known
     * @throws MediaException if the rights could not be confirmed
     */
    void validate(@Nonnull ContentSession contentSession,
                  @Nonnull String encodeId,
                  @Nonnull PlaybackEventReporter playbackEventReporter,
                  @Nullable RendererSchemeType rendererSchemeType) throws MediaException;
}
