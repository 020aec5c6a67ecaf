/*
 * Immutable result of both processors, pairing a cache item with the video specification and video
 * options built for it from one request, plus whether the user may watch it. Instances are created
 * only within this package, and the three object fields are guaranteed non-null after
 * construction.
 */
package com.amazon.asxr.positano.whispercache.internal;

import com.amazon.asxr.positano.whispercache.WhisperCacheItem;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Container class for the {@link VideoSpecification} and {@link VideoOptions} used to prepare a
 * {@link WhisperCacheItem}.
 */
public class PrepareData
{
    private final WhisperCacheItem mWhisperCacheItem;

    private final VideoSpecification mVideoSpecification;

    private final VideoOptions mVideoOptions;

    private final boolean mIsEntitledToWatch;

    /**
     * Package-private so only the processors here create instances; a null item, spec or options
     * throws NullPointerException, while the entitlement flag is stored as given.
     */
    PrepareData(@Nonnull final WhisperCacheItem whisperCacheItem, @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final VideoOptions videoOptions, final boolean isEntitledToWatch)
    {
        mWhisperCacheItem = Preconditions.checkNotNull(whisperCacheItem, "whisperCacheItem");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");
        mIsEntitledToWatch = isEntitledToWatch;
    }

    /**
     * Always false for results from TrailerPrepareDataProcessor; for content it holds the playback
     * resources' entitlement at processing time.
     */
    public boolean getIsEntitledToWatch()
    {
        return mIsEntitledToWatch;
    }

    @Nonnull
    public VideoOptions getVideoOptions()
    {
        return mVideoOptions;
    }

    @Nonnull
    public VideoSpecification getVideoSpecification()
    {
        return mVideoSpecification;
    }

    @Nonnull
    public WhisperCacheItem getWhisperCacheItem()
    {
        return mWhisperCacheItem;
    }
}
