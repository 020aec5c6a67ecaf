/*
 * Adapts a content session's selected video, audio and subtitle streams to the playback session
 * interface, turning play, seek and buffer requests into calls on per-type sample streams and on
 * shared session state. Callers must call initialize first, which binds the session context, the
 * content accessor, the ready-to-watch checker and the three sample streams; nearly every public
 * method checks this first and throws IllegalStateException otherwise. Start positions and seek
 * targets go through two steps: a live time-window clamp, then alignment to a video boundary; the
 * result is stored as the play position and passed to each stream. When a downloaded fragment is
 * corrupt, sample reads either end the stream or raise a seek-over exception that points past the
 * bad chunk. Event messages parsed from MP4 fragments are forwarded to the event bus between start
 * and stop.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.exceptions.CorruptDataStreamException;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Implementation for streaming a video which may consist of several discrete video and
 * audio elements. This class manages sources for the data elements and provides an interface to
 * determine when the elements are ready, taking into account the buffer requirements.
 */
@NotThreadSafe
public class AdaptiveStreamingSessionProtocol implements PlaybackSessionProtocol {
    /**
     * Sentinel returned by getNextSafeVideoTimeStampInNanos when no playable chunk follows;
     * getNextSample treats it as end of stream.
     */
    private static final long INVALID_TIME = -1L;

    private final DefaultQualityConfiguration mQualityConfiguration;
    private final Mp4FragmentParser mMp4FragmentParser;
    private final ContentManagementEventBus mContentManagementEventBus;
    /**
     * Set only at the end of initialize and cleared by dispose; checkInitialized reads it, so it
     * is volatile, which makes a write on one thread visible to reads on others.
     */
    private volatile boolean mIsInitialized = false;
    /**
     * Not final because dispose clears it, so the protocol cannot be initialized again after
     * dispose.
     */
    private SampleStreamFactory mStreamFactory;

    /**
     * The subtitle stream, unlike video and audio, is checked for null everywhere it is used,
     * since the factory may not supply one.
     */
    private SampleStream mVideoStream;
    private SampleStream mAudioStream;
    private SampleStream mSubtitleStream;
    private ReadyToWatch mReadyToWatch;
    /**
     * Both stream indexes come from the context's stream selections at initialize time and are
     * used for chunk-time lookups and video-boundary alignment.
     */
    private StreamIndex mVideoStreamIndex;
    private StreamIndex mAudioStreamIndex;
    private ContentAccessor mAccessor;
    private ContentSessionContext mContext;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveConfig;
    private final FragmentEventMessageListener mFragmentEventMessageListener;

    public AdaptiveStreamingSessionProtocol(final Mp4FragmentParser mp4FragmentParser,
                                            final SampleStreamFactory streamFactory,
                                            final SmoothStreamingPlaybackConfig config,
                                            final LiveStreamingPlaybackConfig liveConfig,
                                            final DefaultQualityConfiguration qualityConfiguration,
                                            @Nonnull final ContentManagementEventBus contentManagementEventBus) {
        mQualityConfiguration = qualityConfiguration;
        mMp4FragmentParser = mp4FragmentParser;
        mStreamFactory = streamFactory;
        mContentManagementEventBus = contentManagementEventBus;
        mConfig = config;
        mLiveConfig = liveConfig;
        // One listener instance is kept so that stop can remove the exact object that start added
        // to the fragment parser.
        mFragmentEventMessageListener = new FragmentEventMessageListener();
    }

    /**
     * Lists every stream in the manifest by position, e.g. "adaptationSets{0=<fourCC+audio
     * format>, 1=...}"; mContext must already be set or this throws a NullPointerException.
     */
    private void appendAdaptationSetsInformation(@Nonnull final StringBuilder contentDebugInfo) {
        contentDebugInfo.append("adaptationSets{");
        final List<StreamIndex> streams = mContext.getManifest().getStreams();
        final int streamsSize = streams.size();
        final List<String> tags = Lists.newArrayList();
        for (int i = 0; i < streamsSize; ++i) {
            final StreamIndex streamIndex = streams.get(i);
            tags.add(String.format("%s=%s", i, getFourCCTag(streamIndex)));
        }
        Joiner.on(", ").appendTo(contentDebugInfo, tags);
        contentDebugInfo.append("}");
    }

