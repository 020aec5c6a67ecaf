/*
 * Holds the four bitrate-variation settings used for CVBR support as fixed numbers, each read once
 * at construction from the default and override maps given to the base class, and otherwise taken
 * from another CVBRSupportConfig.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Fixed {@link com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig} whose values are read from the config,
 * falling back to the values of a base config.
 */
@Immutable
/* package */ class FixedCVBRSupportConfig extends HeuristicsConfigBase implements CVBRSupportConfig {
    /**
     * All four values are captured in the constructor and never change, so later changes to the
     * maps or to the base config are not seen.
     */
    private final int mNumForesightFragments;
    private final double mBitrateVariationCost;
    private final double mMinBitrateVariationPenaltyFactor;
    private final double mMaxBitrateVariationPenaltyFactor;

    /**
     * baseCBRConfig supplies each fallback; its getters are called once each, during construction.
     */
    FixedCVBRSupportConfig(final Map<String, String> defaultConfig, @Nonnull final Map<String, String> heuristicsConfigOverrides,
            @Nonnull final CVBRSupportConfig baseCBRConfig) {
        super(defaultConfig, heuristicsConfigOverrides);

        // The config keys use a timeToDownloadPredictor prefix and do not match the getter names,
        // for example the bitrateVariationWindow key fills the foresight-fragment count.
        mNumForesightFragments = getIntegerConfigValue("timeToDownloadPredictor_bitrateVariationWindow",
                baseCBRConfig.getNumForesightFragments());
        mBitrateVariationCost = getDoubleConfigValue("timeToDownloadPredictor_bitrateVariationFactor",
                baseCBRConfig.getBitrateVariationCost());
        // The minimum and maximum penalty factors are read independently, and nothing here checks
        // that the minimum is not above the maximum.
        mMinBitrateVariationPenaltyFactor = getDoubleConfigValue("timeToDownloadPredictor_minBitrateVariationPenaltyFactor",
                baseCBRConfig.getMinBitrateVariationPenaltyFactor());
        mMaxBitrateVariationPenaltyFactor = getDoubleConfigValue("timeToDownloadPredictor_maxBitrateVariationPenaltyFactor",
                baseCBRConfig.getMaxBitrateVariationPenaltyFactor());
    }

    @Override
    public double getBitrateVariationCost() {
        return mBitrateVariationCost;
    }

    @Override
    public double getMaxBitrateVariationPenaltyFactor() {
        return mMaxBitrateVariationPenaltyFactor;
    }

    @Override
    public double getMinBitrateVariationPenaltyFactor() {
        return mMinBitrateVariationPenaltyFactor;
    }

    @Override
    public int getNumForesightFragments() {
        return mNumForesightFragments;
    }
}
