package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Fine-tunes the selected quality to avoid over-frequent quality change.
 * 
 * The configuration parameters are held in {@link SmoothStreamingHeuristicConfig}.
 */
public class StabilizingBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;

    public StabilizingBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig smoothStreamingHeuristicConfig) {
        mHeuristicConfig = smoothStreamingHeuristicConfig;
    }

    /**
     * Check if the quality decrease recommended by the heuristic should be prevented.
     * We don't downswitch if enough content is pre-fetched.
     *
     * @return True if we should ignore the selected quality (and stabilize at the current quality).
     * False, if the kind of quality decrease recommended by the heuristic is not restricted.
     */
    private boolean isRestrictedQualityDecrease(final long bufferedContentInNanos, final QualityLevel previousQuality, final QualityLevel newQualityLevel) {
        //Ignore quality changes if we're playing an amount of content greater than or equal to what the config says
        //for a given device.
        return bufferedContentInNanos >= mHeuristicConfig.getNoDownshiftBufferDuration().getTotalNanoSeconds() &&
                (newQualityLevel.getBitrate() < previousQuality.getBitrate()); //AND the new bitrate calculated by the heuristic is lower than the previous bitrate.
    }

    /**
     * Check if the quality increase recommended by the heuristic should be prevented.
     * We don't upswitch if there is not enough content pre-fetched to play further and heuristic recommends an upswitch.
     *
     * @return True if we should ignore the selected quality (and stabilize at the current quality).
     * False if the kind of quality increase recommended by the heuristic is not restricted.
     */
    private boolean isRestrictedQualityIncrease(final long bufferedContentInNanos, final QualityLevel previousQuality, final QualityLevel newQualityLevel) {
        //If we're playing an amount of content less than or equal to what the config says for a
        //given device, we're very close to rebuffering without a downswitch. Prevent the upswitch.
        return bufferedContentInNanos <= mHeuristicConfig.getNoUpshiftBufferDuration().getTotalNanoSeconds() &&
                (newQualityLevel.getBitrate() > previousQuality.getBitrate());  //AND new selected bitrate is higher than the previous bitrate.
    }

    /**
     * Holds no per-session state, so there is nothing to set up.
     */
    @Override
    public void initialize(final ContentSessionContext sessionContext) { }

    /**
     * Without a previous quality (first selection), the input passes through unchanged.
     */
    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel selectedQualityLevel) {
        // v--- Stabilize, avoid flapping
        if (null != state.getPreviousQuality()) {
            // Both buffer bounds are inclusive, and an equal bitrate is never restricted. Example
            // with no-downshift 20s and no-upshift 5s: at 25s a lower pick is refused, at 3s a
            // higher pick is refused, and at 10s any change passes.
            if (isRestrictedQualityDecrease(state.getBufferedContentInNanos(), state.getPreviousQuality(), selectedQualityLevel) ||
                    isRestrictedQualityIncrease(state.getBufferedContentInNanos(), state.getPreviousQuality(), selectedQualityLevel)) {
                DLog.devf("Ignoring quality change to %d recommended by heuristic since there is %s nanoseconds buffered. Staying at quality %d.",
                        selectedQualityLevel.getBitrate(), state.getBufferedContentInNanos(), state.getPreviousQuality().getBitrate());
                // Returns the previous level object itself, so later components see it as the
                // selection.
                return state.getPreviousQuality();
            }
        }
        // ^--- Stabilize, avoid flapping
        return selectedQualityLevel;
    }
}
