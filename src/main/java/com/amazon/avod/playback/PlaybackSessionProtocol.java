/*
 * Connects a playback session to the content layer: the content is set up through initialize,
 * started or moved with start and seekTo, and read sample by sample through getNextSample, with
 * each read answered by releaseFragment. Per-stream control and buffering notices run alongside
 * this, and dispose ends the session. Units are mixed: positions are in nanoseconds, buffer sizes
 * in milliseconds, and seek and start positions are given as TimeSpan.
 */
package com.amazon.avod.playback;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.smoothstream.EventMessage;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;


import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a playback session asks of the content layer: samples to render, buffering state and content position.
 */
public interface PlaybackSessionProtocol {
    boolean canResumeFromTimeInNanos(long positionInNanos);

    boolean canStartWatchingFromTimeInNanos(long positionInNanos);

    void dispose();

    AudioConfig getAudioConfig();

    @Nonnull
    String getContentDebugInfo();

    String getEncodedEncryptionHeader();

    @Nullable
    TimeSpan getContentLength();

    byte[] getEncryptionInitializationData() throws ContentException;

    /**
     * A null StreamType lets a caller ask without naming a stream; the returned position is in
     * nanoseconds.
     */
    long getFirstAvailablePositionInNanos(@Nullable StreamType stream);

    long getLastAvailablePositionInNanos(@Nullable StreamType stream);

    /**
     * Unlike the position methods, both buffer size getters return milliseconds.
     */
    long getMaxBackBufferSizeInMillis();

    long getMaxFrontBufferSizeInMillis();

    SampleReadResult getNextSample(SampleType type, SampleHolder holder) throws MediaException;

    @Nonnull
    VideoConfig getVideoConfig();

    boolean hasDownloadErrors();

    boolean hasUpdatesForContentView();

    /**
     * All three arguments are non-null.
     */
    void initialize(@Nonnull ContentSessionContext context, @Nonnull ContentAccessor accessor, @Nonnull ReadyToWatch readyToWatch);

    boolean isDownload();

    boolean isEncryptedContent();

    boolean isStreamingSubtitlesSupported();

    void onBufferingStart();

    void onBufferingStop();

    /**
     * Takes the same SampleType and SampleHolder arguments as getNextSample.
     */
    void releaseFragment(SampleType type, SampleHolder holder);

    /**
     * Returns a TimeSpan and can throw ContentException, as start does.
     */
    TimeSpan seekTo(TimeSpan seekPositionTimeSpan, boolean overSeek) throws ContentException;

    void setPlayPositionInNanos(long positionInNanos);

    TimeSpan start(TimeSpan seekPositionTimeSpan) throws ContentException;

    /**
     * Takes its start time in nanoseconds, matching setPlayPositionInNanos, and is paired per
     * StreamType with stopStream.
     */
    void startStream(@Nonnull StreamType streamType, long startTimeInNanos);

    void stop();

    void stopStream(@Nonnull StreamType streamType);
}
