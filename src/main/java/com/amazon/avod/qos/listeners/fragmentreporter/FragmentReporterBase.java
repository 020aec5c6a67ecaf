/*
 * Turns a downloaded fragment into one reportFragment call on a SmoothStreamingReporter,
 * converting its units on the way. Subclasses decide when to call reportFragment, for example on
 * download or on consumption.
 */
package com.amazon.avod.qos.listeners.fragmentreporter;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicQosMetrics;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Base of the fragment reporters: turns a downloaded fragment into the figures of a
 * {@link SmoothStreamingReporter} (kbps, bytes, milliseconds, and the heuristics state as note).
 */
public abstract class FragmentReporterBase implements FragmentReporter {
    /**
     * Decimal kilo, so bits per second divide by 1000 to give kbps: 2,500,000 bit/s becomes 2500.
     */
    private static final int BITS_PER_KILOBIT = 1000;

    private final SmoothStreamingReporter mReporter;

    protected FragmentReporterBase(@Nonnull final SmoothStreamingReporter reporter) {
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
    }

    /**
     * Reports the fragment now.
     */
    protected void reportFragment(@Nonnull final ContentEventFragmentDownloaded fragment) {
        Preconditions.checkNotNull(fragment, "fragment");
        final FragmentInformationHolder holder = fragment.getFragmentInformationHolder();

        String note = null;
        // The note stays null when the event carries no heuristics, and the fragment is then
        // reported without one.
        if (fragment.getHeuristics() != null) {
            final HeuristicQosMetrics heuristicMetrics = new HeuristicQosMetrics();
            heuristicMetrics.initialize(fragment.getHeuristics());
            note = heuristicMetrics.toJsonString();
        }

        // The bandwidth quotient is truncated to int, so 1,999,999 bit/s reports as 1999 kbps. The
        // download time goes from nanoseconds to whole milliseconds, and the time stamp is taken
        // now, when reporting, not at the download's end.
        mReporter.reportFragment(holder.getChunkIndex(),
                (int) (fragment.getAveragedBandwidthBitsPerSecond() / BITS_PER_KILOBIT),
                holder.getBitrate() / BITS_PER_KILOBIT,
                fragment.getFragmentSizeBytes(),
                TimeUnit.NANOSECONDS.toMillis(fragment.getDownloadTimeInNanos()),
                TimeSpan.now(),
                note);
    }
}