    /**
     * Writes nothing at all when there is no context, so the debug text can skip the directory
     * block after dispose.
     */
    private void appendDirectoryInformation(@Nonnull final StringBuilder contentDebugInfo) {
        if (null != mContext) {
            final File storagePath = mContext.getStoragePath();
            contentDebugInfo.append("directory{")
                    .append("path=");
            // A storage path that is null or absent on disk is reported as NOT_FOUND rather than
            // listed.
            if (storagePath != null && storagePath.exists()) {
                contentDebugInfo.append(storagePath.getAbsolutePath())
                        .append(", files=");
                // The detailed listing opens every child directory and is costlier than the simple
                // one, so a config flag picks between them.
                if (mConfig.isDetailedContentDebugInfoEnabled()) {
                    getDetailedDirectoryInformation(contentDebugInfo, storagePath);
                } else {
                    getSimpleDirectoryInformation(contentDebugInfo, storagePath);
                }
            } else {
                contentDebugInfo.append("NOT_FOUND");
            }
            contentDebugInfo.append("}");
        }
    }

    private void appendSelectedStreamsInformation(@Nonnull final StringBuilder contentDebugInfo) {
        // Output looks like "selectedStreams{video=..., audio=...}", with NOT_FOUND standing in
        // for any stream index that is null.
        contentDebugInfo.append("selectedStreams{")
                .append("video=")
                .append(getFourCCTag(mVideoStreamIndex))
                .append(", audio=")
                .append(getFourCCTag(mAudioStreamIndex))
                .append("}");
    }

    private void checkInitialized() {
        if (!mIsInitialized) {
            throw new IllegalStateException("AdaptiveStreamingSessionProtocol is uninitialized");
        }
    }

    /**
     * Walks two levels below the storage path: for each top-level entry it counts its direct
     * children and adds up how many entries sit inside those children that are directories, so a
     * folder "x" with two subfolders of 3 and 4 files gives "x|2|7".
     */
    private void getDetailedDirectoryInformation(@Nonnull final StringBuilder contentDebugInfo,
                                                 @Nonnull final File storagePath) {
        final List<String> content = Lists.newArrayList();
        for (final File file : children(storagePath)) {
            int numChunksIdentified = 0;
            int totalChunkSize = 0;
            for (final File chunk : children(file)) {
                numChunksIdentified++;
                // A child that is a plain file adds 0; listFiles can return null, which
                // nullSafeSizeOf maps to 0.
                totalChunkSize += chunk.isDirectory() ? nullSafeSizeOf(chunk.listFiles()) : 0;
            }
            // Entry format: name|number of children|number of files in child directories
            content.add(String.format("%s|%s|%s", file.getName(), numChunksIdentified, totalChunkSize));
        }
        Joiner.on(", ").appendTo(contentDebugInfo, content);
    }

    /**
     * The files and directories directly in the given directory; none if it is not a directory.
     */
    @Nonnull
    private static List<File> children(@Nonnull final File directory) {
        final File[] children = directory.listFiles();
        // File.listFiles returns null for a non-directory or on an I/O error, so both cases yield
        // an empty list and the callers' loops simply skip them.
        return children == null ? Collections.<File>emptyList() : Arrays.asList(children);
    }

    private String getFourCCTag(@Nullable final StreamIndex streamIndex) {
        // Joins the fourCC and the audio format with no separator; a null index gives NOT_FOUND.
        return null == streamIndex
                ? "NOT_FOUND"
                : String.format("%s%s", streamIndex.getFourCC(), streamIndex.getAudioFormat());
    }

    /**
     * Lists only the names of the directory's direct entries, without looking inside them.
     */
    private void getSimpleDirectoryInformation(@Nonnull final StringBuilder
                                                               contentDebugInfo,
                                               @Nonnull final File file) {
        final List<String> content = Lists.newArrayList();
        for (final File f : children(file)) {
            content.add(f.getName());
        }
        Joiner.on(", ").appendTo(contentDebugInfo, content);
    }

