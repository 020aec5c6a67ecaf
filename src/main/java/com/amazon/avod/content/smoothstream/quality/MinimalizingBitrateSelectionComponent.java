package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps the selected quality as low as the bandwidth demands: a quality whose bitrate is above
 * what the measured bandwidth, scaled by the lookup factor, can carry is lowered to the highest
 * one it can carry (or to the lowest of the fragment). Lower qualities pass unchanged.
 */
public class MinimalizingBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingHeuristicConfig mConfig;

    public MinimalizingBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public void initialize(final ContentSessionContext sessionContext) {
        // Nothing is kept per session; each selection reads the state it is given.
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
            @Nonnull final QualityLevel selectedQualityLevel) {
        final int affordableBitrate = (int) (state.getBandwidth() * mConfig.getLookupFactor());
        if (state.getBandwidth() <= 0 || selectedQualityLevel.getBitrate() <= affordableBitrate) {
            return selectedQualityLevel;
        }
        final StreamIndex stream = state.getStream();
        final int chunkIndex = Math.max(state.getChunkIndex(), 0);
        final QualityLevel affordable = stream.getQualityLevelLessThanEqual(chunkIndex, affordableBitrate);
        return affordable != null ? affordable : stream.getSortedQualityLevels(chunkIndex)[0];
    }
}
