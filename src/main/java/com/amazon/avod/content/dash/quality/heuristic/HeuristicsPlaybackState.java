package com.amazon.avod.content.dash.quality.heuristic;

/**
 * The state of the player that the heuristics are told about. The value is the one the native
 * engine receives.
 */
public enum HeuristicsPlaybackState {
    NotPlaying(0),
    Playing(1),
    Buffering(2),
    Seeking(3);

    private final int mValue;

    HeuristicsPlaybackState(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
