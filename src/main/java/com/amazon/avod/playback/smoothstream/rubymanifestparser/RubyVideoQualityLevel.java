/*
 * Holds one video quality level from the native manifest parser as final Java fields. The static
 * factory reads the level's string and int metadata arrays once through the JNI interface and maps
 * them by position onto the constructor; the getters then return stored fields without native
 * calls.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.QualityLevel;
import com.amazon.avod.playback.smoothstream.VideoQualityLevel;

/**
 * A {@code VideoQualityLevel} implemented using {@code RubyManifestParser}.
 */
class RubyVideoQualityLevel implements VideoQualityLevel {
    private final int mBitrate;
    private final String mFourCC;
    private final String mCodecData;
    private final int mNalUnitLengthField;
    private final int mMaxWidth;
    private final int mMaxHeight;

    RubyVideoQualityLevel(final int bitrate, final String fourCC, final String codecData, final int nalUnitLengthField,
            final int maxWidth, final int maxHeight) {
        mBitrate = bitrate;
        mFourCC = fourCC;
        mCodecData = codecData;
        mNalUnitLengthField = nalUnitLengthField;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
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
    public int getMaxWidth() {
        return mMaxWidth;
    }

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    /**
     * Construct a {@link QualityLevel} from a handle pointing to a native video QualityLevel.
     */
    static QualityLevel newQualityLevelFromHandle(final long qualityLevelHandle, final RubyManifestParserJni jni) {
        // Layout by position, see RubyManifestParserJni#getQualityLevelIntMetaData.
        final String[] strings = jni.getQualityLevelStringMetaData(qualityLevelHandle);
        // Read from the same handle as the strings; that handle's manifest must not yet be
        // released.
        final int[] ints = jni.getQualityLevelIntMetaData(qualityLevelHandle);
        // Only four ints are used here: the bitrate, the NAL unit length field, then the maximum
        // width and height; strings[0] is the FourCC and strings[1] is the codec data.
        return new RubyVideoQualityLevel(ints[0], strings[0], strings[1], ints[1], ints[2], ints[3]);
    }
}
