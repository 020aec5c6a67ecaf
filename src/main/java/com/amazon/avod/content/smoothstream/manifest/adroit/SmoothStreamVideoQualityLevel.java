/*
 * Extends the base level with a video level's maximum width, maximum height and an HD flag. It
 * keeps its own typed reference to the same raw object that is passed to the superclass. Equality
 * and hashing add that reference on top of the base fields.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

public class SmoothStreamVideoQualityLevel extends SmoothStreamQualityLevel implements VideoQualityLevel {

	/**
	 * This is the same object as the superclass's wrapped level, held with its video type so width
	 * and height need no cast.
	 */
	private final com.amazon.avod.playback.smoothstream.VideoQualityLevel mVideoQualityLevel;
	
	public SmoothStreamVideoQualityLevel(
			final com.amazon.avod.playback.smoothstream.VideoQualityLevel videoQualityLevel, 
			final int index,
			final long timescale) {
		super(videoQualityLevel, index, timescale);
		mVideoQualityLevel = videoQualityLevel;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		boolean result = false;
		if (obj != null && getClass() == obj.getClass()) {
			// super.equals has already matched class, index, timescale and the wrapped level,
			// which is this same object, so the check below repeats that comparison in a null-safe
			// way.
			if (super.equals(obj)) {
				SmoothStreamVideoQualityLevel that = (SmoothStreamVideoQualityLevel) obj;
				// @Nullable mVideoQualityLevel
				if (mVideoQualityLevel != null) {
					result = mVideoQualityLevel.equals(that.mVideoQualityLevel);
				} else {
					result = (that.mVideoQualityLevel == null);
				}
			}
		}
		
		return result;
	}

	@Override
	public int getMaxHeight() {
		return mVideoQualityLevel.getMaxHeight();
	}
	
	@Override
	public int getMaxWidth() {
		return mVideoQualityLevel.getMaxWidth();
	}
	
	@Override
	public int hashCode() {
		int result = super.hashCode();
		// @Nullable mVideoQualityLevel
		result = 31 * result + (mVideoQualityLevel == null ? 0 : mVideoQualityLevel.hashCode());
		
		return result;
	}
	
	@Override
	public boolean isHD() {
		// The HD decision is made by ManifestUtil from the raw video level.
		return ManifestUtil.isHDQuality(mVideoQualityLevel);
	}
}
