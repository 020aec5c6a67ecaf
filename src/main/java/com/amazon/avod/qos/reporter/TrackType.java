package com.amazon.avod.qos.reporter;

/**
 * The kind of media track an event is about.
 */
public enum TrackType {
    Audio
}
