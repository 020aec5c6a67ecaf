package com.amazon.avod.playback.smoothstream.diagnostics;

import javax.annotation.Nonnull;

/**
 * Told on the UI thread each time a {@link DiagnosticDataCollector} has new data.
 */
interface DiagnosticUpdateListener {
    void diagnosticDataUpdated(@Nonnull DiagnosticDataCollector dataCollector);
}
