package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback Event indicating that the bitrate of a rendered stream changed.
 */
public class BitrateChangeEvent extends PlaybackEvent {
    private final int mBitrate;
    private final int mPreviousBitrate;
    private final SampleType mSampleType;

    public BitrateChangeEvent(@Nonnull final TimeSpan eventTimeStamp,
                              final int bitrate,
                              final int previousBitrate,
                              @Nonnull final SampleType sampleType) {
        super(eventTimeStamp);
        mBitrate = bitrate;
        mPreviousBitrate = previousBitrate;
        mSampleType = Preconditions.checkNotNull(sampleType, "sampleType");
    }

    public int getBitrate() {
        return mBitrate;
    }

    public int getPreviousBitrate() {
        return mPreviousBitrate;
    }

    @Nonnull
    public SampleType getSampleType() {
        return mSampleType;
    }
}