    /**
     * Map a SampleHolder to the appropriate SampleStream based on its sample type. Only video, audio, and subtitles
     * are supported.
     */
    private SampleStream getStreamForType(final SampleType type) {
        // A null result is possible only for a subtitle request with no subtitle stream; any other
        // sample type throws IllegalStateException from checkState, so the null set in the default
        // branch is never returned.
        final SampleStream stream;
        switch (type) {
        case VIDEO_SAMPLE:
            stream = mVideoStream;
            break;
        case AUDIO_SAMPLE:
            stream = mAudioStream;
            break;
        case SUBTITLE_SAMPLE:
            stream = mSubtitleStream;
            break;
        default:
            stream = null;
            Preconditions.checkState(false, String.format("cannot get stream type for SampleType: %s", type));
            break;
        }
        return stream;
    }

    /**
     * Treats a null array, as listFiles returns for unreadable or non-directory paths, as having
     * zero elements.
     */
    private int nullSafeSizeOf(@Nullable final Object[] values) {
        return null == values ? 0 : values.length;
    }

    @Override
    public boolean canResumeFromTimeInNanos(final long positionInNanos) {
        checkInitialized();
        // Both ready-to-watch checks delegate to the ReadyToWatch supplied at initialize and
        // reduce its result to a boolean.
        return mReadyToWatch.canResumeFromTimeInNanos(positionInNanos).isReadyToWatch();
    }

    @Override
    public boolean canStartWatchingFromTimeInNanos(final long positionInNanos) {
        checkInitialized();
        return mReadyToWatch.canStartWatchingFromTimeInNanos(positionInNanos).isReadyToWatch();
    }

    @Override
    public void dispose() {
        // Clearing the flag first makes any later call that checks initialization fail fast,
        // instead of running into the references nulled below.
        mIsInitialized = false;
        mStreamFactory = null;
        mReadyToWatch = null;
        mAccessor = null;
        mVideoStream = null;
        mAudioStream = null;
        mSubtitleStream = null;
        mVideoStreamIndex = null;
        mContext = null;
    }

    @Override
    public AudioConfig getAudioConfig() {
        checkInitialized();
        // The quality configuration picks the audio quality level for the selected audio stream,
        // and its fourCC, sample rate, channel count and bitrate form the returned config.
        final AudioQualityLevel audioQuality = mQualityConfiguration.getAudioQuality(mContext, mAudioStreamIndex);
        return new AudioConfig(audioQuality.getFourCC(), audioQuality.getSampleRate(),
                               audioQuality.getNumChannels(), audioQuality.getBitrate());
    }

    @Override
    @Nonnull
    public String getContentDebugInfo() {
        final StringBuilder contentDebugInfo = new StringBuilder();
        // When debug info is disabled the result is an empty string, but it is still logged and
        // returned.
        if (mConfig.isContentDebugInfoEnabled()) {
            appendDirectoryInformation(contentDebugInfo);
            appendSelectedStreamsInformation(contentDebugInfo);
            appendAdaptationSetsInformation(contentDebugInfo);
            // The session specification's text is appended last, after the directory,
            // selected-stream and adaptation-set blocks.
            contentDebugInfo.append(mContext.getSpecification());
        }

        final String contentInfoStr = contentDebugInfo.toString();
        DLog.warnf("SSSP - DebugInfo: %s", contentInfoStr);

        return contentInfoStr;
    }

    @Override
    public @Nullable
    TimeSpan getContentLength() {
        checkInitialized();
        final TimeSpan duration = mContext.getDuration();
        return duration;
    }

    @Override
    public String getEncodedEncryptionHeader() {
        checkInitialized();
        final String encodedHeader;
        // Only the video stream's protection header is consulted; with no header the method
        // returns null.
        final ProtectionHeader videoProtectionHeader = mContext.getState().getVideoProtectionHeader();
        if (videoProtectionHeader != null) {
            encodedHeader = videoProtectionHeader.getBase64EncodedData();
        } else {
            encodedHeader = null;
        }
        return encodedHeader;
    }

