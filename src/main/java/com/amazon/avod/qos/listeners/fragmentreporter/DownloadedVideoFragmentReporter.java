package com.amazon.avod.qos.listeners.fragmentreporter;

import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A fragment reporter to report fragment on download of event.
 */
public class DownloadedVideoFragmentReporter extends FragmentReporterBase {
    public DownloadedVideoFragmentReporter (final SmoothStreamingReporter reporter) {
        super(reporter);
    }

    /**
     * Intentionally empty: this reporter reports every fragment at download time, so also
     * reporting on consumption would count each fragment twice.
     */
    @Override
    public void onFragmentConsumed(@Nonnull ContentEventFragmentConsumed consumedFragment) {
    }

    /**
     * Report a video fragment as soon as it is downloaded.
     * @param downloadedFragment fragment downloaded
     */
    @Override
    public void onFragmentDownloaded(@Nonnull ContentEventFragmentDownloaded downloadedFragment) {
        // Rejects null before it reaches the base reporter, even though the parameter is annotated
        // non-null.
        Preconditions.checkNotNull(downloadedFragment);
        super.reportFragment(downloadedFragment);
    }
}
