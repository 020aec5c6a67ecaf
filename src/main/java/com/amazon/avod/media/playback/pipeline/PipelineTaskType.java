package com.amazon.avod.media.playback.pipeline;

/**
 * The two steps that move samples through a {@link MediaPipeline}.
 */
public enum PipelineTaskType {
    /**
     * Moves the next buffered sample from the media source into the decoder.
     */
    FEED,
    /**
     * Takes the next decoded output from the decoder and renders it, or drops it when it is late.
     */
    DRAIN
}
