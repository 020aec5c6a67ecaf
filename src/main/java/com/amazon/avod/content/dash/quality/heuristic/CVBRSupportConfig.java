package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Settings for content of constrained variable bitrate: how far ahead fragment sizes are looked at
 * and what bitrate variation costs.
 */
public interface CVBRSupportConfig {
    double getBitrateVariationCost();

    double getMaxBitrateVariationPenaltyFactor();

    double getMinBitrateVariationPenaltyFactor();

    int getNumForesightFragments();
}
