package com.amazon.avod.media.diagnostics.internal;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.VideoRenderingSettings;

/**
 * The controller used when diagnostics are turned off: it reports itself disabled and shows
 * nothing.
 */
public class DisabledDiagnosticsController implements DiagnosticsController {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean diagnosticCdnGraphVisible() {
        return false;
    }

    @Override
    public boolean diagnosticInfoStringVisible() {
        return false;
    }

    @Override
    public void dispose() {
        // Nothing was shown, so there is nothing to remove.
    }

    @Override
    public BandwidthScale getBandwidthScale() {
        // The graph is never shown.
        return null;
    }

    @Override
    public void hideDiagnosticCdnGraph() {
    }

    @Override
    public void hideDiagnosticGraph() {
    }

    @Override
    public void hideDiagnosticInfoString() {
    }

    @Override
    public void hideDiagnosticToast() {
    }

    @Override
    public boolean isCompactViewEnabled() {
        return false;
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings renderingSettings) {
        // No views are drawn in.
    }

    @Override
    public void showDiagnosticCdnGraph() {
    }

    @Override
    public void showDiagnosticGraph(final BandwidthScale bandwidthScale, final boolean isCompactViewEnabled) {
    }

    @Override
    public void showDiagnosticInfoString() {
    }

    @Override
    public void showDiagnosticToast() {
    }
}
