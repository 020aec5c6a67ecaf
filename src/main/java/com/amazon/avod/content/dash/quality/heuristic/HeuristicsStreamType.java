/*
 * Maps manifest stream types to the three stream kinds the heuristics use, each with a fixed
 * integer code from 0 to 2.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.smoothstream.manifest.StreamType;

/**
 * Lightweight enum that describes the stream type consumed by heuristic.
 */
public enum HeuristicsStreamType {
    Video(0),
    Audio(1),
    Subtitle(2);

    private final int mValue;

    private HeuristicsStreamType(final int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static HeuristicsStreamType fromStreamType(final StreamType streamType) {
        HeuristicsStreamType result = null;

        // Switching on a null streamType throws NullPointerException before any case is reached.
        switch (streamType) {
        case VIDEO:
            result = HeuristicsStreamType.Video;
            break;
        case AUDIO:
            result = HeuristicsStreamType.Audio;
            break;
        case SUBTITLES:
            result = HeuristicsStreamType.Subtitle;
            break;
        default:
            // Any StreamType other than VIDEO, AUDIO and SUBTITLES throws, so a new stream type
            // needs its own case here.
            throw new UnsupportedOperationException("Please add logic to new stream type");
        }

        return result;
    }

}
