package com.amazon.avod.media.playback.support;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.QALog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Responsible for actually rendering media.
 */
public interface VideoRenderer {

    /**
     * Bit flags meant to be combined with bitwise OR. Each value is a distinct power of two so the
     * flags never overlap, and FLAGS_NONE (0) means no flag is set.
     */
    public static class RendererStatusFlags {
        public static final int FLAGS_NONE = 0;
        public static final int RENDERER_REUSE_NOT_SUPPORTED = 1;
        public static final int AIV_PLAY_RELEASED = 2;
        public static final int OMX_CLIENT_POWERED_DOWN = 4;
        /**
         * Any new flag must take the next unused power of two (16) so that existing combinations
         * keep decoding the same way.
         */
        public static final int NEW_RENDERER_INSTANCE_CREATED = 8;

        /**
         * Converts the flag integer to a string that broadly defines the renderer status. Use {@link #getQAEvent(int)} for the
         * corresponding {@link QALog.QAEvent}.
         * 
         * @param flags int composed of RendererStatusFlags
         * @return A {@link String} describing the renderer status
         */
        public static String getReportingString(final int flags) {
            // This check runs first so it takes precedence over the not-reused flags. For example,
            // flags 9 (1 | 8) reports RendererReuseNotSupported, not RendererNotReused.
            if ((flags & RENDERER_REUSE_NOT_SUPPORTED) != 0) {
                return RendererStatus.RENDERER_REUSE_NOT_SUPPORTED;
            }

            // Any one of AIV_PLAY_RELEASED, OMX_CLIENT_POWERED_DOWN or
            // NEW_RENDERER_INSTANCE_CREATED means the renderer was not reused. For example, flags
            // 6 (2 | 4) gives RendererNotReused.
            if (((flags & NEW_RENDERER_INSTANCE_CREATED) != 0) || ((flags & AIV_PLAY_RELEASED) != 0) || ((flags & OMX_CLIENT_POWERED_DOWN) != 0)) {
                return RendererStatus.RENDERER_NOT_REUSED;
            }
            // Reached for FLAGS_NONE and for any value holding only bits not defined above, so
            // unknown bits are reported as a reuse.
            return RendererStatus.RENDERER_REUSED;
        }

        /**
         * Converts the flag integer to a {@link QALog.QAEvent}.
         * 
         * @param flags int composed of RendererStatusFlags
         * @return {@link QALog.QAEvent} that describes the renderer status.
         */
        public static QALog.QAEvent getQAEvent(final int flags) {
            // Uses the same precedence as getReportingString. Both methods must change together,
            // or the reported string and the QA event will disagree for the same flags.
            if ((flags & RENDERER_REUSE_NOT_SUPPORTED) != 0) {
                return QALog.QAEvent.RENDERER_REUSE_NOT_SUPPORTED;
            }

            // Same condition as in getReportingString: any of flags 2, 4 or 8 means not reused.
            if (((flags & NEW_RENDERER_INSTANCE_CREATED) != 0) || ((flags & AIV_PLAY_RELEASED) != 0) || ((flags & OMX_CLIENT_POWERED_DOWN) != 0)) {
                return QALog.QAEvent.RENDERER_NOT_REUSED;
            }
            return QALog.QAEvent.RENDERER_REUSED;
        }
    }

    /**
     * The string values returned by RendererStatusFlags.getReportingString. Each one pairs with
     * the QAEvent of the same name returned by getQAEvent.
     */
    public static class RendererStatus {
        public static final String RENDERER_REUSED = "RendererReused";
        public static final String RENDERER_NOT_REUSED = "RendererNotReused";
        public static final String RENDERER_REUSE_NOT_SUPPORTED = "RendererReuseNotSupported";
    }

    /**
     * Add a listener for renderer performance events.
     */
    void addListener(@Nullable RendererPerformanceEventListener listener);

    /**
     * Check the renderer error code and throw associated exception if the error code is not 0
     * 
     * @param errorGuaranteed Boolean to indicate whether to force check for an error or not.
     * @throws MediaException VideoRendererException to be thrown if a non-zero error code is returned by the renderer
     */
    void checkRendererError(boolean errorGuaranteed) throws MediaException;

    /**
     * Configure the audio and video codecs for subsequent decoding.
     * 
     * @param videoConfig The video codec config to use for configuring the video renderer for video playback.
     * @param audioConfig The audio codec config to use for configuring the video renderer for audio playback.
     * @param reuse {@code true} to reuse the video codec if initialized with the same params, otherwise {@code false}.
     * 
     * @throws PlaybackException if initialization failed.
     */
    int configureCodecs(VideoConfig videoConfig, AudioConfig audioConfig, boolean reuse) throws PlaybackException;

    /**
     * Configure renderer to be able to support the PlayReady Crypto session encrypted content
     * 
     * @param sessionId PlayReady session identifier.
     * @param pData Encryption protocol data associated with this session.
     * @param cdmData CDM data associated with this session.
     * @param cdmDataEncoding Encoding format for the {@code cdmData}.
     * @param drmScheme DRM scheme type for which this renderer is configured.
     */
    void configureDecryption(byte[] sessionId, @Nullable byte[] pData, @Nullable byte[] cdmData, @Nullable String cdmDataEncoding,
            @Nonnull DrmScheme drmScheme) throws PlaybackException;

