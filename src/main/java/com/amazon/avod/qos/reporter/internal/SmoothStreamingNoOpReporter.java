package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;

import javax.annotation.Nullable;

/**
 * The fragment reporter of downloads whose per-fragment reporting is turned off: reports nothing.
 */
public class SmoothStreamingNoOpReporter implements SmoothStreamingReporter {
    @Override
    public void reportBufferFullnessInNanos(final long bufferFullnessInNanos) {
        // Per-fragment reporting is off.
    }

    @Override
    public void reportFragment(final int fragmentNumberInStream, final int avgBVBitrate, final int requestedBitRate,
            final long fragmentSizeBytes, final long arrivedInMillis, final TimeSpan appUptimeSnapshot,
            @Nullable final String note) {
        // Per-fragment reporting is off.
    }

    @Override
    public void reportSessionEnd(final TimeSpan appUptimeSnapshot) {
        // Per-fragment reporting is off.
    }

    @Override
    public void setMaxBufferFullnessMillis(final long maxFullnessMillis) {
        // Per-fragment reporting is off.
    }
}
