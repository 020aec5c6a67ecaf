package com.amazon.avod.media.playback.pipeline;

import android.media.MediaFormat;
import android.view.Surface;

import com.amazon.avod.media.drm.DrmCryptoSession;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.playback.PlaybackException;

import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decodes and renders the samples of one track (audio or video): samples are fed from a media source into
 * a decoder, and the decoded output is rendered against the shared media clock.
 */
public interface MediaPipeline {
    /**
     * Creates and configures the decoder for the format.
     *
     * @param format the format of the track
     * @param surface where video is rendered; not used by an audio pipeline
     * @param cryptoSession decrypts the samples, or null for clear content
     */
    void configure(@Nonnull MediaFormat format, @Nullable Surface surface, @Nullable DrmCryptoSession cryptoSession)
            throws PlaybackException;

    /**
     * Starts, or resumes after {@link #stop}, decoding and rendering.
     */
    void start() throws PlaybackException;

    /**
     * Pauses rendering; the decoder keeps its configuration and its samples.
     */
    void stop();

    /**
     * Drops every sample in the decoder, as on a seek.
     */
    void flush() throws PlaybackException;

    /**
     * Releases the decoder, the output and the media source; the pipeline is not used afterwards.
     */
    void release();

    /**
     * Runs one step of the given kind.
     */
    void executePipelineTask(@Nonnull PipelineTaskType taskType) throws PlaybackException;

    /**
     * Throws the error that the pipeline met while working on its own threads, if any.
     */
    void checkPipelineError() throws PlaybackException;

    /**
     * @return whether the pipeline drives itself; if not, its owner runs its tasks
     */
    boolean isAsynchronous();

    boolean isAudioPipeline();

    /**
     * @return whether no decoder is configured
     */
    boolean isUnconfigured();

    boolean hasRenderedEndOfStream();

    /**
     * @return the time source of the audio output that the media clock can follow, or null for video
     */
    @Nullable
    TimeSource getTimeSource();

    /**
     * @return the presentation time of the earliest sample not yet rendered, in microseconds, or
     *         {@link Long#MAX_VALUE} when there is none
     */
    long getNextBufferedPresentationTimeUs();

    /**
     * Creates the audio output anew, as after it died.
     */
    void recreateRenderer() throws PlaybackException;

    /**
     * @param isToneMappingRequired whether HDR video is to be tone mapped for the display
     */
    void setHdrStatus(boolean isToneMappingRequired);

    void setPlaybackSpeed(float speedMultiplier);

    void setVolume(float volume);

    /**
     * @return the bitrate of the last sample fed to the decoder
     */
    int getLastDecodedSampleBitrate();

    /**
     * @return frames rendered a second, over the last full second
     */
    double getLastFpsSample();

    int getTotalDroppedFrames();

    /**
     * @return the decoder's name, MIME type and mode
     */
    @Nonnull
    JSONObject getCodecInfo() throws JSONException;
}
