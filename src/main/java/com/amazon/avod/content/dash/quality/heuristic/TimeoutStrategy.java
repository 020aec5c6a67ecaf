package com.amazon.avod.content.dash.quality.heuristic;

/**
 * How the timeout of a fragment download is worked out. The heuristics engine receives the
 * ordinal, so the order of the constants must not change.
 */
public enum TimeoutStrategy {
    /** From the duration of the fragment being downloaded. */
    FRAGMENT_DURATION,
    /** From the duration of the content already buffered ahead. */
    BUFFERED_DURATION
}