    @Override
    public byte[] getEncryptionInitializationData() throws ContentException {
        final byte[] protectionHeaderData;
        // Goes through getEncodedEncryptionHeader, which performs the initialization check on this
        // method's behalf.
        final String base64EncodedProtectionHeader = getEncodedEncryptionHeader();
        if (base64EncodedProtectionHeader == null) {
            protectionHeaderData = null;
        } else {
            try {
                // Malformed Base64 surfaces as a ContentException with INVALID_BASE64_DATA that
                // wraps the IOException; a null header yields null bytes, not an empty array.
                protectionHeaderData = Base64.decode(base64EncodedProtectionHeader);
            } catch (IOException e) {
                throw new ContentException(ContentException.ContentError.INVALID_BASE64_DATA, e);
            }
        }
        return protectionHeaderData;
    }

    @Override
    public long getFirstAvailablePositionInNanos(@Nullable final StreamType stream) {
        checkInitialized();
        // Both available-position queries pass the stream type, which may be null, straight to the
        // content accessor.
        return mAccessor.getFirstAvailableTimeInNanos(stream);
    }

    @Override
    public long getLastAvailablePositionInNanos(@Nullable final StreamType stream) {
        checkInitialized();
        return mAccessor.getLastAvailableTimeInNanos(stream);
    }

    @Override
    public long getMaxBackBufferSizeInMillis() {
        checkInitialized();
        final long maxBackBufferSizeInSeconds;
        // Live streams size the back buffer from the live minimum time-window setting; other
        // content uses the past-buffer setting, which may vary with the session heuristics. Either
        // way seconds become milliseconds, e.g. 30 s gives 30000.
        if (mContext.getSpecification().isLiveStream()) {
            maxBackBufferSizeInSeconds = mLiveConfig.getLiveStreamingMinTimeWindowDurationSeconds();
        } else {
            maxBackBufferSizeInSeconds = mConfig.getStreamingPastBufferSizeSeconds(mContext.getHeuristics());
        }
        return TimeUnit.SECONDS.toMillis(maxBackBufferSizeInSeconds);
    }

    @Override
    public long getMaxFrontBufferSizeInMillis() {
        checkInitialized();
        final long maxFrontBufferSizeInSeconds;
        // Same live versus on-demand split as the back buffer, but using the future-buffer
        // settings, e.g. 20 s gives 20000 ms.
        if (mContext.getSpecification().isLiveStream()) {
            maxFrontBufferSizeInSeconds = mLiveConfig.getLiveStreamingFutureBufferSizeSeconds(mContext.getHeuristics());
        } else {
            maxFrontBufferSizeInSeconds = mConfig.getStreamingFutureBufferSizeSeconds(mContext.getHeuristics());
        }

        return TimeUnit.SECONDS.toMillis(maxFrontBufferSizeInSeconds);
    }

    /**
     * Calculate the next end of stream time. We need to calculate the next time stamp to check whether the video is
     * fully downloaded from the point to end-of-stream. If it is then, it is a downloaded corrupt-stream case and from
     * this timestamp to end-of-stream will be omitted from playback.
     *
     * @param streamIndex stream identifier
     * @param currentChunkIndex chunkIndex of current fragment downloaded
     * @return returns timestamp of next fragment to back from the downloaded corrupt chunk.
     */
    protected long getNextSafeVideoTimeStampInNanos(final StreamIndex streamIndex, final int currentChunkIndex) {
        checkInitialized();
        long nextSafeVideoTimeStampInNanos = INVALID_TIME;
        // If the current chunk is the last playable one, INVALID_TIME is returned and the caller
        // ends the stream.
        if (streamIndex.isLastPlayableChunk(currentChunkIndex)) {
            nextSafeVideoTimeStampInNanos = INVALID_TIME; // No playable chunk follows the current one
        } else {
            // find the position of next audio stream time stamp
            final long currentStartTime;
            int videoChunkIndex;

            // For a non-video stream, the start of its next chunk has to be mapped onto the video
            // timeline, since chunk boundaries of the two streams can differ.
            if (!streamIndex.isVideo()) {
                currentStartTime = streamIndex.getChunkTimeInNanos(currentChunkIndex + 1);
                videoChunkIndex = mVideoStreamIndex.getChunkIndexFromNanos(currentStartTime);
                nextSafeVideoTimeStampInNanos = mVideoStreamIndex.getChunkTimeInNanos(videoChunkIndex);
                // advances the video head until a corresponding position in the video-stream of audio's next chunk
                // timestamp is found.
                while (nextSafeVideoTimeStampInNanos < currentStartTime) {
                    if (!mVideoStreamIndex.isLastPlayableChunk(videoChunkIndex)) {
                        ++videoChunkIndex;
                    } else {
                        nextSafeVideoTimeStampInNanos = INVALID_TIME;
                        break;
                    }
                    nextSafeVideoTimeStampInNanos = mVideoStreamIndex.getChunkTimeInNanos(videoChunkIndex);
                }
            } else {
                // For the video stream itself, the next chunk's start time is already a video
                // boundary and is used as it is.
                nextSafeVideoTimeStampInNanos = streamIndex.getChunkTimeInNanos(currentChunkIndex + 1);
            }
        }
        return nextSafeVideoTimeStampInNanos;
    }

