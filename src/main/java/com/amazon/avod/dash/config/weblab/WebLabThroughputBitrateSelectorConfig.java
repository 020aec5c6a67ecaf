/*
 * Supplies the two tuning values of a throughput-based bitrate selector from an experiment,
 * falling back to fixed defaults. A single shared instance wraps the experiment looked up by a
 * fixed name, and each getter passes its key and default to the inherited getInteger lookup.
 */
package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nullable;

/**
 * {@link ThroughputBitrateSelectorConfig} implementation that derives its values from a weblab.
 */
public class WebLabThroughputBitrateSelectorConfig extends WeblabEnabledMediaConfigBase implements ThroughputBitrateSelectorConfig {
    private static final String CONFIDENCE_LEVEL_COUNT_KEY = "throughputBitrateSelector_confidenceLevelCount";
    private static final String MIN_CONFIDENCE_SCORE_KEY = "throughputBitrateSelector_minConfidenceScore";

    /**
     * Defaults used when the experiment gives no value for the matching key: 8 confidence levels
     * and a minimum score of 9.
     */
    private static final Integer DEFAULT_CONFIDENCE_LEVEL_COUNT = 8;
    private static final Integer DEFAULT_MIN_CONFIDENCE_SCORE = 9;

    @SuppressWarnings("deprecation")
    private WebLabThroughputBitrateSelectorConfig() {
        // Looks the experiment up through the ExperimentManager singleton; the deprecation warning
        // for that lookup is suppressed above.
        this(ExperimentManager.getInstance().get("AIVPLAYERS_5445_58983"));
    }

    /**
     * Package-private so tests can pass their own experiment, or null.
     */
    @VisibleForTesting
    WebLabThroughputBitrateSelectorConfig(@Nullable final Experiment weblab) {
        super(weblab);
    }

    public static final WebLabThroughputBitrateSelectorConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public int getConfidenceLevelCount() {
        return getInteger(CONFIDENCE_LEVEL_COUNT_KEY, DEFAULT_CONFIDENCE_LEVEL_COUNT);
    }

    @Override
    public int getMinConfidenceScore() {
        return getInteger(MIN_CONFIDENCE_SCORE_KEY, DEFAULT_MIN_CONFIDENCE_SCORE);
    }

    /**
     * The holder class is initialized only when getInstance first reads it, so the experiment
     * lookup runs on first use rather than when the outer class loads.
     */
    private static class SingletonHolder {
        private static WebLabThroughputBitrateSelectorConfig INSTANCE = new WebLabThroughputBitrateSelectorConfig();
    }
}
