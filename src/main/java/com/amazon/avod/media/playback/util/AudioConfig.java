/*
 * Holds an immutable description of an audio codec. It keeps a four-character code that
 * CodecConfig validates, plus a sample rate, a channel count and a bit rate. The constructor
 * checks that each of these three lies strictly between zero and a fixed upper bound, and toString
 * formats all four values for logging.
 */
package com.amazon.avod.media.playback.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * Audio configuration.
 */
@Immutable
public class AudioConfig extends CodecConfig {
    /**
     * These limits are exclusive upper bounds for the constructor checks; for example, a channel
     * count of 256 is rejected while 255 passes.
     */
    private static final int MAX_SAMPLE_RATE = 10000000;
    private static final int MAX_CHANNEL_NUM = 256;
    private static final int MAX_BIT_RATE = 100000000;
    private final int mSampleRate;
    private final int mChannels;
    private final int mBitRate;

    public AudioConfig(final String fourCC, final int sampleRate, final int channels, final int bitRate) {
        super(fourCC);
        // Each failed check throws IllegalArgumentException, so zero, negative or too-large values
        // never produce an instance; the superclass constructor has already validated fourCC
        // before these run.
        Preconditions.checkArgument(sampleRate > 0 && sampleRate < MAX_SAMPLE_RATE);
        Preconditions.checkArgument(channels > 0 && channels < MAX_CHANNEL_NUM);
        Preconditions.checkArgument(bitRate > 0 && bitRate < MAX_BIT_RATE);
        mSampleRate = sampleRate;
        mChannels = channels;
        mBitRate = bitRate;
    }

    public int getBitRate() {
        return mBitRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("FourCC", getFourCC())
                .add("SampleRate", getSampleRate())
                .add("Channels", getChannels())
                .add("BitRate", getBitRate())
                .toString();
    }
}
