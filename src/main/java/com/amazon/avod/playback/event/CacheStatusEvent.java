/*
 * Pairs a title's video specification with its cache record and takes the event time from the
 * specification's start time rather than the clock. Both values are fixed once built.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Playback Event telling what the cache holds for the title about to play.
 */
public class CacheStatusEvent extends PlaybackEvent {
    private final VideoSpecification mVideoSpec;
    private final CacheRecord mRecord;

    public CacheStatusEvent(@Nonnull final VideoSpecification videoSpec,
                            @Nullable final CacheRecord record) {
        super(videoSpec.getStartTime());
        mVideoSpec = Preconditions.checkNotNull(videoSpec, "videoSpec");
        // Null is accepted and stored as is; getRecord hands it back unchanged.
        mRecord = record;
    }

    @Nonnull
    public VideoSpecification getVideoSpec() {
        return mVideoSpec;
    }

    @Nullable
    public CacheRecord getRecord() {
        return mRecord;
    }
}
