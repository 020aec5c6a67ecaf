/*
 * Describes a collector that initialize binds to a playback event dispatcher and a content session
 * context, and that shutdown releases. While bound, it exposes counters, last bitrates, dropped
 * frame totals and sorted sets of data points. Update listeners are added and removed through the
 * register and unregister pair.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.playback.event.PlaybackEvent;

import java.util.TreeSet;

/**
 * Collects diagnostic data about a playback (bitrates, buffering, manifest refreshes) for the diagnostics overlay.
 */
public interface DiagnosticDataCollector {
    /**
     * Each kind of data point comes back as a TreeSet, which iterates in the points' natural
     * order.
     */
    TreeSet<AggregatedDataPoint> getAggregatedDataPoints();

    int getAudioQualityCount();

    int getBufferingCount();

    TreeSet<BufferingDataPoint> getBufferingDataPoints();

    TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints();

    ContentSessionContext getContext();

    TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints();

    String getDrmScheme();

    TreeSet<ErrorDataPoint> getErrorDataPoints();

    double getFramesPerSecond();

    int getLastAudioBitrate();

    int getLastVideoBitrate();

    TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints();

    long getPlayHeadInNanos();

    PlaybackEvent getQueuedPlaybackEvent();

    String getRendererScheme();

    int getTotalDecoderDroppedCount();

    int getTotalRendererDroppedCount();

    VideoFragmentQualityCounter getVideoFragmentQualityCounter();

    int getVideoQualityCount();

    void initialize(EventDispatcher playbackEventDispatcher, ContentSessionContext session);

    void registerDiagnosticUpdateListener(DiagnosticUpdateListener listener);

    void shutdown();

    void unregisterDiagnosticUpdateListener(DiagnosticUpdateListener listener);
}
