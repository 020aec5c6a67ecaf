package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Whether the heuristics review a fragment download while it is in progress, to cancel one that
 * will not finish in time. The heuristics engine receives the ordinal, so the order of the
 * constants must not change.
 */
public enum ReviewDownloadProgressStrategy {
    /** Downloads run to their end or timeout unreviewed. */
    NO_REVIEW_DOWNLOAD_PROGRESS,
    /** Downloads are reviewed early, while the buffer ahead is still full enough to act. */
    EARLY_REVIEW_DOWNLOAD_PROGRESS
}