    @Override
    public SampleReadResult getNextSample(final SampleType type, final SampleHolder holder) throws MediaException {
        checkInitialized();
        SampleReadResult result;
        final SampleStream sampleStream = getStreamForType(type);
        if (sampleStream == null) {
            result = SampleReadResult.NO_STREAM_AVAILABLE;
        } else {
            try {
                // A normal read returns the stream's own result; only CorruptDataStreamException
                // is intercepted, and other exceptions propagate unchanged.
                result = sampleStream.readSampleToHolder(holder);
            } catch (final CorruptDataStreamException e) {
                final SmoothStreamingURI streamingURI = e.getURI();
                final long fragStartTimeInNanos = streamingURI.getPresentationTimeInNanos();
                final long fragDurationInNanos = streamingURI.getDurationInNanos();
                boolean isDownloadedContentInterrupted = false;
                // Asks how much downloaded content exists after the corrupt fragment ends; for a
                // fragment starting at 10 s and lasting 2 s, the query is made at 12 s, and any
                // positive amount counts as content to skip ahead to.
                if (mAccessor.getDownloadedTimeAfterPositionInNanos(fragStartTimeInNanos + fragDurationInNanos) > 0) {
                    // Downloaded content is available beyond the corrupted chunk.
                    isDownloadedContentInterrupted = true;
                }
                // Seeks to the next available downloaded content after the corrupted chunk.
                if ((!mContext.isDownload()) || (!isDownloadedContentInterrupted)) {
                    throw e.getCause();
                }

                // Locate the corrupt chunk and the next safe position to seek over to.
                final StreamIndex badStreamIndex = streamingURI.getStream();
                final int badChunkHeadIndex = streamingURI.getChunkIndex();
                final long badChunkHeadTimeStampInNanos = badStreamIndex.getChunkTimeInNanos(badChunkHeadIndex);

                final long seekAfterIndexPositionInNanos = getNextSafeVideoTimeStampInNanos(streamingURI.getStream(), streamingURI.getChunkIndex());
                final String logMsg;
                // With no safe chunk after the corrupt one, the read returns NO_MORE_DATA instead
                // of throwing, so playback ends at the bad chunk.
                if (seekAfterIndexPositionInNanos == INVALID_TIME) {
                    logMsg = "End of stream";
                    result = SampleReadResult.NO_MORE_DATA;
                } else {
                    logMsg = String.valueOf(seekAfterIndexPositionInNanos);
                    final String exceptionMessage
                            = String.format("Downloaded stream corrupt due to %s; Seeking from %s ns to %s ns",
                            e,
                            badChunkHeadTimeStampInNanos,
                            logMsg);
                    // The safe position goes through the same window clamp and video-boundary
                    // alignment as a normal seek before it is put into the seek-over exception,
                    // along with the bad chunk's start time and whether the bad fragment was audio
                    // or video.
                    final long timeWindowPositionInNanos = resolveToTimeWindow(seekAfterIndexPositionInNanos);
                    final long seekAfterVideoPositionInNanos = resolveTimeToVideoStreamBoundary(timeWindowPositionInNanos);
                    final StreamType streamType = streamingURI.isAudio() ? StreamType.AUDIO : StreamType.VIDEO;
                    throw new StreamSeekOverException(exceptionMessage,
                            ContentException.ContentError.DISK_ERROR,
                            e.getCause(),
                            streamType,
                            badChunkHeadTimeStampInNanos,
                            seekAfterVideoPositionInNanos);
                }
            }
        }
        return result;
    }

