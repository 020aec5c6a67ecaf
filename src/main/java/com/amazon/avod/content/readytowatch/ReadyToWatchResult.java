package com.amazon.avod.content.readytowatch;

/**
 * The answer of a {@link ReadyToWatch}: how long to wait until watching can start (0 if it can
 * start now), and how long downloading the rest of the content is estimated to take.
 */
public class ReadyToWatchResult {
    private final long mTimeToWaitInNanos;
    private final long mTimeToDownloadInNanos;

    public ReadyToWatchResult(final long timeToWaitInNanos, final long timeToDownloadInNanos) {
        mTimeToWaitInNanos = timeToWaitInNanos;
        mTimeToDownloadInNanos = timeToDownloadInNanos;
    }

    /**
     * @return true when there is no time left to wait.
     */
    public boolean isReadyToWatch() {
        return mTimeToWaitInNanos <= 0;
    }

    public long getTimeToWaitInNanos() {
        return mTimeToWaitInNanos;
    }

    public long getTimeToDownloadInNanos() {
        return mTimeToDownloadInNanos;
    }
}
