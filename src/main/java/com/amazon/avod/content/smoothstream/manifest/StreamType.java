/*
 * Lists the kinds of stream, and fromString maps text to one of them.
 */
package com.amazon.avod.content.smoothstream.manifest;

/**
 * Enum for stream types.
 */
public enum StreamType {
    UNSUPPORTED,
    AUDIO,
    VIDEO,
    SUBTITLES;

    public static StreamType fromString(final String s) {
        for (final StreamType type : values()) {
            // Input is trimmed and compared ignoring case, so " video " gives VIDEO. Text matching
            // no name gives UNSUPPORTED.
            if (s.trim().equalsIgnoreCase(type.toString())) {
                return type;
            }
        }
        return UNSUPPORTED;
    }
}
