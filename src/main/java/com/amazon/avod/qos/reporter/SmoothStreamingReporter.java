package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nullable;

/**
 * Reports the per-fragment streaming data of a session: each fragment, the buffer, and the end of
 * the session.
 */
public interface SmoothStreamingReporter {
    void reportBufferFullnessInNanos(long bufferFullnessInNanos);

    /**
     * @param fragmentNumberInStream the index of the fragment in its stream
     * @param avgBVBitrate the measured bandwidth the fragment arrived with
     * @param requestedBitRate the bitrate of the fragment
     * @param fragmentSizeBytes its size
     * @param arrivedInMillis how long it took to arrive
     * @param appUptimeSnapshot when it arrived
     * @param note heuristics notes, or null
     */
    void reportFragment(int fragmentNumberInStream, int avgBVBitrate, int requestedBitRate, long fragmentSizeBytes,
            long arrivedInMillis, TimeSpan appUptimeSnapshot, @Nullable String note);

    void reportSessionEnd(TimeSpan appUptimeSnapshot);

    void setMaxBufferFullnessMillis(long maxFullnessMillis);
}
