/*
 * Supplies the live-playback curves of GraphConfig: eight graphs, each returned as a pair of X and
 * Y double arrays. Each getter asks the inherited getStringList for the list stored under its key,
 * passing in the matching default list. It then turns the resulting strings into a double array
 * with the inherited convertToDoubleArray. The class declares no instance fields, and its only
 * input beyond its constants is the experiment handed to the superclass when the singleton is
 * built.
 */
package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

/**
 * WebLab configuration for {@link GraphConfig}.
 */
public class WebLabGraphConfigLive extends WeblabEnabledMediaConfigBase implements GraphConfig {

    /**
     * Every key ends in _live, so each names a setting apart from an unsuffixed key with the same
     * stem. Keys come in X/Y pairs, one pair per graph, and each getter below reads exactly one
     * key.
     */
    private static final String BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES_KEY = "graph_bandwidthConfidenceScaleFactorGraphXValues_live";
    private static final String BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES_KEY = "graph_bandwidthConfidenceScaleFactorGraphYValues_live";
    private static final String BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_X_VALUES_KEY = "graph_bitrateDownshiftThresholdGraphXValues_live";
    private static final String BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_Y_VALUES_KEY = "graph_bitrateDownshiftThresholdGraphYValues_live";
    private static final String BITRATE_UPSHIFT_LIMIT_GRAPH_X_VALUES_KEY = "graph_bitrateUpshiftLimitGraphXValues_live";
    private static final String BITRATE_UPSHIFT_LIMIT_GRAPH_Y_VALUES_KEY = "graph_bitrateUpshiftLimitGraphYValues_live";
    private static final String FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES_KEY = "graph_fragmentDrainRatioGraphXValues_live";
    private static final String FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES_KEY = "graph_fragmentDrainRatioGraphYValues_live";
    private static final String LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES_KEY = "graph_latencyConfidenceScaleFactorGraphXValues_live";
    private static final String LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES_KEY = "graph_latencyConfidenceScaleFactorGraphYValues_live";
    private static final String LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES_KEY = "graph_liveFragmentDrainRatioGraphXValues_live";
    private static final String LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES_KEY = "graph_liveFragmentDrainRatioGraphYValues_live";
    private static final String RETRY_QUALITY_PENALTY_GRAPH_X_VALUES_KEY = "graph_retryQualityPenaltyGraphXValues_live";
    private static final String RETRY_QUALITY_PENALTY_GRAPH_Y_VALUES_KEY = "graph_retryQualityPenaltyGraphYValues_live";
    private static final String TIME_OUT_GRAPH_X_VALUES_KEY = "graph_timeOutGraphXValues_live";
    private static final String TIME_OUT_GRAPH_Y_VALUES_KEY = "graph_timeOutGraphYValues_live";

