/*
 * Supplies the heuristics engine with eight graphs. Each graph comes from a pair of getters, one
 * returning the X values of its points and one the Y values. The two arrays of a graph are read
 * together, so the value at a position in the X array goes with the value at the same position in
 * the Y array.
 */
package com.amazon.avod.content.dash.quality.heuristic;

/**
 * The graphs the heuristics engine maps its inputs through, each as the X and Y values of its points.
 */
public interface GraphConfig {
    double[] getBandwidthConfidenceScaleFactorGraphXValues();

    double[] getBandwidthConfidenceScaleFactorGraphYValues();

    double[] getBitrateDownshiftThresholdGraphXValues();

    double[] getBitrateDownshiftThresholdGraphYValues();

    double[] getBitrateUpshiftLimitGraphXValues();

    double[] getBitrateUpshiftLimitGraphYValues();

    double[] getFragmentDrainRatioGraphXValues();

    double[] getFragmentDrainRatioGraphYValues();

    double[] getLatencyConfidenceScaleFactorGraphXValues();

    double[] getLatencyConfidenceScaleFactorGraphYValues();

    double[] getLiveFragmentDrainRatioGraphXValues();

    double[] getLiveFragmentDrainRatioGraphYValues();

    double[] getRetryQualityPenaltyGraphXValues();

    double[] getRetryQualityPenaltyGraphYValues();

    double[] getTimeOutGraphXValues();

    double[] getTimeOutGraphYValues();
}
