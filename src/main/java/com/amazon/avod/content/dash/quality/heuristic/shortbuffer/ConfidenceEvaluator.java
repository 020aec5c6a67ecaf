package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Class to represent confidence in the downloads that the heuristics controller can use the downloaded bandwidth to understand the network performance.
 * The downloaded bandwidth is scaled with the confidence value for heuristic bitrate selection.
 * Confidence is increased after successful downloads, and reset to the minimum after download failure.
 */
class ConfidenceEvaluator {
    private final float mMinConfidence;
    private final float mMaxConfidence;
    private final float mConfidenceStep;

    /**
     * Starts at the configured start value, which is not clamped. A failure sets it to the
     * minimum, and a success never takes it above the maximum.
     */
    private float mConfidence;

    /**
     * Creates a confidence evaluator object with the default configuration
     */
    ConfidenceEvaluator() {
        this(ShortBufferHeuristicsConfig.getInstance());
    }

    @VisibleForTesting
    ConfidenceEvaluator(@Nonnull final ShortBufferHeuristicsConfig config) {
        mMinConfidence = config.getMinConfidence();
        mMaxConfidence = config.getMaxConfidence();
        mConfidenceStep = config.getConfidenceStep();
        mConfidence = config.getStartConfidence();
    }

    /**
     * Reset the confidence to the minimum on download failures
     */
    void downloadFailure() {
        mConfidence = mMinConfidence;
    }

    /**
     * Increase the confidence on download success, up to the maximum
     */
    void downloadSuccess() {
        // Example: with min 0.5, step 0.1 and max 1.0, three successes after a failure give 0.8.
        // Later successes stay at 1.0.
        mConfidence = Math.min(mMaxConfidence, mConfidence + mConfidenceStep);
    }

    /**
     * Returns the confidence value
     *
     * @return the current confidence value
     */
    float getConfidence() {
        return mConfidence;
    }
}
