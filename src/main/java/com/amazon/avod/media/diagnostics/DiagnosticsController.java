package com.amazon.avod.media.diagnostics;

import com.amazon.avod.media.playback.VideoRenderingSettings;

/**
 * Shows diagnostic overlays over a playback: an info string, a bandwidth graph, a CDN graph and
 * a toast.
 */
public interface DiagnosticsController {
    /**
     * How the bandwidth axis of the graph is scaled.
     */
    enum BandwidthScale {
        LINEAR,
        LOGARITHMIC,
        EQUISPACED
    }

    /**
     * @return whether this controller shows anything at all
     */
    boolean isEnabled();

    boolean diagnosticCdnGraphVisible();

    boolean diagnosticInfoStringVisible();

    /**
     * Removes the overlays and releases what they hold.
     */
    void dispose();

    /**
     * @return the scale of the graph while it is shown, else null
     */
    BandwidthScale getBandwidthScale();

    void hideDiagnosticCdnGraph();

    void hideDiagnosticGraph();

    void hideDiagnosticInfoString();

    void hideDiagnosticToast();

    boolean isCompactViewEnabled();

    /**
     * Gives the controller the views it draws in.
     */
    void setRenderingSettings(VideoRenderingSettings renderingSettings);

    void showDiagnosticCdnGraph();

    void showDiagnosticGraph(BandwidthScale bandwidthScale, boolean isCompactViewEnabled);

    void showDiagnosticInfoString();

    void showDiagnosticToast();
}
