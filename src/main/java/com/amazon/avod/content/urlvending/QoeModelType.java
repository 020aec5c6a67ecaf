package com.amazon.avod.content.urlvending;

/**
 * The model a {@link QoeEvaluator} rates the quality of experience with.
 */
public enum QoeModelType {
    /** Rates bandwidth and latency of the downloads only. */
    MODEL_USING_NETWORK_FEATURES,
    /** Rates the downloads and also the playback: bitrate, buffer and buffering. */
    MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES
}