    /**
     * Defaults are kept as strings so they take the same getStringList and convertToDoubleArray
     * path as configured values. Each Y list has as many entries as its X list (5 and 5 here), and
     * X rises. No getter compares the two lengths, so keeping an override pair matched is left to
     * whoever sets it.
     */
    private static final List<String> DEFAULT_TIME_OUT_GRAPH_X_VALUES = Lists.newArrayList(
            "10.0", "30.0", "40.0", "60.0", "90.0"
    );
    private static final List<String> DEFAULT_TIME_OUT_GRAPH_Y_VALUES = Lists.newArrayList(
            "1.5", "2.5", "2.8", "3.0", "3.8"
    );
    /**
     * Eight points: X runs from 4.0 to 60.0 while Y rises from 0.15 to 1.2.
     */
    private static final List<String> DEFAULT_FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES = Lists.newArrayList(
            "4.0", "8.0", "16.0", "24.0", "30.0", "40.0", "50.0", "60.0"
    );
    private static final List<String> DEFAULT_FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES = Lists.newArrayList(
            "0.15", "0.2", "0.3", "0.55", "0.7", "0.9", "1.0", "1.2"
    );
    /**
     * The X values come in near-duplicate pairs 0.1 apart, and Y jumps across each pair. Y goes
     * from 0.0 to 0.7 between 10.0 and 10.1, stays at 0.7 to 30.0 and reaches 2.0 at 30.1. It
     * stays at 2.0 to 45.0 and reaches 4.0 at 45.1, then holds 4.0 to 60.0 and reaches 1000.0 at
     * 60.1.
     */
    private static final List<String> DEFAULT_BITRATE_UPSHIFT_LIMIT_GRAPH_X_VALUES = Lists.newArrayList(
            "10.0", "10.1", "30.0", "30.1", "45.0", "45.1", "60.0", "60.1"
    );
    private static final List<String> DEFAULT_BITRATE_UPSHIFT_LIMIT_GRAPH_Y_VALUES = Lists.newArrayList(
            "0.0", "0.7", "0.7", "2.0", "2.0", "4.0", "4.0", "1000.0"
    );
    /**
     * Y is zero or negative throughout, falling from 0.0 at X 6.0 to -1.0 at X 182.0.
     */
    private static final List<String> DEFAULT_BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_X_VALUES = Lists.newArrayList(
            "6.0", "18.0", "32.0", "46.0", "62.0", "92.0", "122.0", "182.0"
    );
    private static final List<String> DEFAULT_BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_Y_VALUES = Lists.newArrayList(
            "0.0", "-0.1", "-0.2", "-0.3", "-0.32", "-0.33", "-0.4", "-1.0"
    );
    /**
     * Six points, with Y falling from 0.78 at X 10.0 to 0.1 at X 122.0.
     */
    private static final List<String> DEFAULT_RETRY_QUALITY_PENALTY_GRAPH_X_VALUES = Lists.newArrayList(
            "10.0", "18.0", "32.0", "62.0", "92.0", "122.0"
    );
    private static final List<String> DEFAULT_RETRY_QUALITY_PENALTY_GRAPH_Y_VALUES = Lists.newArrayList(
            "0.78", "0.74", "0.59", "0.39", "0.14", "0.1"
    );
    /**
     * The bandwidth and latency confidence defaults hold the same three points: (0.0, 0.01),
     * (30.0, 0.05) and (60.0, 0.25). They keep separate lists and keys so either can be set
     * without the other.
     */
    private static final List<String> DEFAULT_BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES = Lists.newArrayList(
            "0.0", "30.0", "60.0"
    );
    private static final List<String> DEFAULT_BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES = Lists.newArrayList(
            "0.01", "0.05", "0.25"
    );
    private static final List<String> DEFAULT_LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES = Lists.newArrayList(
            "0.0", "30.0", "60.0"
    );
    private static final List<String> DEFAULT_LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES = Lists.newArrayList(
            "0.01", "0.05", "0.25"
    );
    /**
     * Two points only: (10.0, 0.5) and (20.0, 1.0).
     */
    private static final List<String> DEFAULT_LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES = Lists.newArrayList(
            "10.0", "20.0"
    );
    private static final List<String> DEFAULT_LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES = Lists.newArrayList(
            "0.5", "1.0"
    );

    /**
     * Called only from SingletonHolder, so the experiment is fetched from the shared
     * ExperimentManager by its fixed name once, when the first getInstance call builds the
     * instance.
     */
    private WebLabGraphConfigLive() {
        this(ExperimentManager.getInstance().get("AIVPLAYERS_5445_58983"));
    }

    /**
     * NOTE: The {@link VisibleForTesting} annotation applies to this constructor. Please do not
     * call this constructor from anywhere except unit tests.
     */
    @VisibleForTesting
    WebLabGraphConfigLive(@Nullable final Experiment bitrateTuningExperiment) {
        // The experiment may be null, as the annotation allows; how lookups behave then rests with
        // the superclass.
        super(bitrateTuningExperiment);
    }

    /**
     * Holder idiom: the JVM initializes SingletonHolder on the first call, so the one instance and
     * its experiment lookup are created lazily and once, with no explicit locking.
     */
    public static final WebLabGraphConfigLive getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Every getter has this shape: read the string list for its key with its default beside it,
     * then convert it to double[]. Nothing is cached here, so a change that getStringList picks up
     * shows on the next call.
     */
    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphXValues() {
        return convertToDoubleArray(getStringList(BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES_KEY, DEFAULT_BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES));
    }

