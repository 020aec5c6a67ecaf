/*
 * Wraps one raw quality level together with its position in the stream's level list and the
 * stream's timescale, so that levels compare and hash by value for sorting, lookups and
 * collections. Bitrate, codec data, FourCC and NAL length field come straight from the wrapped
 * level. The string form is fixed once at construction.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import java.util.Locale;

import javax.annotation.concurrent.Immutable;

/**
 * A quality level with "hashcode" and "equals" methods defined
 */
@Immutable
public class SmoothStreamQualityLevel implements QualityLevel {
	private final com.amazon.avod.playback.smoothstream.QualityLevel mLevel;
	private final int mIndex;
	private final long mTimescale;
	private final String mStringRepresentation;
	
	public SmoothStreamQualityLevel(final com.amazon.avod.playback.smoothstream.QualityLevel level, 
			final int index,
			final long timescale) {
		mLevel = level;
        mIndex = index;
        mTimescale = timescale;
        
		// cache the "toString" method
        mStringRepresentation = String.format(Locale.US, "%s@%d", mLevel.getFourCC(), mLevel.getBitrate());
	}

	@Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requiring an exact class match means a subclass such as the video level never equals a
        // plain level, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final SmoothStreamQualityLevel that = (SmoothStreamQualityLevel) obj;

        if (getIndex() != that.getIndex()) {
            return false;
        }
        if (mTimescale != that.mTimescale) {
        	return false;
        }
        return mLevel.equals(that.mLevel);
    }

	@Override
	public int getBitrate() {
		return mLevel.getBitrate();
	}

	@Override
	public String getCodecData() {
		return mLevel.getCodecData();
	}

	@Override
	public String getFourCC() {
		return mLevel.getFourCC();
	}

	@Override
	public float getFrameRate() {
		// TODO: currently not implemented by adroit implementation
		return 0;
	}

	public int getIndex() {
		return mIndex;
	}

	@Override
	public int getNalUnitlengthField() {
		return mLevel.getNalUnitlengthField();
	}

	@Override
	public long getTimeScale() {
		return mTimescale;
	}

	@Override
    public int hashCode() {
        int result = mLevel.hashCode();
        result = (31 * result) + getIndex();
        // Folds the 64-bit timescale into 32 bits the same way Long.hashCode does, so hashing
        // covers the same three fields that equals compares.
        result = (31 * result) + (int) (mTimescale ^ (mTimescale >>> 32));
        return result;
    }

	@Override
    public String toString() {
        return mStringRepresentation;
    }
}
