package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.collect.Range;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

/**
 * Clamps input {@link VideoQualityLevel}s based on configurable bitrate and resolution ranges,
 * to make sure selected qualities are within a configurable scope.
 */
public class QualityLevelClamper {
    /**
     * upperEndpoint and lowerEndpoint are read from these ranges in clampQualityLevel. Guava
     * throws IllegalStateException for an unbounded end.
     */
    private final Range<Integer> mBitrateRange;
    private final Range<Integer> mHorizontalResolutionRange;
    private final Range<Integer> mVerticalResolutionRange;
    /**
     * The highest quality that the device is capable of playing. Any values higher than this
     * should be normalized to this quality.
     */
    private final VideoQualityLevel mUpperVideoQuality;
    /**
     * The minimum quality that the device should attempt to play. Any values lower than this
     * should be normalized to this quality.
     */
    private final VideoQualityLevel mLowerVideoQuality;

    public QualityLevelClamper(final Manifest manifest,
                               final Range<Integer> bitrateRange,
                               final Range<Integer> horizontalResolutionRange,
                               final Range<Integer> verticalResolutionRange) {
        mBitrateRange = bitrateRange;
        mHorizontalResolutionRange = horizontalResolutionRange;
        mVerticalResolutionRange = verticalResolutionRange;

        // Levels are sorted for chunk 0. Every video level must be a VideoQualityLevel, or the
        // casts below throw ClassCastException.
        final QualityLevel[] qualityLevels = manifest.getVideoStream().getSortedQualityLevels(0);
        VideoQualityLevel tempUpperVideoQuality = null;
        VideoQualityLevel tempLowerVideoQuality = null;

        // Finds the highest quality within this device's range
        for (int index=qualityLevels.length-1; index >= 0; index--) {
            // Scans from the highest level down. If no level fits all three ranges, the loop ends
            // on index 0. Both fields stay null if the stream has no levels.
            tempUpperVideoQuality = (VideoQualityLevel)qualityLevels[index];
            if (mBitrateRange.contains(tempUpperVideoQuality.getBitrate()) &&
                mVerticalResolutionRange.contains(tempUpperVideoQuality.getMaxHeight()) &&
                    mHorizontalResolutionRange.contains(tempUpperVideoQuality.getMaxWidth())) {
                break;
            }
        }
        mUpperVideoQuality = tempUpperVideoQuality;

        // Finds the lowest quality within this device's range
        for (int index=0; index < qualityLevels.length; index++) {
            // Scans from the lowest level up. If no level fits all three ranges, the loop ends on
            // the last index.
            tempLowerVideoQuality = (VideoQualityLevel)qualityLevels[index];
            if (mBitrateRange.contains(tempLowerVideoQuality.getBitrate()) &&
                    mVerticalResolutionRange.contains(tempLowerVideoQuality.getMaxHeight()) &&
                    mHorizontalResolutionRange.contains(tempLowerVideoQuality.getMaxWidth())) {
                break;
            }
        }
        mLowerVideoQuality = tempLowerVideoQuality;
    }

    /**
     * Ensures that input quality level does not exceed device capability as well as staying within
     * configured quality levels.
     *
     * @param proposedQuality to check for.
     * @return the proposeQuality if it is within the configured ranges, or the closest playable quality.
     */
    @Nonnull
    @CheckReturnValue
    public VideoQualityLevel clampQualityLevel(final VideoQualityLevel proposedQuality) {
        VideoQualityLevel validatedQuality;

        // Upper bounds are checked first. An attribute above its maximum maps to the highest
        // playable level, even if another attribute is below its minimum.
        if (proposedQuality.getMaxHeight() <= mVerticalResolutionRange.upperEndpoint() &&
            proposedQuality.getMaxWidth() <= mHorizontalResolutionRange.upperEndpoint() &&
            proposedQuality.getBitrate() <= mBitrateRange.upperEndpoint()) {
            // If all three attributes of the proposed quality level are within
            // range, it is valid.
            if ((proposedQuality.getMaxHeight() >= mVerticalResolutionRange.lowerEndpoint()) &&
                (proposedQuality.getMaxWidth() >= mHorizontalResolutionRange.lowerEndpoint()) &&
                (proposedQuality.getBitrate() >= mBitrateRange.lowerEndpoint())) {
                // The input is returned unchanged only when all three attributes lie within both
                // ends.
                validatedQuality = proposedQuality;
            } else {
                // This quality level is not good enough, so use the lowest playable quality instead.
                validatedQuality = getLowestPlayableQuality();
            }
        } else {
            // This quality level is too high for this device, so downgrade it to the highest playable quality.
            validatedQuality = getHighestPlayableQuality();
        }

        return validatedQuality;
    }

    /**
     * Obtains the highest quality supported by this class.
     *
     * @return The highest playable quality level.
     */
    public VideoQualityLevel getHighestPlayableQuality() {
        return mUpperVideoQuality;
    }

    /**
     * Obtains the lowest quality supported by this class.
     *
     * @return The lowest playable quality level.
     */
    public VideoQualityLevel getLowestPlayableQuality() {
        return mLowerVideoQuality;
    }

    /**
     * Checks if a quality level is in the acceptable range.
     *
     * @param qualityLevel The quality level to check.
     * @return True if the quality is in the acceptable range; otherwise, false.
     */
    public boolean isValidQualityLevel(final VideoQualityLevel qualityLevel) {
        return mVerticalResolutionRange.contains(qualityLevel.getMaxHeight()) &&
                mHorizontalResolutionRange.contains(qualityLevel.getMaxWidth()) &&
                mBitrateRange.contains(qualityLevel.getBitrate()) &&
                mVerticalResolutionRange.contains(qualityLevel.getMaxHeight()) &&
                mHorizontalResolutionRange.contains(qualityLevel.getMaxWidth()) &&
                mBitrateRange.contains(qualityLevel.getBitrate());
    }
}