    @Override
    public double[] getBandwidthConfidenceScaleFactorGraphYValues() {
        return convertToDoubleArray(getStringList(BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES_KEY, DEFAULT_BANDWIDTH_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES));
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphXValues() {
        return convertToDoubleArray(getStringList(BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_X_VALUES_KEY, DEFAULT_BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_X_VALUES));
    }

    @Override
    public double[] getBitrateDownshiftThresholdGraphYValues() {
        return convertToDoubleArray(getStringList(BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_Y_VALUES_KEY, DEFAULT_BITRATE_DOWNSHIFT_THRESHOLD_GRAPH_Y_VALUES));
    }

    @Override
    public double[] getBitrateUpshiftLimitGraphXValues() {
        // With the defaults this returns {10.0, 10.1, 30.0, 30.1, 45.0, 45.1, 60.0, 60.1}, eight
        // entries like the Y getter below.
        return convertToDoubleArray(getStringList(BITRATE_UPSHIFT_LIMIT_GRAPH_X_VALUES_KEY, DEFAULT_BITRATE_UPSHIFT_LIMIT_GRAPH_X_VALUES));
    }

    @Override
    public double[] getBitrateUpshiftLimitGraphYValues() {
        return convertToDoubleArray(getStringList(BITRATE_UPSHIFT_LIMIT_GRAPH_Y_VALUES_KEY, DEFAULT_BITRATE_UPSHIFT_LIMIT_GRAPH_Y_VALUES));
    }

    @Override
    public double[] getFragmentDrainRatioGraphXValues() {
        return convertToDoubleArray(getStringList(FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES_KEY, DEFAULT_FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES));
    }

    @Override
    public double[] getFragmentDrainRatioGraphYValues() {
        return convertToDoubleArray(getStringList(FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES_KEY, DEFAULT_FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES));
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphXValues() {
        return convertToDoubleArray(getStringList(LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES_KEY, DEFAULT_LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_X_VALUES));
    }

    @Override
    public double[] getLatencyConfidenceScaleFactorGraphYValues() {
        return convertToDoubleArray(getStringList(LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES_KEY, DEFAULT_LATENCY_CONFIDENCE_SCALE_FACTOR_GRAPH_Y_VALUES));
    }

    @Override
    public double[] getLiveFragmentDrainRatioGraphXValues() {
        // This live drain ratio graph is separate from the fragment drain ratio graph above, with
        // its own keys and a two-point default.
        return convertToDoubleArray(getStringList(LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES_KEY, DEFAULT_LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_X_VALUES));
    }

    @Override
    public double[] getLiveFragmentDrainRatioGraphYValues() {
        return convertToDoubleArray(getStringList(LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES_KEY, DEFAULT_LIVE_FRAGMENT_DRAIN_RATIO_GRAPH_Y_VALUES));
    }

    @Override
    public double[] getRetryQualityPenaltyGraphXValues() {
        return convertToDoubleArray(getStringList(RETRY_QUALITY_PENALTY_GRAPH_X_VALUES_KEY, DEFAULT_RETRY_QUALITY_PENALTY_GRAPH_X_VALUES));
    }

    @Override
    public double[] getRetryQualityPenaltyGraphYValues() {
        return convertToDoubleArray(getStringList(RETRY_QUALITY_PENALTY_GRAPH_Y_VALUES_KEY, DEFAULT_RETRY_QUALITY_PENALTY_GRAPH_Y_VALUES));
    }

    @Override
    public double[] getTimeOutGraphXValues() {
        // With the defaults this returns {10.0, 30.0, 40.0, 60.0, 90.0}, the same length as the
        // {1.5, 2.5, 2.8, 3.0, 3.8} from getTimeOutGraphYValues.
        return convertToDoubleArray(getStringList(TIME_OUT_GRAPH_X_VALUES_KEY, DEFAULT_TIME_OUT_GRAPH_X_VALUES));
    }

    @Override
    public double[] getTimeOutGraphYValues() {
        return convertToDoubleArray(getStringList(TIME_OUT_GRAPH_Y_VALUES_KEY, DEFAULT_TIME_OUT_GRAPH_Y_VALUES));
    }

    /**
     * Not loaded until getInstance touches it, which delays the private constructor and its
     * experiment lookup until then.
     */
    private static class SingletonHolder {
        private static final WebLabGraphConfigLive INSTANCE = new WebLabGraphConfigLive();
    }
}
