package com.amazon.avod.media.playback.support;

/**
 * How a title is consumed: streamed, or downloaded to be played later.
 */
public enum ConsumptionType {
    Streaming,
    Download
}
