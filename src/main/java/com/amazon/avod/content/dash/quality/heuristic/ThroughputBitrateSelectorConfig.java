package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Settings of the bitrate selection by throughput: how many confidence levels there are and the
 * lowest confidence score to act on.
 */
public interface ThroughputBitrateSelectorConfig {
    int getConfidenceLevelCount();

    int getMinConfidenceScore();
}
