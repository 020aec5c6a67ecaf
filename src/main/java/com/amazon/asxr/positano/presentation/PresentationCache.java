package com.amazon.asxr.positano.presentation;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;

import javax.annotation.Nonnull;

/**
 * Public interface that offers access to pre-initialized {@link CachedVideoPresentation} objects.
 *
 * Pre-initialized Presentations will be tracked and reused for future requests when their VideoSpec
 * and download state match.
 */
public interface PresentationCache {

    /**
     * Retrieves either a cached {@link CachedVideoPresentation} object, or creates a new one if none has been pre-initialized.
     *
     * @param videoSpec Must be non-null. Describes the video to play.
     * @param videoOptions Must be non-null. WatchSessionId used to refer to this playback will come from the options object.
     * @param user Must be non-null. Used to look up the user's local downloads.
     * @return A non-null CachedVideoPresentation object ready for playback.
     * @throws PrepareFailedException if the Presentation could not be prepared for playback.
     */
    @Nonnull
    CachedVideoPresentation getPresentation(@Nonnull final VideoSpecification videoSpec, @Nonnull final VideoOptions videoOptions, @Nonnull final User user) throws PrepareFailedException;

    /**
     * Asynchronously starts pre-initializing a {@link CachedVideoPresentation} object.
     * There is no guarantee about when this pre-init will complete, and it may fail to pre-init successfully.
     *
     * @param videoSpec Must be non-null. Describes the video to play.
     * @param videoOptions Must be non-null. WatchSessionId used to refer to this playback will come from the options object.
     * @param user Must be non-null. Used to look up the user's local downloads.
     */
    void preparePresentationAsync(@Nonnull final VideoSpecification videoSpec, @Nonnull final VideoOptions videoOptions, @Nonnull final User user);

    /**
     * Cleans up the current {@link CachedVideoPresentation} object if one is currently cached.
     *
     * @param cleanupPresentation passed on when terminating the cached presentation.
     * @param embeddedPresentation true to clean up the embedded presentation slot, false for the primary one.
     */
    void destroyPresentation(final boolean cleanupPresentation, final boolean embeddedPresentation);

    /**
     * Moves the embedded presentation slot into the primary presentation slot, replacing its contents.
     * Leaves the embedded presentation slot wiped after this operation.
     */
    void promoteEmbeddedPresentationToPrimary();
}
