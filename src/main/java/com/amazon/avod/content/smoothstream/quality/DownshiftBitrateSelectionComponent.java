package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

/**
 * When the selected quality is below the previous one, this component downshifts further to the
 * highest quality at or below the selected bitrate divided by the configured downshift factor.
 */
public class DownshiftBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final float mDownshiftMultiplier;

    public DownshiftBitrateSelectionComponent(final SmoothStreamingHeuristicConfig heuristicConfig) {
        mDownshiftMultiplier = heuristicConfig.getDownshiftBitrateFactor();
    }

    @Override
    public void initialize(final ContentSessionContext context) { }

    /**
     * This acts only when the chosen level is below the previous one; on the first selection,
     * where there is no previous quality, the level passes through. For example, with a factor of
     * 1.5 and 3000000 bps chosen, the result is the highest level at or below 2000000 bps for this
     * chunk. A factor of 1 leaves the bitrate target unchanged.
     */
    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel currentQualityLevel) {
        final QualityLevel result;
        if (state.getPreviousQuality() != null
                && state.getPreviousQuality().getBitrate() > currentQualityLevel.getBitrate()) {
                final int maxDownshiftBitrate = (int) Math.floor(currentQualityLevel.getBitrate() / mDownshiftMultiplier);
                result = state.getStream().getQualityLevelLessThanEqual(state.getChunkIndex(), maxDownshiftBitrate);
        } else {
            result = currentQualityLevel;
        }
        return result;
    }
}
