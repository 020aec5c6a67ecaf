/*
 * Resolves the selector's two confidence settings once, in the constructor, and keeps them in
 * final int fields that the getters return. Later changes to the maps or to baseConfig don't reach
 * this object.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Snapshot of a ThroughputBitrateSelectorConfig. The constructor reads each value from its config
 * key, falling back to the matching value of baseConfig. Nothing changes after construction.
 */
@Immutable
/* package */ class FixedThroughputBitrateSelectorConfig extends HeuristicsConfigBase implements ThroughputBitrateSelectorConfig {
    private final int mConfidenceLevelCount;
    private final int mMinConfidenceScore;

    /* package */ FixedThroughputBitrateSelectorConfig(
            final Map<String, String> defaultConfig,
            @Nonnull final Map<String, String> heuristicsConfigOverrides,
            @Nonnull final ThroughputBitrateSelectorConfig baseConfig) {
        super(defaultConfig, heuristicsConfigOverrides);
        // baseConfig's getter is called even when the key is set, so its value is read every time;
        // the lookup uses it only as the fallback.
        mConfidenceLevelCount = getIntegerConfigValue("throughputBitrateSelector_confidenceLevelCount",
                baseConfig.getConfidenceLevelCount());
        // The minimum confidence score is resolved the same way, from its own key, with
        // baseConfig's minimum as the fallback.
        mMinConfidenceScore = getIntegerConfigValue("throughputBitrateSelector_minConfidenceScore",
                baseConfig.getMinConfidenceScore());
    }

    @Override
    public int getConfidenceLevelCount() {
        return mConfidenceLevelCount;
    }

    @Override
    public int getMinConfidenceScore() {
        return mMinConfidenceScore;
    }
}
