package com.amazon.avod.weblabs;

/**
 * Playback features rolled out through weblabs per device type; see
 * {@link ActiveWeblabs#getWeblabNameForPlaybackFeature(String, PlaybackFeatureWeblab)}.
 */
public enum PlaybackFeatureWeblab {
    /** The Miyagi heuristics. */
    MIYAGI,
    /** The playback session built as a graph of tasks. */
    DAG_BASED_PLAYBACK
}
