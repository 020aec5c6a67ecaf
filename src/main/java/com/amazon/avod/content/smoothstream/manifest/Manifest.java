package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.TimeSpan;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstracts the notion of a downloaded manifest from the Adaptive Streaming protocol.
 */
public interface Manifest {

    /**
     * Returned by getManifestHandle when there is no underlying manifest. Zero is never a usable
     * handle, so check for it before passing a handle on.
     */
    long INVALID_HANDLE_VALUE = 0;
    /**
     * The negative value marks the period encode time as unavailable, so it cannot be confused
     * with a real time of zero or more.
     */
    long UNAVAILABLE_PERIOD_ENCODE_TIME = -1;
    /**
     * The same -1 sentinel for an unknown availability start. Compare against this constant rather
     * than testing for zero.
     */
    long UNAVAILABLE_AVAILABILITY_START_TIME = -1;

    /**
     * Expected ending of a Smooth Streaming manifest URL.
     */
    String URL_SUFFIX = "Manifest";
    /**
     * Expected ending of a DASH manifest URL, including the dot.
     */
    String DASH_URL_SUFFIX = ".mpd";

    /**
     * @return The time shift buffer duration of this manifest. This value may be {@code null}
     *         if it is not available.
     */
    @Nullable
    public TimeSpan getTimeshiftBufferDuration();

    /**
     * @return The presentation start time of this manifest.
     */
    @Nonnull
    public TimeSpan getManifestStartTime();

    /**
     * @return The presentation end time of this manifest
     */
    @Nonnull
    public TimeSpan getManifestEndTime();

    /**
     * @return Suggested rewind time to start video.
     */
    @Nonnull
    public TimeSpan getSuggestedFrontMargin();

    /**
     * @return Minimum Update Period
     */
    @Nonnull
    public TimeSpan getMinimumUpdatePeriod();

    /**
     * @return The duration of the presentation.
     */
    public TimeSpan getDuration();

    /**
     * @return The highest QualityLevel level among all supported video streams.
     */
    public QualityLevel getHighestVideoQualityLevel();

    /**
     * @return All of the audio languages that are available across all audio streams.
     */
    @Nonnull
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams();

    /**
     * @param audioCodec The audio codec in this video. The set of languages returned will support
     *            this codec.
     * @return All of the audio languages that are supported for a specific codec
     */
    @Nonnull
    public Set<String> getAvailableAudioLanguages(
        @Nullable final String audioCodec);

    /**
     * @return The audio {@link StreamIndex} representing a stream containing the specified {@code language} and supporting the {@code audioCodec}.
     * If no such stream exists, {@code null} is returned.
     */
    @Nullable
    public StreamIndex getAudioStream(
        @Nonnull final String audioCodec,
        @Nullable final String language);

    /**
     * @param audioCodec The audio codec in this video. The list of languages will support this
     *            codec.
     * @param languages A list of ordered languages that you would like audio tracks in.
     * @return An ordered list of audio track StreamIndices.
     */
    @Nonnull
    public List<StreamIndex> getSupportedAudioStreams(
        @Nullable final String audioCodec,
        @Nonnull final List<String> languages);

    /**
     * @return The video {@link StreamIndex}. If no such video stream exists, {@code null} is returned.
     */
    @Nullable
    public StreamIndex getVideoStream();

    /**
     * @return The subtitle {@link StreamIndex}.
     */
    public StreamIndex getSubtitleStream();

    /**
     * @return {@link ProtectionHeader}. If one could not be found, null is returned.
     */
    @Nullable
    public ProtectionHeader getProtectionHeader();

    /**
     * @return The list of {@link StreamIndex}.
     */
    @Nonnull
    public List<StreamIndex> getStreams();

    /**
     * @return Number of {@link StreamIndex} in this manifest.
     */
    public int getNumStreams();

    /**
     * @return {@code true} if the manifest is HDR.
     */
    public boolean isHdr();

    /**
     * @return {@code true} if the manifest is of type dynamic as specified in Dash.
     */
    @Nullable
    public Boolean isDynamic();

    /**
     * @return {@code true} if the manifest is of type patternTemplate.
     */
    @Nullable
    public Boolean isPatternTemplateManifest();

    /**
     * @return Whether the manifest is HD.
     */
    public boolean isHD();

    /**
     * @return A handle to the underlying manifest, or {@link #INVALID_HANDLE_VALUE}.
     */
    public long getManifestHandle();

    /**
     * @return {@code true} if the Manifest has multiple Period
     */
    public boolean hasMultiPeriodSupport();

    /**
     * @return The availability start time of this manifest represented as epoch msec
     */
    public long getAvailabilityStartTimeMillis();

    /**
     * @return {@code true} if the Manifest has Protection Header
     */
    boolean isEncrypted();

    /**
     * Release the manifest and its resources.
     */
    public void release();

}
