package com.amazon.avod.qos.listeners.fragmentreporter;

import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;

import javax.annotation.Nonnull;

/**
 * Reports the video fragments of a session, deciding when a fragment counts: when downloaded, or
 * when the renderer consumes it.
 */
public interface FragmentReporter {
    void onFragmentConsumed(@Nonnull ContentEventFragmentConsumed consumedFragment);

    void onFragmentDownloaded(@Nonnull ContentEventFragmentDownloaded downloadedFragment);
}
