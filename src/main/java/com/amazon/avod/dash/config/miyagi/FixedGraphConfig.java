/*
 * Snapshots eight heuristics graphs at construction. For each one it asks HeuristicsConfigBase for
 * a graph under a "graph_" key, passing baseConfig's X and Y arrays for that same graph as the
 * fallback. Each getter returns the X or Y array of one stored graph. baseConfig is read only in
 * the constructor and is not kept.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Snapshot of a GraphConfig. The constructor reads each graph from its config key, as a string of
 * points, falling back to the X and Y values of baseConfig where the key is missing or does not
 * parse. Nothing changes after construction.
 */
@Immutable
/* package */ class FixedGraphConfig extends HeuristicsConfigBase implements GraphConfig {
    /**
     * Each field holds a graph's X and Y arrays together and is set once in the constructor.
     */
    private final HeuristicsGraph mBandwidthConfidenceScaleFactorGraph;
    private final HeuristicsGraph mBitrateDownshiftThresholdGraph;
    private final HeuristicsGraph mBitrateUpshiftLimitGraph;
    private final HeuristicsGraph mFragmentDrainRatioGraph;
    private final HeuristicsGraph mLatencyConfidenceScaleFactorGraph;
    private final HeuristicsGraph mLiveFragmentDrainRatioGraph;
    private final HeuristicsGraph mRetryQualityPenaltyGraph;
    private final HeuristicsGraph mTimeOutGraph;

    /* package */ FixedGraphConfig(
            final Map<String, String> defaultConfig,
            @Nonnull final Map<String, String> heuristicsConfigOverrides,
            @Nonnull final GraphConfig baseConfig) {
        // Passes both maps up first; the lookups below are inherited from HeuristicsConfigBase.
        super(defaultConfig, heuristicsConfigOverrides);
        // Each lookup pairs a key with baseConfig's X and Y arrays for the same graph. If a key
        // and its fallbacks came from different graphs, a missing key would take another graph's
        // points.
        mBandwidthConfidenceScaleFactorGraph = getHeuristicsGraphConfigValue("graph_bandwidthConfidenceScaleFactorGraph",
                baseConfig.getBandwidthConfidenceScaleFactorGraphXValues(), baseConfig.getBandwidthConfidenceScaleFactorGraphYValues());
        mBitrateDownshiftThresholdGraph = getHeuristicsGraphConfigValue("graph_bitrateDownshiftThresholdGraph",
                baseConfig.getBitrateDownshiftThresholdGraphXValues(), baseConfig.getBitrateDownshiftThresholdGraphYValues());
        // Same key-plus-fallback pattern for the upshift limit graph.
        mBitrateUpshiftLimitGraph = getHeuristicsGraphConfigValue("graph_bitrateUpshiftLimitGraph",
                baseConfig.getBitrateUpshiftLimitGraphXValues(), baseConfig.getBitrateUpshiftLimitGraphYValues());
        mFragmentDrainRatioGraph = getHeuristicsGraphConfigValue("graph_fragmentDrainRatioGraph",
                baseConfig.getFragmentDrainRatioGraphXValues(), baseConfig.getFragmentDrainRatioGraphYValues());
        mLatencyConfidenceScaleFactorGraph = getHeuristicsGraphConfigValue("graph_latencyConfidenceScaleFactorGraph",
                baseConfig.getLatencyConfidenceScaleFactorGraphXValues(), baseConfig.getLatencyConfidenceScaleFactorGraphYValues());
        // The live drain ratio graph has its own key and fallback, apart from the on-demand one
        // above.
        mLiveFragmentDrainRatioGraph = getHeuristicsGraphConfigValue("graph_liveFragmentDrainRatioGraph",
                baseConfig.getLiveFragmentDrainRatioGraphXValues(), baseConfig.getLiveFragmentDrainRatioGraphYValues());
        mRetryQualityPenaltyGraph = getHeuristicsGraphConfigValue("graph_retryQualityPenaltyGraph",
                baseConfig.getRetryQualityPenaltyGraphXValues(), baseConfig.getRetryQualityPenaltyGraphYValues());
        // The timeout graph is the last of the eight lookups.
        mTimeOutGraph = getHeuristicsGraphConfigValue("graph_timeOutGraph",
                baseConfig.getTimeOutGraphXValues(), baseConfig.getTimeOutGraphYValues());
    }

    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphXValues() {
        // The X and Y getters of one graph read the same HeuristicsGraph, so the two arrays always
        // come from the same source.
        return mBandwidthConfidenceScaleFactorGraph.getXValues();
    }

    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphYValues() {
        // Comes from the same graph object as the X values above.
        return mBandwidthConfidenceScaleFactorGraph.getYValues();
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphXValues() {
        // Like every getter here, this only returns stored data and does no lookup.
        return mBitrateDownshiftThresholdGraph.getXValues();
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphYValues() {
        return mBitrateDownshiftThresholdGraph.getYValues();
    }

    @Override
    public double[] getBitrateUpshiftLimitGraphXValues() {
        return mBitrateUpshiftLimitGraph.getXValues();
    }

    @Override
    public double[] getBitrateUpshiftLimitGraphYValues() {
        return mBitrateUpshiftLimitGraph.getYValues();
    }

    @Override
    public double[] getFragmentDrainRatioGraphXValues() {
        // Comes from the on-demand drain ratio graph, not the live one.
        return mFragmentDrainRatioGraph.getXValues();
    }

    @Override
    public double[] getFragmentDrainRatioGraphYValues() {
        return mFragmentDrainRatioGraph.getYValues();
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphXValues() {
        return mLatencyConfidenceScaleFactorGraph.getXValues();
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphYValues() {
        return mLatencyConfidenceScaleFactorGraph.getYValues();
    }

    @Override
    public double[] getLiveFragmentDrainRatioGraphXValues() {
        // Comes from the live graph, which may hold points other than the on-demand graph.
        return mLiveFragmentDrainRatioGraph.getXValues();
    }

    @Override
    public double[] getLiveFragmentDrainRatioGraphYValues() {
        return mLiveFragmentDrainRatioGraph.getYValues();
    }

    @Override
    public double[] getRetryQualityPenaltyGraphXValues() {
        return mRetryQualityPenaltyGraph.getXValues();
    }

    @Override
    public double[] getRetryQualityPenaltyGraphYValues() {
        return mRetryQualityPenaltyGraph.getYValues();
    }

    @Override
    public double[] getTimeOutGraphXValues() {
        // Returns the X values of the timeout graph, fixed at construction.
        return mTimeOutGraph.getXValues();
    }

    @Override
    public double[] getTimeOutGraphYValues() {
        // Paired with getTimeOutGraphXValues from the same stored graph.
        return mTimeOutGraph.getYValues();
    }
}