    @Override
    @Nonnull
    public VideoConfig getVideoConfig() {
        checkInitialized();
        final Manifest manifest = mContext.getManifest();
        // The aspect ratio is read from the manifest's video stream, not from the selected quality
        // level.
        double videoDAR = manifest.getVideoStream().getDisplayAspectRatio();
        final VideoQualityLevel videoQuality = mQualityConfiguration.getVideoQuality(mContext);
        // A ratio within 0.01 of -1 is replaced by the selected quality's maximum width over
        // maximum height, e.g. 1920 by 1080 gives about 1.778.
        if (Math.abs(1 + videoDAR) < 0.01) {
            videoDAR = (double) videoQuality.getMaxWidth() / videoQuality.getMaxHeight();
        }
        final VideoResolution resolution
                = new VideoResolution(videoQuality.getMaxWidth(), videoQuality.getMaxHeight(), videoDAR);
        // Quality levels are sorted relative to the video stream's consumption head, and the last
        // entry supplies the highest resolution reported in the config.
        final QualityLevel[] levels = manifest.getVideoStream().getSortedQualityLevels(
                mContext.getState().getConsumptionHead(manifest.getVideoStream().getIndex()));

        final VideoQualityLevel highQuality = (VideoQualityLevel) levels[levels.length - 1];
        final VideoResolution highestResolution
                = new VideoResolution(highQuality.getMaxWidth(), highQuality.getMaxHeight(), videoDAR);

        final String hexadecimalCodecData = videoQuality.getCodecData();
        SampleCodecData videoCodecData = null;

        // Codec data is optional: a null or empty hex string leaves it null in the config rather
        // than failing to parse.
        if (!Strings.isNullOrEmpty(hexadecimalCodecData)) {
            videoCodecData = SampleCodecData.fromHexString(hexadecimalCodecData);
        }
        // A manifest with no dynamic flag set is treated as not dynamic.
        final Boolean manifestIsDynamic = manifest.isDynamic();
        final VideoConfig config = new VideoConfig(videoQuality.getFourCC(),
                resolution,
                highestResolution,
                videoCodecData,
                manifest.isHdr(),
                manifestIsDynamic != null ? manifestIsDynamic.booleanValue() : false,
                videoDAR,
                videoQuality.getFrameRate());
        return config;
    }

    @Override
    public boolean hasDownloadErrors() {
        checkInitialized();
        // Download error and content-view update status both come directly from the content
        // accessor.
        return mAccessor.hasDownloadErrors();
    }

    @Override
    public boolean hasUpdatesForContentView() {
        checkInitialized();
        return mAccessor.hasUpdatesForContentView();
    }

    /**
     * Initialize this protocol with the supplied parameters. Must be called before any other calls to the protocol
     * are performed.
     *
     * @param context The content session context to be used by this protocol.
     * @param accessor The accessor to be used by this protocol.
     * @param readyToWatch The readyToWatch to be used by this protocol.
     */
    @Override
    public void initialize(@Nonnull final ContentSessionContext context,
            @Nonnull
            final ContentAccessor accessor,
            @Nonnull
            final ReadyToWatch readyToWatch) {
        // The context must be assigned first, because the stream selections and all three stream
        // factory calls read from it.
        mContext = context;
        mVideoStreamIndex = mContext.getStreamSelections().getVideoStream();
        mAudioStreamIndex = mContext.getStreamSelections().getAudioStream();
        mAccessor = accessor;
        mReadyToWatch = readyToWatch;

        mVideoStream = mStreamFactory.newVideoStream(mContext, mAccessor);
        mAudioStream = mStreamFactory.newAudioStream(mContext, mAccessor);
        mSubtitleStream = mStreamFactory.newSubtitleStream(mContext, mAccessor);

        // The flag is set last, so the protocol only counts as initialized once every stream has
        // been created.
        mIsInitialized = true;
    }

    @Override
    public boolean isDownload() {
        checkInitialized();
        return mContext.isDownload();
    }

