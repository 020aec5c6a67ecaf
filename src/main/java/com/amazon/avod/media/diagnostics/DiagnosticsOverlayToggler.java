/*
 * Moves the active diagnostic overlays from one controller to another on the UI thread. Each
 * overlay active on the source is hidden there and shown on the destination. The graph moves when
 * the source has a bandwidth scale, carrying its compact-view flag. The info string and CDN graph
 * move when the source reports them visible.
 */
package com.amazon.avod.media.diagnostics;

import android.os.Handler;

import com.amazon.avod.media.framework.platform.Handlers;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Toggles diagnostics overlays by showing/hiding overlays then passing overlay state from source
 * to destination.
 */
public class DiagnosticsOverlayToggler {

    /**
     * All overlay changes are posted here; the public constructor uses Handlers.getUIHandler().
     */
    private final Handler mUIHandler;

    public DiagnosticsOverlayToggler() {
        this(Handlers.getUIHandler());
    }

    @VisibleForTesting
    DiagnosticsOverlayToggler(@Nonnull final Handler uiHandler) {
        mUIHandler = uiHandler;
    }

    public void toggle(@Nonnull final DiagnosticsController fromController, @Nonnull final DiagnosticsController toController) {
        // Nothing is moved if either side reports itself disabled.
        if (!fromController.isEnabled() || !toController.isEnabled()) {
            return;
        }

        // Scale and compact flag are read now, before posting, while the visibility checks run
        // later inside the Runnable on the handler's thread.
        final DiagnosticsController.BandwidthScale bandwidthScale = fromController.getBandwidthScale();
        final boolean isCompactViewEnabled = fromController.isCompactViewEnabled();
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bandwidthScale != null) {
                    fromController.hideDiagnosticGraph();
                    toController.showDiagnosticGraph(bandwidthScale, isCompactViewEnabled);
                }
                if (fromController.diagnosticInfoStringVisible()) {
                    fromController.hideDiagnosticInfoString();
                    // The destination gets no text from the source; it is shown through its
                    // no-argument overload.
                    toController.showDiagnosticInfoString();
                }
                if (fromController.diagnosticCdnGraphVisible()) {
                    fromController.hideDiagnosticCdnGraph();
                    toController.showDiagnosticCdnGraph();
                }
            }
        });
    }

}
