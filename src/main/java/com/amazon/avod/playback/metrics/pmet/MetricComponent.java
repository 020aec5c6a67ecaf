package com.amazon.avod.playback.metrics.pmet;

/**
 * Top level classification under which metrics are grouped.
 */
public enum MetricComponent {
    /** Metrics of the player and its playback sessions. */
    PLAYBACK
}
