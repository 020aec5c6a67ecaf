/*
 * Result of one parse: exactly one of the parsed resources or the service error is present, since
 * each constructor fills one Optional and leaves the other absent, so callers test presence before
 * use.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackresource.PRSException;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Holds either the parsed {@link PlaybackResources} or the error returned instead.
 */
public class PlaybackResourcesWrapper {
    private final Optional<PlaybackResources> mPlaybackResources;
    private final Optional<PRSException> mError;

    /**
     * Used when the response reported an error; no resources are built.
     */
    PlaybackResourcesWrapper(@Nonnull final PRSException error) {
        mPlaybackResources = Optional.absent();
        mError = Optional.of(error);
    }

    PlaybackResourcesWrapper(@Nonnull final PlaybackResources playbackResources) {
        mPlaybackResources = Optional.of(playbackResources);
        mError = Optional.absent();
    }

    @Nonnull
    public Optional<PRSException> getError() {
        return mError;
    }

    @Nonnull
    public Optional<PlaybackResources> getPlaybackResources() {
        return mPlaybackResources;
    }

}
