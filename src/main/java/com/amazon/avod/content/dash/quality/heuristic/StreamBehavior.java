/*
 * Stream behaviours for the heuristics engine with integer codes 0 and 1; valueOf(int) turns a
 * code back into its constant.
 */
package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Lightweight enum that describes the expected stream behavior for the Heuristics Engine.
 */
public enum StreamBehavior {
    DEFAULT(0),
    DUAL_REQUEST(1);

    private final int mValue;

    private StreamBehavior(final int value) {
        mValue = value;
    }

    public static StreamBehavior valueOf(final int value) {
        for (final StreamBehavior streamBehavior : StreamBehavior.values()) {
            if (streamBehavior.mValue == value) {
                return streamBehavior;
            }
        }
        // Any code other than 0 or 1 throws IllegalArgumentException rather than returning null.
        throw new IllegalArgumentException(String.format("There is no stream behavior with value %s", value));
    }

    public int getValue() {
        return mValue;
    }
}
