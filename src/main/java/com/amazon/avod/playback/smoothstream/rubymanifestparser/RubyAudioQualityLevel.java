/*
 * Holds one audio quality level from the native manifest parser as final Java fields. The static
 * factory reads the level's string and int metadata arrays once through the JNI interface and
 * passes them by position to the constructor. After that, every getter returns a stored field
 * without calling native code, so an instance does not depend on the native handle.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.AudioQualityLevel;
import com.amazon.avod.playback.smoothstream.QualityLevel;

/**
 * An {@code AudioQualityLevel} implemented using {@code RubyManifestParser}.
 */
class RubyAudioQualityLevel implements AudioQualityLevel {
    private final int mBitrate;
    private final String mFourCC;
    private final String mCodecData;
    private final int mNalUnitLengthField;
    private final int mAudioTag;
    private final int mBitsPerSample;
    private final int mNumChannels;
    private final int mSampleRate;
    /**
     * Built from the native int flag: any nonzero value means true.
     */
    private final boolean mIsAtmos;

    RubyAudioQualityLevel(final int bitrate, final String fourCC, final String codecData, final int nalUnitLengthField,
            final int audioTag, final int bitsPerSample, final int numChannels, final int sampleRate,
            final boolean isAtmos) {
        mBitrate = bitrate;
        mFourCC = fourCC;
        mCodecData = codecData;
        mNalUnitLengthField = nalUnitLengthField;
        mAudioTag = audioTag;
        mBitsPerSample = bitsPerSample;
        mNumChannels = numChannels;
        mSampleRate = sampleRate;
        mIsAtmos = isAtmos;
    }

    @Override
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public String getFourCC() {
        return mFourCC;
    }

    @Override
    public String getCodecData() {
        return mCodecData;
    }

    @Override
    public int getNalUnitlengthField() {
        return mNalUnitLengthField;
    }

    @Override
    public int getAudioTag() {
        return mAudioTag;
    }

    @Override
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public int getNumChannels() {
        return mNumChannels;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public boolean isAtmos() {
        return mIsAtmos;
    }

    /**
     * Construct a {@link QualityLevel} from a handle pointing to a native audio QualityLevel.
     */
    static QualityLevel newQualityLevelFromHandle(final long qualityLevelHandle, final RubyManifestParserJni jni) {
        // Layout by position, see RubyManifestParserJni#getQualityLevelIntMetaData.
        final String[] strings = jni.getQualityLevelStringMetaData(qualityLevelHandle);
        // Both arrays are read from the same handle, whose manifest must not yet be released
        // through RubyManifestParserJni#release.
        final int[] ints = jni.getQualityLevelIntMetaData(qualityLevelHandle);
        // Ints 0 and 1 are the bitrate and the NAL unit length field, and ints 2 to 5 are the
        // audio tag, bits per sample, channels and sample rate in that order; ints[6] of 1 gives
        // isAtmos true, while 0 gives false.
        return new RubyAudioQualityLevel(ints[0], strings[0], strings[1], ints[1], ints[2], ints[3], ints[4], ints[5],
                ints[6] != 0);
    }
}
