package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Adjusts quality levels of the given bitrate selector in accordance with the gap it has
 * from the previous quality level. This depends on the try count maintained in the state.
 * 
 * The retry quality is a percentage of the previous track, trading quality with
 * the higher likelihood of a successful download. The configuration parameter is stored in
 * {@link SmoothStreamingHeuristicConfig}.
 */
public class RetryBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingHeuristicConfig mConfig;
    
    public RetryBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig smoothStreamingHeuristicConfig) {
        mConfig = smoothStreamingHeuristicConfig;
    }
    
    /**
     * Holds no per-session state, so there is nothing to set up.
     */
    @Override
    public void initialize(final ContentSessionContext sessionContext) { }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel selectedQualityLevel) {
        // On the first attempt (try count 0), the input passes through unchanged. On a retry, a
        // previous quality is required, or NullPointerException is thrown.
        QualityLevel newQuality = selectedQualityLevel;
        // v---- if we fail N times, we will subsequently get a lower quality
        if (0 < state.getTryCount()) {
            //If we're retrying, get a smaller quality level.
            Preconditions.checkNotNull(state.getPreviousQuality(), "The previous quality should not be null on the second try.");
            
            //Retry with quality that's a percentage _lower_ than the previous caller succeeded with.
            //if the selected quality is already below that, retry with the selected quality.
            final int scaledBitrate = (int)(state.getPreviousQuality().getBitrate() * mConfig.getStreamingFragmentRetryDownswitchFactor());
            // Example: previous 3,000,000 with factor 0.8 gives 2,400,000. A selection of
            // 2,000,000 is kept. A selection of 2,500,000 is replaced by a lookup at or below
            // 2,400,000.
            if (scaledBitrate > selectedQualityLevel.getBitrate()) {
                newQuality = selectedQualityLevel;
            } else {
                // The lookup uses the current chunk's levels.
                newQuality = state.getStream().getQualityLevelLessThanEqual(state.getChunkIndex(), scaledBitrate);
            }
            DLog.logf("Suggesting new bitrate %d => %d due to failed download attempt.",
                    selectedQualityLevel.getBitrate(),
                    newQuality.getBitrate());
        } // ^---- if we fail N times, we will subsequently get a lower quality

        return newQuality;
    }
}
