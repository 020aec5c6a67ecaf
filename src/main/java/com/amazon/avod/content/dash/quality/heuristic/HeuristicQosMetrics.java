/*
 * Holds a snapshot of five quality-of-service figures taken from a Heuristics engine and renders
 * them as JSON or as text. initialize copies the bandwidth average and standard deviation, the
 * latency average and standard deviation, and the average bandwidth prediction error. toJsonString
 * serialises the fields directly with Jackson. Until initialize runs with a non-null engine, every
 * field stays 0.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.annotation.Nullable;

/**
 * Container for Quality of Service data exposed by heuristics
 */
public class HeuristicQosMetrics {
    private long mBandwidthAvgBps;
    private long mBandwidthStdDevBps;
    private long mLatencyAvgMillis;
    private long mLatencyStdDevMillis;
    private long mPredictionErrorAvgBps;

    public long getBandwidthAvgBps() {
        return mBandwidthAvgBps;
    }

    public long getBandwidthStdDevBps() {
        return mBandwidthStdDevBps;
    }

    public long getLatencyAvgMillis() {
        return mLatencyAvgMillis;
    }

    public long getLatencyStdDevMillis() {
        return mLatencyStdDevMillis;
    }

    public long getPredictionErrorAvgBps() {
        return mPredictionErrorAvgBps;
    }

    /**
     * A null engine leaves the fields as they were, either zeros or the previous snapshot.
     */
    public void initialize(final @Nullable Heuristics heuristics) {
        if (heuristics != null) {
            // The fields end in Bps, but the values read from the engine are bytes per second.
            mBandwidthAvgBps            = heuristics.getBandwidthAverageBytesPerSecond();
            mBandwidthStdDevBps         = heuristics.getBandwidthStandardDeviationBytesPerSecond();
            mLatencyAvgMillis           = heuristics.getLatencyAverageMillis();
            mLatencyStdDevMillis        = heuristics.getLatencyStandardDeviationMillis();
            mPredictionErrorAvgBps      = heuristics.getBandwidthPredictionErrorAvgBytesPerSecond();
        }
    }

    @Nullable
    public String toJsonString() {
        final ObjectMapper mapper = new ObjectMapper();
        // Makes the private fields visible to Jackson so they are written out even though none of
        // them is public.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        String jsonData;
        try {
            jsonData = mapper.writeValueAsString(this);
        } catch (final JsonProcessingException e) {
            DLog.warnf(e.getMessage());
            // A serialisation failure is logged and turned into a null result instead of an
            // exception, so callers must handle null.
            jsonData = null;
        }

        return jsonData;
    }

    @Override
    public String toString() {
        return "HeuristicQosMetrics{"
                + "bandwidthAvgBps=" + mBandwidthAvgBps
                + ", bandwidthStdDevBps=" + mBandwidthStdDevBps
                + ", ltencyAvgMillis=" + mLatencyAvgMillis
                + ", latencyStdDevMillis=" + mLatencyStdDevMillis
                + ", predictionErrorAvgBps=" + mPredictionErrorAvgBps
                + '}';
    }
}
