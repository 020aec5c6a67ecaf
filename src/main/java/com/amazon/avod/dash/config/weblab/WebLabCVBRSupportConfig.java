/*
 * Supplies CVBR support tuning values (foresight fragment count, bitrate variation cost, and min
 * and max penalty factors) by asking the base class for each keyed value with a hard-coded
 * default. One instance, bound to the experiment that ExperimentManager returns, is shared through
 * getInstance. The package-visible constructor lets a caller supply any experiment, including
 * null.
 */
package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nullable;

public class WebLabCVBRSupportConfig extends WeblabEnabledMediaConfigBase implements CVBRSupportConfig {
    private static final String NUM_FORSIGHT_FRAGMENTS_KEY = "cvbrSupport_numForesightFragments";
    private static final String BITRATE_VARIATION_COST_KEY = "cvbrSupport_bitrateVariationCost";
    private static final String MIN_BITRATE_VARIATION_PENALTY_FACTOR_KEY = "cvbrSupport_minBitrateVariationPenaltyFactor";
    private static final String MAX_BITRATE_VARIATION_PENALTY_FACTOR_KEY = "cvbrSupport_maxBitrateVariationPenaltyFactor";

    /**
     * Defaults apply when the key yields no value. The getters widen float to double, so -0.2f
     * comes back as about -0.20000000298, not exactly -0.2.
     */
    private static final Integer DEFAULT_NUM_FORSIGHT_FRAGMENTS = 6;
    private static final Float DEFAULT_BITRATE_VARIATION_COST = 1.0f;
    private static final Float DEFAULT_MIN_BITRATE_VARIATION_PENALTY_FACTOR = -0.2f;
    private final Float DEFAULT_MAX_BITRATE_VARIATION_PENALTY_FACTOR = 0.0f;

    /**
     * Private so callers go through getInstance; it binds to the experiment the manager returns
     * for this fixed name.
     */
    private WebLabCVBRSupportConfig() {
        this(ExperimentManager.getInstance().get("AIVPLAYERS_5445_58983"));
    }

    @VisibleForTesting
    WebLabCVBRSupportConfig(final @Nullable Experiment webLab) {
        super(webLab);
    }

    public static WebLabCVBRSupportConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public double getBitrateVariationCost() {
        return getFloat(BITRATE_VARIATION_COST_KEY, DEFAULT_BITRATE_VARIATION_COST);
    }

    @Override
    public double getMaxBitrateVariationPenaltyFactor() {
        return getFloat(MAX_BITRATE_VARIATION_PENALTY_FACTOR_KEY, DEFAULT_MAX_BITRATE_VARIATION_PENALTY_FACTOR);
    }

    @Override
    public double getMinBitrateVariationPenaltyFactor() {
        return getFloat(MIN_BITRATE_VARIATION_PENALTY_FACTOR_KEY, DEFAULT_MIN_BITRATE_VARIATION_PENALTY_FACTOR);
    }

    @Override
    public int getNumForesightFragments() {
        return getInteger(NUM_FORSIGHT_FRAGMENTS_KEY, DEFAULT_NUM_FORSIGHT_FRAGMENTS);
    }

    /*
     * Singleton initialization pattern
     */
    private static final class SingletonHolder {
        /**
         * The holder class defers construction, and with it the ExperimentManager lookup, until
         * getInstance first runs; JVM class initialization makes this thread-safe.
         */
        private static final WebLabCVBRSupportConfig INSTANCE = new WebLabCVBRSupportConfig();
    }
}
