package com.amazon.avod.playback.smoothstream;

/**
 * One stream of a manifest (video, audio or text): its encodings and its chunks.
 */
public interface StreamIndex {
    /** @return the stream type, e.g. "video", "audio", "text". */
    String getType();

    String getName();

    String getLanguage();

    /** @return the URL template of the stream's fragments. */
    String getUrl();

    /** @return units per second of the stream's times. */
    long getTimeScale();

    double getDisplayAspectRatio();

    QualityLevel[] getQualityLevels();

    Chunk[] getChunks();
}
