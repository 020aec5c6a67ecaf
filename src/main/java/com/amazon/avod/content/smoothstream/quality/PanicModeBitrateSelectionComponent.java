package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnull;

/**
 * Selects the lowest quality available if the amount of buffered content is below a certain threshold.
 * This may be the case if there are problems downloading content.
 *
 * The configuration parameters for this component are retrieved from
 * {@link SmoothStreamingHeuristicConfig} at runtime.
 */
public class PanicModeBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final long mBufferDurationThresholdInNanoseconds;
    private ContentSessionContext mContext;

    public PanicModeBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
        mBufferDurationThresholdInNanoseconds = heuristicConfig.getPanicModeBufferThresholdInNanos();
    }

    @Override
    public void initialize(final ContentSessionContext sessionContext) {
        // Must run before selectQuality, which reads the consumption head from this context.
        mContext = sessionContext;
    }

    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel selectedQualityLevel) {
        QualityLevel newQuality = selectedQualityLevel;
        // Applies only in the NORMAL streaming state; a null or any other state passes the input
        // through. The threshold comparison is inclusive.
        if (state.getStreamingState() == StreamingState.NORMAL &&
            state.getBufferedContentInNanos() <= mBufferDurationThresholdInNanoseconds) {
            // Index 0 of the sorted levels is taken as the lowest. The sorted array must not be
            // empty.
            newQuality = state.getStream().getSortedQualityLevels(mContext.getState().getConsumptionHead(
                    state.getStream().getIndex()))[0];
        }
        return newQuality;
    }
}
