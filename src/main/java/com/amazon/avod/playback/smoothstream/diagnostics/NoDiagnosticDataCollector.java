/*
 * Stands in as a collector that records nothing: setup, shutdown and listener registration do
 * nothing, and each getter returns a fixed value. Callers have to cope with a mix of results. The
 * diagnostic, error and buffering sets come back as new empty sorted sets. The aggregated,
 * manifest-refresh and CDN-switch sets, the queued event, the quality counter, both scheme strings
 * and the context are null. Counts, bitrates, frame rate and playhead are zero.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.collect.Sets;

import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Implementation to allow no-op functional for diagnostic data collector. This is an easy fall back
 * solution for server's that are either not setup to generate diagnostic information or are disabled.
 */
class NoDiagnosticDataCollector implements DiagnosticDataCollector {

    /**
     * Nothing is subscribed to the dispatcher, so no data points are ever gathered.
     */
    @Override
    public void initialize(final EventDispatcher playbackEventDispatcher, final ContentSessionContext session) {
        // no-op
    }

    @Override
    public void shutdown() {
        // No-op
    }

    @Override
    public TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints() {
        // A fresh empty set is built on every call, so anything a caller adds to it is not kept
        // here.
        return Sets.newTreeSet();
    }

    @Nullable
    @Override
    public TreeSet<AggregatedDataPoint> getAggregatedDataPoints() {
        // Unlike the three sets returned as empty, this one is null, so a caller must check before
        // iterating it.
        return null;
    }

    @Override
    public TreeSet<ErrorDataPoint> getErrorDataPoints() {
        return Sets.newTreeSet();
    }

    @Override
    public TreeSet<BufferingDataPoint> getBufferingDataPoints() {
        return Sets.newTreeSet();
    }

    @Nullable
    @Override
    public TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints() {
        return null;
    }

    @Override
    public TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints() {
        // Returns null like the Nullable set getters, though this method carries no such marker.
        return null;
    }

    @Nullable
    @Override
    public PlaybackEvent getQueuedPlaybackEvent() {
        return null;
    }

    @Override
    public int getAudioQualityCount() {
        return 0;
    }

    @Override
    public int getBufferingCount() {
        return 0;
    }

    @Override
    public int getVideoQualityCount() {
        return 0;
    }

    @Override
    public VideoFragmentQualityCounter getVideoFragmentQualityCounter() {
        // Null, so code that reads per-quality counts from the counter has to check for it first.
        return null;
    }

    @Override
    public int getTotalDecoderDroppedCount() {
        return 0;
    }

    @Override
    public int getTotalRendererDroppedCount() {
        return 0;
    }

    @Override
    public int getLastVideoBitrate() {
        return 0;
    }

    @Override
    public int getLastAudioBitrate() {
        return 0;
    }

    @Override
    public double getFramesPerSecond() {
        return 0;
    }

    @Override
    public long getPlayHeadInNanos() {
        return 0;
    }

    /**
     * The listener is not stored, so its diagnosticDataUpdated callback is never invoked.
     */
    @Override
    public void registerDiagnosticUpdateListener(final DiagnosticUpdateListener listener) {
        // no-op
    }

    @Override
    public void unregisterDiagnosticUpdateListener(final DiagnosticUpdateListener listener) {
        // no-op
    }

    @Nullable
    @Override
    public String getDrmScheme() {
        return null;
    }

    @Nullable
    @Override
    public String getRendererScheme() {
        return null;
    }

    @Override
    public ContentSessionContext getContext() {
        return null;
    }
}
