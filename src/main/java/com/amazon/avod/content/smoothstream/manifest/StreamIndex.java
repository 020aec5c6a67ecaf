/*
 * Chunk positions are given by physical index throughout. Several methods map between a chunk
 * index and its time, duration or timestamp in nanoseconds. Others pick a quality level for a
 * chunk by target bitrate, and others build a chunk's URL, headers and expected size at a chosen
 * quality level. Encode time and media time are converted in milliseconds. release ends the
 * index's use.
 */
package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.VideoResolution;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One stream of a manifest (audio, video, subtitles...): its chunks in time and the quality
 * levels each chunk can be fetched at. Chunks are addressed by their physical index.
 */
public interface StreamIndex {
    @Nonnull
    AudioFormat getAudioFormat();

    String getAudioTrackId();

    long getChunkDurationInNanos(int physicalIndex);

    /**
     * Maps a time back to a chunk index, the reverse direction of getChunkTimeInNanos.
     */
    int getChunkIndexFromNanos(long nanos);

    long getChunkTimeInNanos(int physicalIndex);

    long getChunkTimeOffsetInNanos(int chunkIndex);

    long getChunkTimestamp(int physicalIndex);

    long getChunksDurationInNanos(int startChunkIndex, int endChunkIndex);

    /**
     * The bitrate pickers differ only in how they match targetBitrate against a chunk's levels.
     * The resolution-capped variant also takes a VideoResolution and returns a VideoQualityLevel.
     */
    QualityLevel getClosestQualityLevel(int physicalIndex, int targetBitrate);

    VideoQualityLevel getClosestQualityLevelWithResolutionCap(int physicalIndex, int targetBitrate,
            @Nonnull VideoResolution maxResolution);

    @Nullable
    byte[] getDefaultKeyId();

    double getDisplayAspectRatio();

    /**
     * This and getMediaTimeFromEncodeTimeMillis convert in opposite directions and work in
     * milliseconds, unlike the chunk time methods, which use nanoseconds.
     */
    long getEncodeTimeMillis(long mediaTimeMillis);

    long getExpectedChunkSizeInBytes(QualityLevel qualityLevel, int physicalIndex);

    long getExpectedInitChunkSizeInBytes(QualityLevel qualityLevel);

    @Nonnull
    String getFourCC();

    @Nonnull
    Map<String, String> getHeaders(@Nonnull QualityLevel qualityLevel, int physicalIndex);

    int getIndex();

    @Nonnull
    Map<String, String> getInitHeaders(@Nonnull QualityLevel qualityLevel);

    /**
     * The init variants of URL, headers and expected size exist beside the per-chunk ones.
     * getInitHeaders and getExpectedInitChunkSizeInBytes take no chunk index.
     */
    String getInitUrl(String baseUrl, QualityLevel qualityLevel, int physicalIndex);

    String getLanguage();

    float getMaxFrameRate();

    long getMediaTimeFromEncodeTimeMillis(long encodeTimeMillis);

    int getNumChunks();

    /**
     * The two overloads select a level either by its quality index or by matching a given
     * QualityLevel, both within one chunk.
     */
    QualityLevel getQualityLevel(int physicalIndex, int qualityIndex);

    QualityLevel getQualityLevel(int physicalIndex, QualityLevel qualityLevel);

    QualityLevel getQualityLevelGreaterThanEqual(int physicalIndex, int targetBitrate);

    QualityLevel getQualityLevelLessThanEqual(int physicalIndex, int targetBitrate);

    QualityLevel[] getSortedQualityLevels(int physicalIndex);

    long getStreamDurationInNanos();

    long getStreamEndTimestampNanos();

    long getStreamHandle();

    long getStreamStartTimestampNanos();

    @Nonnull
    StreamType getType();

    String getUrl(String baseUrl, QualityLevel qualityLevel, int physicalIndex);

    boolean isAudio();

    boolean isHdr();

    boolean isLastDownloadableChunk(int index);

    boolean isLastPlayableChunk(int index);

    boolean isOutOfWindow(int chunkIndex);

    boolean isVideo();

    void release();

    boolean requiresInitFragments();
}