    /**
     * Configure the physical display to enable protected content playback.
     * 
     * @param settings settings for configuring video rendering.
     */
    void configureOutputDisplay(VideoRenderingSettings settings) throws PlaybackException;

    /**
     * Dispose the renderer by releasing all its resources.
     * 
     * @param immediate Boolean {@code true} to force the disposal of the renderer without waiting for the current action to complete
     *            {@code false} for allowing current action, if any, to complete before proceeding with the request
     */
    void dispose(boolean immediate);

    /**
     * Flush any cached data and associated references.
     */
    void flush() throws PlaybackException;

    /**
     * Get average bit rate of a sample type submitted for playback.
     * 
     * @param sampleType One of {@link SampleType} types.
     * @return An integer value representing average bit rate.
     */
    public int getBitrate(SampleType sampleType);

    /**
     * Get the complete codec info from the device.
     */
    @Nonnull
    public String getCodecInfo();

    /**
     * Query the time in nanoseconds of what is currently seen by viewer on display.
     * 
     * @return Time in nanoseconds seen by viewer on display at that instant
     */
    long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException;

    /**
     * Gets the timestamp of last sample submitted to renderer for playback
     * 
     * @param sampleType Sample type for which last submitted timestamp is desired
     * @return Timestamp in nanoseconds of last sample {@code sampleType} submitted
     */
    long getLastTimeStampPassedToRendererInNanos(SampleType sampleType);

    /**
     * Must never return null; callers may use the result without a null check.
     */
    @Nonnull
    String getRendererDebugInfo();

    /**
     * Get the playback statistics from the renderer.
     * 
     * @return RendererPerformanceData Statistics from renderer including fps, frames dropped, etc.
     */
    @Nonnull
    RendererPerformanceData getRendererPerformanceData();

    /**
     * Get {@link SampleType} that must be submitted to renderer
     * 
     * @return {@link SampleType} to submit next. Returns null if no requirements exist
     */
    SampleType getRequiredNextSampleType();

    /**
     * Get the video region associated with this renderer.
     * 
     * @return region encapsulating the position and the size of the video that is being rendered.
     */
    @Nonnull
    VideoRegion getVideoRegion();

    /**
     * Check if there is additional space to queue samples for playback
     * 
     * @param sampleType Sample type to check for space availability
     * @return Boolean representing the presence of additional space
     */
    boolean hasSpaceForMoreSamples(SampleType sampleType);

    /**
     * Determine if all of the underlying streams have reached an end of the stream signal. Note that this signal may not be reached if viewer exits
     * before it was reached and hence should not be relied on for viewer facing use-cases
     * 
     * @return Boolean representing end of stream state
     */
    boolean haveStreamsReachedEnd();

    /**
     * Initialize the renderer.
     * 
     * @param outputBufferProviderId Output buffer provider id.
     * @param codecName Name of the codec to use.
     * @param GuaranteeLowLatency Boolean to indicate whether the device should guarantee low latency during playback
     * @throws PlaybackException if initialization failed.
     */
    int initialize(String outputBufferProviderId, String codecName, boolean GuaranteeLowLatency) throws PlaybackException;

    /**
     * Check whether or not the renderer is out of samples.
     * 
     * @return {@code true} if more samples are needed otherwise {@code false}.
     */
    public boolean isOutOfSamples();

    /**
     * Check whether or not the renderer has the most recent set of samples that it needs to continue playing.
     * 
     * @return {@code true} if more samples are needed otherwise {@code false}.
     */
    boolean needsMoreSamplesToContinuePlaying();

    /**
     * Check whether or not the renderer has the most recent set of samples that it needs to start playing.
     * 
     * @return {@code true} if more samples are needed otherwise {@code false}.
     */
    boolean needsMoreSamplesToStartPlaying();

    /**
     * Pause the renderer.
     */
    void pause() throws PlaybackException;

    void recreateAudioTrack() throws PlaybackException;

    /**
     * Resume the renderer.
     */
    void resume() throws PlaybackException;

    /**
     * Change the HDR rendering status to enabled or disabled for a playing stream
     * 
     * @param hdrEnabled boolean flag to represent the hdr status
     */
    void setHdrStatus(boolean hdrEnabled);

    /**
     * Changes the play back rate for the renderer to {@code playbackSpeed}.
     * 
     * @param playbackSpeed rate to change the playback to
     */
    void setPlaybackSpeed(@Positive float playbackSpeed);

    /**
     * Sets the region in which the video is rendered.
     */
    void setVideoRegion(@Nonnull VideoRegion region);

    /**
     * Set the renderer volume to the specified level.
     * 
     * @param volume value between 0 and 1 to set as rendered volume.
     */
    void setVolume(float volume);

    /**
     * Changes the zoom level for current playback.
     * 
     * @param zoomLevel zoom level to use for the playback
     * @param isInitial true if the playback is just starting, false otherwise
     * @throws PlaybackException if an error occurs communicating with the renderer.
     */
    void setZoomLevel(PlaybackZoomLevel zoomLevel, boolean isInitial) throws PlaybackException;

    /**
     * Submit a sample to the renderer for decoding and display or play.
     * 
     * @param sampleHolder to submit.
     * @throws PlaybackException if an error occurred communicating with the backing renderer.
     */
    void submitSample(SampleHolder sampleHolder) throws PlaybackException;
}
