/*
 * Holds each downloaded fragment until a consumed video fragment with the same chunk index
 * arrives, and only then reports it, so reporting follows consumption rather than download.
 */
package com.amazon.avod.qos.listeners.fragmentreporter;

import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A event listener that gets notified whenever a new fragment is downloaded and consumed and
 * reports these events.
 */
public class SubmittedToRendererVideoFragmentReporter extends FragmentReporterBase {

    /**
     * Keyed by chunk index; a later download with the same index replaces the earlier entry.
     */
    private final Map<Integer, ContentEventFragmentDownloaded> downloadedFragments = Maps.newHashMap();

    public SubmittedToRendererVideoFragmentReporter(final SmoothStreamingReporter reporter) {
        super(reporter);
    }

    @Override
    public void onFragmentConsumed(@Nonnull final ContentEventFragmentConsumed consumedFragment) {
        Preconditions.checkNotNull(consumedFragment, "consumedFragment");

        // Consumed non-video fragments are ignored and leave the map unchanged.
        if (!consumedFragment.getURI().isVideo()) {
            return;
        }

        final int chunkIndex = consumedFragment.getURI().getChunkIndex();
        // Removing rather than reading means each stored fragment is reported at most once;
        // consuming index 7 twice reports once, then warns.
        final ContentEventFragmentDownloaded fragment = downloadedFragments.remove(chunkIndex);

        if (fragment != null) {
            reportFragment(fragment);
        } else {
            DLog.warnf("Consumed fragment index %s which is not in downloaded indices", chunkIndex);
        }
    }

    @Override
    public void onFragmentDownloaded(@Nonnull final ContentEventFragmentDownloaded fragment) {
        Preconditions.checkNotNull(fragment, "fragment");

        // The key comes from the fragment information holder and must match the consumed URI's
        // chunk index.
        downloadedFragments.put(fragment.getFragmentInformationHolder().getChunkIndex(), fragment);
    }
}
