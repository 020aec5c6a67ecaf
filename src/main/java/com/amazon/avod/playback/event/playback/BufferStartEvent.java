/*
 * A playback event marking the start of buffering, with whether the position lies in a cached
 * region and an optional analysis string.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nullable;

/**
 * Playback Event indicating buffer start.
 */
public class BufferStartEvent extends PlaybackEvent {
    private final boolean mIsInCachedRegion;
    private final String mBufferingAnalysis;

    public BufferStartEvent(final TimeSpan eventTimeStamp, final boolean isInCachedRegion,
            @Nullable final String bufferingAnalysis) {
        // No consumption id is passed, so getConsumptionId on these events returns null.
        super(eventTimeStamp);
        mIsInCachedRegion = isInCachedRegion;
        mBufferingAnalysis = bufferingAnalysis;
    }

    @Nullable
    public String getBufferingAnalysis() {
        return mBufferingAnalysis;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
