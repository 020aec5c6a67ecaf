package com.amazon.avod.playback.rights;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks, once playback has launched, that the customer has the rights to go on playing the content of a
 * session.
 */
public interface PlaybackRightsValidator {
    /**
     * @param contentSession the session being played
     * @param encodeId the encode being played (or, for reporting, the user watch session)
     * @param playbackEventReporter reports the outcome of the check
     * @param rendererSchemeType the renderer playing the content, if known
     * @throws MediaException when playback is not allowed to go on
     */
    void validate(@Nonnull ContentSession contentSession,
                  @Nonnull String encodeId,
                  @Nonnull PlaybackEventReporter playbackEventReporter,
                  @Nullable RendererSchemeType rendererSchemeType) throws MediaException;
}
