package com.amazon.avod.media.playback.support;

/**
 * Told when a renderer finds that it is not keeping up.
 */
public interface RendererPerformanceEventListener {
    /**
     * @param rendererPerformanceData the renderer's counters at the time
     */
    void onLowPerformanceReported(RendererPerformanceData rendererPerformanceData);
}
