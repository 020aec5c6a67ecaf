/*
 * Chooses the diagnostics collector for a playback session. When the diagnostics config reports
 * the view as available, it builds a new DefaultDiagnosticDataCollector bound to the stored
 * transport; otherwise it builds a NoDiagnosticDataCollector.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.event.PlaybackEventTransport;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * hook to provide different DiagnosticDataCollector
 */
public class DiagnosticDataCollectorProvider {
    private final DiagnosticsConfig mConfig;
    private final PlaybackEventTransport mPlaybackEventTransport;

    public DiagnosticDataCollectorProvider(@Nonnull final PlaybackEventTransport playbackEventTransport) {
        // Uses the shared DiagnosticsConfig instance.
        this(DiagnosticsConfig.getInstance(), playbackEventTransport);
    }

    @VisibleForTesting
    DiagnosticDataCollectorProvider(@Nonnull final DiagnosticsConfig config,
                                    @Nonnull final PlaybackEventTransport playbackEventTransport) {
        mConfig = config;
        mPlaybackEventTransport = playbackEventTransport;
    }

    /**
     * create new DiagnosticDataCollector
     * @return new DiagnosticDataCollector
     */
    public DiagnosticDataCollector newCollector() {
        // The config is checked on every call, and each call builds a new collector. A default
        // collector registers itself on the transport as soon as it is built.
        return mConfig.isDiagnosticsViewAvailable() ?
                new DefaultDiagnosticDataCollector(mPlaybackEventTransport) : new NoDiagnosticDataCollector();
    }
}
