package com.amazon.avod.pmet;

import com.google.common.base.Preconditions;

/**
 * Playback PMET metrics.
 */
public enum PlaybackPmetMetric {
    /**
     * These strings are the names given to MetricNameTemplate, so changing one renames every
     * variant of that metric.
     */
    SESSION_PLAYING("Playback:SessionPlaying"),
    // Counter for unexpected buffers
    UNEXPECTED_BUFFER("Playback:UnexpectedBuffer"),
    // Counter for fatal errors
    FATAL_ERROR("Playback:FatalError"),
    // Counter for CRSM errors
    CRSM_ERROR("Playback:CRSM-Error"),
    // Counter for AVSM errors
    AVSM_ERROR("Playback:AVSM-Error"),
    // Counter for VDSM errors
    VDSM_ERROR("Playback:VDSM-Error"),
    // Counter for PLSM errors
    PLSM_ERROR("Playback:PLSM-Error"),
    STALE_SAME_MANIFEST("Playback:Stale-Same-Manifest"),
    STALE_OLD_MANIFEST("Playback:Stale-Old-Manifest"),
    SLOW_MANIFEST("Playback:Slow-Manifest"),
    FRAGMENT_DOWNLOAD("Playback:FragmentDownload"),
    MANIFEST_DOWNLOAD("Playback:ManifestDownload"),
    FRAGMENT_GAINED("Playback:FragmentGained"),
    // Counter for quality bands of downloaded fragments
    FRAGMENT_QUALITY("Playback:FragmentQuality"),
    // Counter for player restarts
    PLAYER_RESTART("Playback:PlayerRestart");

    private final String mMetricName;

    /**
     * A null name fails this check and with it initialization of the whole enum.
     */
    PlaybackPmetMetric(final String metricName) {
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    public String getMetricName() {
        return mMetricName;
    }
}