    @Override
    public boolean isEncryptedContent() {
        checkInitialized();
        return mContext.getManifest().isEncrypted();
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        checkInitialized();
        // Subtitle support depends on whether a subtitle stream was selected, not on whether the
        // factory produced a subtitle sample stream.
        return (mContext.getStreamSelections().getSubtitleStream() != null);
    }

    @Override
    public void onBufferingStart() {
        // Buffering start and stop are passed to the session's quality-of-experience evaluator,
        // without an initialization check.
        mContext.getQoeEvaluator().onBufferingStart();
    }

    @Override
    public void onBufferingStop() {
        mContext.getQoeEvaluator().onBufferingStop();
    }

    @Override
    public void releaseFragment(final SampleType type, final SampleHolder holder) {
        // A subtitle request with no subtitle stream releases nothing; an unsupported sample type
        // throws from getStreamForType.
        final SampleStream sampleStream = getStreamForType(type);
        if (null != sampleStream) {
            sampleStream.releaseFragment();
        }
    }

    @VisibleForTesting
    long resolveTimeToVideoStreamBoundary(final long timeInNanos) throws ContentException {
        // Negative positions throw IllegalArgumentException; otherwise the time is aligned using
        // both the video and the audio stream index, and both positions are logged.
        Preconditions.checkArgument(timeInNanos >= 0, "Negative seek position %s", timeInNanos);
        final long resolvedTimeInNanos
                = StreamingUtils.resolveTimeToVideoStreamBoundary(timeInNanos, mVideoStreamIndex, mAudioStreamIndex);
        DLog.logf("Original seek position %s nanoseconds, calculated position = %s nanoseconds",
                timeInNanos,
                resolvedTimeInNanos);
        return resolvedTimeInNanos;
    }

    /**
     * For live streams, resolves positionInNanos to the media time window boundary; otherwise returns
     * positionInNanos untouched.
     *
     * @param positionInNanos Position to resolve to media range
     *
     * @return Position to start watching from in nanoseconds
     * @throws ContentException
     */
    long resolveToTimeWindow(final long positionInNanos) throws ContentException {
        // Only live streams are clamped to the media time window held in the session state; for
        // on-demand content a non-negative position passes through unchanged.
        Preconditions.checkArgument(positionInNanos >= 0, "Negative position %s", positionInNanos);

        final long resolvedPositionInNanos;
        if (mContext.getSpecification().isLiveStream()) {
            resolvedPositionInNanos = mContext.getState().resolveToMediaTimeWindowBoundary(positionInNanos, false);
        } else {
            resolvedPositionInNanos = positionInNanos;
        }
        return resolvedPositionInNanos;
    }

    @Override
    public TimeSpan seekTo(final TimeSpan seekPositionTimeSpan, final boolean overSeek) throws ContentException {
        checkInitialized();
        final TimeSpan returnedSeekPositionTimeSpan;
        final long seekPositionInNanos = seekPositionTimeSpan.getTotalNanoSeconds();
        // A seek-over skips the live time-window clamp: the streams seek to the exact requested
        // time, and only the reported play position is aligned to a video boundary. The chunk
        // indexes are logged for both the video and the audio stream.
        if (overSeek) {
            DLog.warnf("Protocol seek-over to exact seek position: %s, translates to videoChunkIndex: %s audioChunkIndex: %s",
                    seekPositionInNanos,
                    mVideoStreamIndex.getChunkIndexFromNanos(seekPositionInNanos),
                    mAudioStreamIndex.getChunkIndexFromNanos(seekPositionInNanos));
            mVideoStream.seekToNanos(seekPositionInNanos);
            mAudioStream.seekToNanos(seekPositionInNanos);
            if (mSubtitleStream != null) {
                mSubtitleStream.seekToNanos(seekPositionInNanos);
            }
            // Streams seek to the exact position; the reported play position is resolved to the video boundary
            final long resolvedPositionInNanos = resolveTimeToVideoStreamBoundary(seekPositionInNanos);
            setPlayPositionInNanos(resolvedPositionInNanos);
            returnedSeekPositionTimeSpan = new TimeSpan(resolvedPositionInNanos);
        } else {
            // A normal seek clamps, then aligns, stores the play position, and then moves every
            // stream to that same aligned time, so the streams and the reported position agree.
            final long validSeekPositionInNanos = resolveToTimeWindow(seekPositionInNanos);
            final long resolvedPositionInNanos = resolveTimeToVideoStreamBoundary(validSeekPositionInNanos);
            setPlayPositionInNanos(resolvedPositionInNanos);
            mVideoStream.seekToNanos(resolvedPositionInNanos);
            mAudioStream.seekToNanos(resolvedPositionInNanos);
            if (null != mSubtitleStream) {
                mSubtitleStream.seekToNanos(resolvedPositionInNanos);
            }
            returnedSeekPositionTimeSpan = new TimeSpan(resolvedPositionInNanos);
        }

        return returnedSeekPositionTimeSpan;
    }

