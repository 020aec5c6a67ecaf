package com.amazon.avod.content.dash.quality.heuristic;

/**
 * How a fragment download went, as reported to the heuristics engine. The status code is the
 * value the native engine receives.
 */
public enum DownloadStatus {
    /** The whole fragment was downloaded. */
    Success(0),
    /** Part of the fragment was downloaded; more is coming. */
    PartSuccess(1),
    /** The download failed. */
    Failed(2),
    /** The download took longer than its timeout. */
    Timeout(3),
    /** The download was cancelled. */
    Cancelled(4),
    /** The fragment was already stored, so nothing was downloaded. */
    Existing(5);

    private final int mStatusCode;

    DownloadStatus(final int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
