package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

/**
 * This component makes a final call on which quality to return.
 * Its purpose is to prevent picking a quality above the lowest HD quality as long as the amount of time
 * buffered is less than the threshold.
 */
public class ControlledHDBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final long mBufferedTimeRequiredToGoAboveLowestHDInNanoseconds;
    /**
     * Null until initialize finds an HD level, and it stays null if there is none, which turns
     * capping off. It is reset on each initialize call, so it holds the lowest HD level of the
     * current manifest only.
     */
    private VideoQualityLevel mLowestQualityLevelHD;

    public ControlledHDBitrateSelectionComponent(final SmoothStreamingHeuristicConfig heuristicConfig) {
        mBufferedTimeRequiredToGoAboveLowestHDInNanoseconds = heuristicConfig.getBufferedTimeRequiredToGoAboveLowestHDInNanos();
    }
    public VideoQualityLevel getLowestHDQualityLevel() {
        return mLowestQualityLevelHD;
    }

    @Override
    public void initialize(final ContentSessionContext context) {
        final StreamIndex videoStream = context.getManifest().getVideoStream();
        final QualityLevel[] availableQualityLevels = videoStream.getSortedQualityLevels(
                context.getState().getConsumptionHead(videoStream.getIndex()));

        // Every level is cast to VideoQualityLevel, so a non-video level throws
        // ClassCastException. No sort order is assumed; when bitrates are equal, the first level
        // seen is kept.
        mLowestQualityLevelHD = null;
        for (QualityLevel qualityLevel : availableQualityLevels) {
            final VideoQualityLevel videoQualityLevel = (VideoQualityLevel) qualityLevel;
            if (videoQualityLevel.isHD() &&
                    (mLowestQualityLevelHD == null || mLowestQualityLevelHD.getBitrate() > videoQualityLevel.getBitrate())) {
                mLowestQualityLevelHD = videoQualityLevel;
            }
        }
    }

    /**
     * This only ever lowers quality. For example, with a 10 s threshold, 4 s buffered, a 6 Mbps
     * current level and a 3 Mbps lowest HD level, it returns the 3 Mbps level. Once the buffer
     * reaches the threshold, the current level passes through unchanged.
     */
    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel currentQualityLevel) {

        // if we are between 0s and N s we should not go above LowestHD
        if (getLowestHDQualityLevel() != null &&
                state.getBufferedContentInNanos() < mBufferedTimeRequiredToGoAboveLowestHDInNanoseconds &&
                currentQualityLevel.getBitrate() > getLowestHDQualityLevel().getBitrate()) {

            return getLowestHDQualityLevel();
        } else {
            return currentQualityLevel;
        }
    }
}
