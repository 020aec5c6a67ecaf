package com.amazon.avod.content;

/**
 * What of a session's content is at hand locally: sizes downloaded and still needed, and the times
 * covered.
 */
public interface LocalContentState {
    boolean hasUpdatesForContentView();

    long getTotalNeededSizeInBytes();

    long getRemainingNeededSizeInBytes();

    boolean isFullyDownloadedFromNanos(long startNanos);

    boolean hasDownloadErrors();

    long getDownloadedTimeAfterPositionInNanos(long requestedPositionNanos);

    long getFirstAvailableTimeInNanos();

    long getLastAvailableTimeInNanos();
}