    @Override
    public void setPlayPositionInNanos(final long positionInNanos) {
        checkInitialized();
        // The play position lives in the shared session state, where other components of the
        // session read it.
        mContext.getState().setPlayPositionInNanos(positionInNanos);
    }

    @Override
    public TimeSpan start(final TimeSpan seekPositionTimeSpan) throws ContentException {
        checkInitialized();
        final long seekPositionInNanos = seekPositionTimeSpan.getTotalNanoSeconds();
        // Start resolves the position the same way as a normal seek, but starts only the video and
        // audio streams; the subtitle stream is started separately through startStream.
        final long validPositionInNanos = resolveToTimeWindow(seekPositionInNanos);
        final long resolvedPositionInNanos = resolveTimeToVideoStreamBoundary(validPositionInNanos);
        setPlayPositionInNanos(resolvedPositionInNanos);
        mVideoStream.startAtNanos(resolvedPositionInNanos);
        mAudioStream.startAtNanos(resolvedPositionInNanos);
        // Registering here and removing in stop means event messages reach the event bus only
        // while the session is running.
        mMp4FragmentParser.addEventMessageListener(mFragmentEventMessageListener);
        return new TimeSpan(resolvedPositionInNanos);
    }

    @Override
    public void startStream(@Nonnull final StreamType streamType, final long startTimeInNanos) {
        Preconditions.checkNotNull(streamType, "streamType");
        // Audio and video are rejected with IllegalArgumentException because they are driven only
        // by start, seekTo and stop; any other type starts the subtitle stream, if there is one.
        Preconditions.checkArgument(streamType != StreamType.AUDIO && streamType != StreamType.VIDEO,
                "streamType should not be audio/video");
        // Only the subtitle stream can be started on its own.
        if (mSubtitleStream != null) {
            mSubtitleStream.startAtNanos(startTimeInNanos);
        }
    }

    @Override
    public void stop() {
        checkInitialized();
        DLog.logf("Stopping SmoothStreamingSession.");
        // Audio, then video, then the optional subtitle stream are stopped before the parser loses
        // its listener and is released.
        mAudioStream.stop();
        mVideoStream.stop();
        if (mSubtitleStream != null) {
            mSubtitleStream.stop();
        }
        mMp4FragmentParser.removeEventMessageListener(mFragmentEventMessageListener);
        mMp4FragmentParser.release();
    }

    @Override
    public void stopStream(@Nonnull final StreamType streamType) {
        Preconditions.checkNotNull(streamType, "streamType");
        // Mirrors startStream: audio and video cannot be stopped on their own, and any other type
        // stops the subtitle stream if one exists.
        Preconditions.checkArgument(streamType != StreamType.AUDIO && streamType != StreamType.VIDEO,
                "streamType should not be audio/video");
        // Only the subtitle stream can be stopped on its own.
        if (mSubtitleStream != null) {
            mSubtitleStream.stop();
        }
    }

    /**
     * Inner class so it can reach the outer event bus; each parsed event message is posted to the
     * bus one at a time, in the order received.
     */
    private class FragmentEventMessageListener implements Mp4FragmentParser.EventMessageListener {
        @Override
        public void onEventMessage(@Nonnull final Collection<EventMessage> mp4Events) {
            for (final EventMessage eventMessage : mp4Events) {
                mContentManagementEventBus.postEvent(eventMessage);
            }
        }
    }

}
