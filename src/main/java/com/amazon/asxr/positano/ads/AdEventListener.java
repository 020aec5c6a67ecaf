package com.amazon.asxr.positano.ads;

/**
 * These are listeners notified of events from the ad media block.
 */
public interface AdEventListener {

    /**
     * Fired when the ad break has an error reported and an unexpected condition that should be handled.
     */
    void onAdBreakError();

    /**
     * Fires when an ad break begins.
     *
     * @param durationMs
     *          Length of the ad break in milliseconds.
     */
    void onBeginAdBreak(final long durationMs);

    /**
     * Fires when an ad break ends.
     */
    void onEndAdBreak();
}
