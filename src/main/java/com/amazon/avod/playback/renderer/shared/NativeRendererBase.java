/*
 * Feeds audio and video samples to a native renderer through a JNI bridge. It also decides, from
 * the queued bytes and the buffered time, which sample type to request next and whether playback
 * can start or continue. Samples go through submitSample to one of two stream handlers. Queue
 * counts, timestamps and fps are read back through a status object bound to a native statistics
 * buffer. The calls must run in order: initialize takes the process-wide native ownership, creates
 * the native renderer and binds that buffer; configureStreamHandlers chooses and initializes the
 * handlers; dispose pauses, flushes and terminates on the executor and then releases ownership.
 * The flags mIsInitialized and mIsFlushed are shared state: the first gates region and zoom
 * updates, and the second makes the next submitted sample set the timestamps that buffered time is
 * measured from.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator.VideoRegionChangeListener;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import static com.amazon.avod.playback.sampling.SampleType.AUDIO_SAMPLE;
import static com.amazon.avod.playback.sampling.SampleType.VIDEO_SAMPLE;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Base class containing logic that is shared by renderers that are implemented through the
 * Native code layer of AIV
 */
@NotThreadSafe
public abstract class NativeRendererBase implements VideoRenderer {

    /**
     * Queued bytes must stay below this fraction of a handler's buffer size for
     * hasSpaceForMoreSamples to report room; with a 400-byte buffer, 300 queued bytes gives
     * exactly 0.75, which is not below it, so no more samples are requested.
     */
    private static final double BUFFERING_FULLNESS_RATIO = 0.75;
    private static final String EMPTY_DEBUG_INFO = "";

    /**
     * Holds a single listener: addListener replaces any earlier one, and passing null clears it.
     */
    @Nullable private RendererPerformanceEventListener mPerformanceListener;
    /**
     * Reports nothing meaningful until initialize binds it to the native statistics buffer with
     * init.
     */
    protected final NativePlaybackStatus mPlaybackStatus = new NativePlaybackStatus();
    /**
     * Set at the end of initialize and cleared on the executor thread during dispose; while false,
     * region callbacks, setVideoRegion and setZoomLevel do nothing, and
     * getLastRenderedTimeStampInNanos returns 0.
     */
    private boolean mIsInitialized = false;
    /**
     * True only while this instance holds the ownership returned by acquireOwnership; dispose
     * checks and clears it first, so each acquisition is released at most once.
     */
    private boolean mIsNativeOwnershipAcquired = false;
    private final ExecutorService mExecutor;
    protected final NativeRendererJniBase mRendererJni;
    protected final ZoomCalculator mZoomCalculator;
    private final PlaybackConfig mPlaybackConfiguration;
    private final MediaDefaultConfiguration mMediaDefaultConfiguration;
    private final VideoRegionInterpolator mRegionInterpolator;
    private final long mBufferedTimeRequiredToStartPlaybackInNanoseconds;
    private final long mBufferedTimeRequiredToContinuePlaybackInNanoseconds;
    private final boolean mIsRendererBufferStatsEnabled;
    protected VideoRegion mVideoRegion;
    /**
     * Starts true, and flush and initialize set it true again, so that the next submitted sample
     * sets the last-passed timestamps; submitSample clears it.
     */
    private AtomicBoolean mIsFlushed = new AtomicBoolean(true);
    /**
     * Both handlers start as plain NativeStreamHandler instances; configureStreamHandlers may swap
     * both for zero-copy handlers before it initializes them.
     */
    private StreamHandlerBase mAudioHandler;
    private StreamHandlerBase mVideoHandler;

    /**
     * The constructor registers this with the interpolator, and it pushes each interpolated region
     * to the native layer, but only after initialize; a native failure is logged rather than
     * thrown, because the callback declares no exception.
     */
    private final VideoRegionChangeListener mRegionChangeListener = new VideoRegionChangeListener() {
        @Override
        public void onVideoRegionChanged(@Nonnull final VideoRegion videoRegion) {
            if (mIsInitialized) {
                try {
                    mRendererJni.setVideoRegion(videoRegion.getFromLeft(),
                            videoRegion.getFromTop(),
                            videoRegion.getWidth(),
                            videoRegion.getHeight());
                } catch (final PlaybackException e) {
                    DLog.exceptionf(e, "Failed to resize video surface from region changed callback: %s", videoRegion);
                }
            }
        }
    };

    protected NativeRendererBase(
            @Nonnull final ExecutorService executor,
            @Nonnull final PlaybackConfig playbackConfiguration,
            @Nonnull final VideoRegionInterpolator regionInterpolator,
            @Nonnull final ZoomCalculator zoomCalculator,
            @Nonnull final NativeRendererJniBase rendererJni,
            @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration)
    {
        mZoomCalculator = checkNotNull(zoomCalculator, "zoomCalculator");
        mRendererJni = checkNotNull(rendererJni, "rendererJni");
        mPlaybackConfiguration = checkNotNull(playbackConfiguration, "playbackConfig");
        mRegionInterpolator = checkNotNull(regionInterpolator, "regionInterpolator");
        mExecutor = checkNotNull(executor, "executor");
        mMediaDefaultConfiguration = checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");

        mRegionInterpolator.setListener(mRegionChangeListener);

        // The durations are converted to nanoseconds once, so later buffered-time checks are plain
        // long subtractions and comparisons.
        mBufferedTimeRequiredToStartPlaybackInNanoseconds =
                mPlaybackConfiguration.getRequiredNativeBufferForStartPlayback().getTotalNanoSeconds();
        mBufferedTimeRequiredToContinuePlaybackInNanoseconds =
                mPlaybackConfiguration.getRequiredNativeBufferForContinuePlayback().getTotalNanoSeconds();
        mIsRendererBufferStatsEnabled = mPlaybackConfiguration.isRendererBufferStatsEnabled();
        mAudioHandler = new NativeStreamHandler();
        mVideoHandler = new NativeStreamHandler();
        // Region for the full screen size, used until configureOutputDisplay, setZoomLevel or
        // setVideoRegion replaces it.
        mVideoRegion = mZoomCalculator.getVideoRegionForScreenSize();
    }

    /**
     * Decode time of the last submitted sample minus the status object's last passed timestamp;
     * with 12 s submitted and 10 s passed, 2 s is buffered. The result can be negative, which
     * getRendererBufferStats clamps to zero.
     */
    private long getBufferedTimeInNanos(@Nonnull final SampleType type) {
        return getHandler(type).getLastSubmittedDecodeTimeInNanos()
                - mPlaybackStatus.getLastTimeStampPassedToRendererInNanos(type);
    }

    /**
     * Any type other than VIDEO_SAMPLE, including null, goes to the audio handler.
     */
    private StreamHandlerBase getHandler(final SampleType type) {
        return type == VIDEO_SAMPLE ? mVideoHandler : mAudioHandler;
    }

    /**
     * Same difference as getBufferedTimeInNanos; a buffered time exactly equal to the threshold
     * counts as enough.
     */
    private boolean hasEnoughBufferedTime(final SampleType type,
            final long bufferedTimeRequiredInNanos) {
        return getHandler(type).getLastSubmittedDecodeTimeInNanos()
                - mPlaybackStatus.getLastTimeStampPassedToRendererInNanos(type)
                >= bufferedTimeRequiredInNanos;
    }

    /**
     * Both types are always checked, and more samples are needed when either one asks for them.
     */
    private boolean needsMoreSamples(final long bufferedTimeRequiredInNanos) {
        final boolean needsMoreAudioSamples =
                needsMoreSamplesOfType(bufferedTimeRequiredInNanos, AUDIO_SAMPLE);
        final boolean needsMoreVideoSamples =
                needsMoreSamplesOfType(bufferedTimeRequiredInNanos, VIDEO_SAMPLE);
        return (needsMoreAudioSamples || needsMoreVideoSamples);
    }

    private boolean needsMoreSamplesOfType(final long bufferedTimeRequiredInNanos,
            final SampleType type) {
        // As long as the number of bytes is below some threshold, request more samples until
        // the buffered time is more than bufferedTimeRequiredInNanos.
        final boolean needsMoreSamples =
                !hasEnoughBufferedTime(type, bufferedTimeRequiredInNanos);
        // A type that is short on buffered time is still not asked for more once its byte queue
        // reaches the fullness ratio, so byte room limits requests ahead of time.
        final boolean canAddMoreSamples = hasSpaceForMoreSamples(type);
        return (needsMoreSamples && canAddMoreSamples);
    }

    @Override
    public void addListener(final @Nullable RendererPerformanceEventListener listener) {
        mPerformanceListener = listener;
    }

    /* DRM configuration */

    /**
     * Configure decryption parameters for a PlayReady encrypted stream.
     * @param encryptionData the DRM (PlayReady) encryption data
     * @param initData unused
     * @param kid unused
     * @param keyUri unused
     * @param drmScheme the DRM Scheme to use
     * @throws PlaybackException for errors in the playback system
     */
    @Override
    public void configureDecryption(
            final byte[] encryptionData, // The (PlayReady) header
            @Nullable final byte[] initData, // Unused
            @Nullable final byte[] kid, // Unused
            @Nullable final String keyUri, // Unused
            @Nonnull final DrmScheme drmScheme) throws PlaybackException {

        checkNotNull(encryptionData, "encryptionData");
        checkNotNull(drmScheme, "drmScheme");

        try {
            // The header bytes are decoded as UTF-16LE only for this log line; an encoding failure
            // is logged and configuration goes on.
            DLog.devf("Setting PlayReady header: %s", new String(encryptionData, "UTF-16LE"));
        } catch (final UnsupportedEncodingException e) {
            DLog.exceptionf(e);
        }

        // Setup the variables for the JNI call to be able to configure decryption.
        mRendererJni.setDrmHeader(encryptionData);

        // Runs right after setDrmHeader on the calling thread, before the method returns.
        mRendererJni.waitForSetDrmHeader();
    }

    @Override
    public void configureOutputDisplay(final VideoRenderingSettings videoRenderingSettings) throws PlaybackException {
        // The zoom level picks the region, the interpolator starts from it without animation, and
        // the native renderer gets it directly, without the mIsInitialized check that the region
        // setters use.
        final PlaybackZoomLevel zoomLevel = videoRenderingSettings.getPlaybackZoomLevel();
        mVideoRegion = mZoomCalculator.getVideoRegion(zoomLevel);
        mRegionInterpolator.setInitialRegion(mVideoRegion);
        mRendererJni.setVideoRegion(mVideoRegion.getFromLeft(), mVideoRegion.getFromTop(), mVideoRegion.getWidth(), mVideoRegion.getHeight());
    }

    protected void configureStreamHandlers(final VideoConfig videoConfig, final AudioConfig audioConfig) throws PlaybackException {
        // Zero-copy handlers are used only when both configuration flags are on; the swap happens
        // before initialize, so the new handlers are the ones initialized, and otherwise the
        // constructor's handlers are kept.
        if (mMediaDefaultConfiguration.isOmxIlZeroMemCopyEnabled()
                && mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed()) {
            mAudioHandler = new NativeStreamHandlerWithZeroMemoryCopy();
            mVideoHandler = new NativeStreamHandlerWithZeroMemoryCopy();
        }
        DLog.logf("Initializing AudioStreamHandler with AudioConfig=%s", audioConfig);
        mAudioHandler.initialize(AUDIO_SAMPLE, new AudioTrackAdapter(), audioConfig, mRendererJni);
        DLog.logf("Initializing VideoStreamHandler with VideoConfig=%s", videoConfig);
        mVideoHandler.initialize(VIDEO_SAMPLE, new VideoTrackAdapter(), videoConfig, mRendererJni);
        // The zoom calculator needs the stream's resolution before later getVideoRegion calls.
        mZoomCalculator.setVideoResolution(videoConfig.getVideoResolution());
    }

    /**
     * Cleans up when reuse is disabled or when ownership is not transferred; otherwise it returns
     * at once, leaving the native renderer and ownership in place.
     */
    @Override
    public void dispose(final boolean transferResourceOwnership) {
        // Stop the decoders, if appropriate, and release the single-allowed-access semaphore.
        if (!mPlaybackConfiguration.isRendererReuseEnabled() || !transferResourceOwnership) {

            // After pausing the renderer, flush the stream handlers, then terminate.

            final CountDownLatch countDownLatch = new CountDownLatch(1);
            // Runs on the executor; the finally block makes terminateRenderer and countDown run
            // even when pausing throws.
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DLog.logf("Pausing native renderer");
                        if (mIsInitialized) {
                            mRendererJni.pauseRenderer();
                        }
                    } catch (final PlaybackException e) {
                        DLog.exceptionf(e, "Pausing the native renderer");
                    } finally {
                        // Handlers are flushed and the flag cleared only if initialize had
                        // completed, but terminateRenderer runs in every case.
                        if (mIsInitialized) {
                            mAudioHandler.flush();
                            mVideoHandler.flush();
                            mIsInitialized = false;
                        }
                        DLog.logf("Terminating native renderer");
                        mRendererJni.terminateRenderer();
                        countDownLatch.countDown();
                    }
                }
            });

            try {
                // Waits at most the configured timeout; a timeout or an interrupt is only logged,
                // and ownership is still released below even if termination has not finished.
                final boolean didTerminateOnTime = countDownLatch.await(
                        mPlaybackConfiguration.getRendererTerminationTimeout().getTotalMilliseconds(),
                        TimeUnit.MILLISECONDS);
                if (!didTerminateOnTime) {
                    DLog.errorf("Renderer termination timed out.");
                }
            } catch (final InterruptedException ex) {
                DLog.errorf("Renderer termination interrupted.");
            }

            if (mIsNativeOwnershipAcquired) {
                mIsNativeOwnershipAcquired = false;
                NativeRendererJniBase.releaseOwnership();
            }
        }
    }

    @Override
    public void flush() throws PlaybackException {
        DLog.logf("Flushing renderer");
        // Handler queues are cleared before the native renderer, and mIsFlushed is then set so
        // that the next sample sets the timestamps again.
        mAudioHandler.flush();
        mVideoHandler.flush();
        // Flush the renderer.
        mRendererJni.flushRenderer();
        // Used to set the initial timestamp for rendered samples.
        mIsFlushed.set(true);
    }

    @Override
    public int getBitrate(final SampleType type) {
        return mPlaybackStatus.getBitrate(type);
    }

    @Override
    @Nonnull
    public String getCodecInfo() {
        // Returns the runtime class description, so subclasses report their own class.
        return this.getClass().toString();
    }

    @Override
    public long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException {
        // Returns 0 before initialize and after dispose, without reading the status object.
        return mIsInitialized ? mPlaybackStatus.getLastRenderedTimeStampInNanos() : 0;
    }

    @Override
    public long getLastTimeStampPassedToRendererInNanos(final SampleType type) {
        // Reads the handler's submitted decode time, not the status value that
        // getBufferedTimeInNanos subtracts.
        return getHandler(type).getLastSubmittedDecodeTimeInNanos();
    }

    @Nullable
    protected RendererPerformanceEventListener getPerformanceListener() {
        return mPerformanceListener;
    }

    @Nonnull
    protected List<Buffer> getRendererBufferStats() {
        final ImmutableList<Buffer> rendererBufferStats;
        // When enabled, returns two entries, video then audio, with time in milliseconds and bytes
        // all clamped at zero, so a buffered time of -5 ms reports 0; when disabled, returns an
        // empty list.
        if (mIsRendererBufferStatsEnabled) {
            final Buffer.Builder videoBufferBuilder = new Buffer.Builder();
            videoBufferBuilder.type(Buffer.Type.Video);
            videoBufferBuilder.timeAvailable(TimeUnit.NANOSECONDS.toMillis(Math.max(
                    getBufferedTimeInNanos(VIDEO_SAMPLE), 0L)));
            videoBufferBuilder.bytesAvailable(Math.max(mPlaybackStatus.getNumberOfBytesInQueue(VIDEO_SAMPLE), 0L));
            videoBufferBuilder.bytesCapacity(Math.max(
                    getHandler(VIDEO_SAMPLE).getBufferSize(),
                    0));

            final Buffer.Builder audioBufferBuilder = new Buffer.Builder();
            audioBufferBuilder.type(Buffer.Type.Audio);
            audioBufferBuilder.timeAvailable(TimeUnit.NANOSECONDS.toMillis(Math.max(
                    getBufferedTimeInNanos(AUDIO_SAMPLE), 0L)));
            audioBufferBuilder.bytesAvailable(Math.max(mPlaybackStatus.getNumberOfBytesInQueue(AUDIO_SAMPLE), 0L));
            audioBufferBuilder.bytesCapacity(Math.max(
                    getHandler(AUDIO_SAMPLE).getBufferSize(),
                    0));

            rendererBufferStats = ImmutableList.of(videoBufferBuilder.build(), audioBufferBuilder.build());
        } else {
            rendererBufferStats = ImmutableList.of();
        }

        return rendererBufferStats;
    }

    @Override
    @Nonnull
    public String getRendererDebugInfo() {
        return EMPTY_DEBUG_INFO;
    }

    @Override
    @Nonnull
    public RendererPerformanceData getRendererPerformanceData() {
        // Only the video delivery fps goes into the performance data.
        return new RendererPerformanceData(mPlaybackStatus.getDeliveryFPS(VIDEO_SAMPLE), getRendererBufferStats());
    }

    @Override
    public SampleType getRequiredNextSampleType() {
        // Null when neither type has room. When only one has room, that type is returned. When
        // both do, the type with the earlier last submitted decode time is returned, and a tie
        // goes to video: audio at 4 s and video at 5 s returns audio, which keeps the two streams
        // interleaved in decode order.
        final boolean requireAudio = hasSpaceForMoreSamples(AUDIO_SAMPLE);
        final boolean requireVideo = hasSpaceForMoreSamples(VIDEO_SAMPLE);

        final SampleType requiredSampleType;
        if (!requireAudio && !requireVideo) {
            requiredSampleType = null;
        } else if (!requireAudio) {
            requiredSampleType = VIDEO_SAMPLE;
        } else if (!requireVideo) {
            requiredSampleType = AUDIO_SAMPLE;
        } else if (mAudioHandler.getLastSubmittedDecodeTimeInNanos() < mVideoHandler.getLastSubmittedDecodeTimeInNanos()) {
            // this last condition requires that we don't get samples out of order
            requiredSampleType = AUDIO_SAMPLE;
        } else {
            requiredSampleType = VIDEO_SAMPLE;
        }

        return requiredSampleType;
    }

    @Override
    @Nonnull
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Override
    public boolean hasSpaceForMoreSamples(final SampleType type) {
        // A handler that reports done never has room; the 1.0 forces floating-point division, so
        // 300 of 400 bytes gives 0.75 rather than integer 0.
        final StreamHandlerBase handler = getHandler(type);
        // Request more samples as long as the queued bytes stay below BUFFERING_FULLNESS_RATIO
        // of the buffer size.
        return !handler.isDone() && (1.0 * mPlaybackStatus.getNumberOfBytesInQueue(type) / handler.getBufferSize()) < BUFFERING_FULLNESS_RATIO;
    }

    @Override
    public boolean haveStreamsReachedEnd() {
        return mPlaybackStatus.haveStreamsReachedEnd();
    }

    protected int initialize( final int audioMaxInputSize, final int videoMaxInputSize,
            final String audioMimeType, final String videoMimeType,
            final boolean usePlayoutTimeQueue) throws PlaybackException {
        // acquire this Native Renderer instance exclusively.
        if (!mIsInitialized || !mIsNativeOwnershipAcquired) {
            // Fails if the renderer is already initialized.
            checkState(!mIsInitialized);
            mIsNativeOwnershipAcquired = NativeRendererJniBase.acquireOwnership();
        }
        // Mime type strings are mapped to the integer codec types that createRenderer expects.
        final int audioCodecType = NativeCodecTypes.valueOf(audioMimeType);
        final int videoCodecType = NativeCodecTypes.valueOf(videoMimeType);
        // create native codecs.
        final int outputId = mRendererJni.createRenderer(
                audioMaxInputSize,
                videoMaxInputSize,
                audioCodecType,
                videoCodecType,
                usePlayoutTimeQueue);
        // initialize the playback status object.
        final ByteBuffer byteBuffer = mRendererJni.getStatisticsBuffer();
        // The status object must be bound to the native statistics buffer before any buffered-time
        // or queue query returns real data.
        mPlaybackStatus.init(byteBuffer);
        // playback starts from a flushed state.
        mIsFlushed.set(true);
        // Set only after every native step has succeeded, so a thrown PlaybackException leaves the
        // renderer marked as not initialized.
        mIsInitialized = true;
        return outputId;
    }

    @Override
    public boolean isOutOfSamples() {
        // Unlike needsMoreSamples, byte room is ignored here: either type falling below the
        // continue threshold means playback is out of samples.
        return !hasEnoughBufferedTime(AUDIO_SAMPLE, mBufferedTimeRequiredToContinuePlaybackInNanoseconds)
                || !hasEnoughBufferedTime(VIDEO_SAMPLE, mBufferedTimeRequiredToContinuePlaybackInNanoseconds);
    }

    @Override
    public boolean needsMoreSamplesToContinuePlaying() {
        // Uses the continue threshold, which is taken from configuration separately from the start
        // threshold.
        return needsMoreSamples(mBufferedTimeRequiredToContinuePlaybackInNanoseconds);
    }

    @Override
    public boolean needsMoreSamplesToStartPlaying() {
        return needsMoreSamples(mBufferedTimeRequiredToStartPlaybackInNanoseconds);
    }

    @Override
    public void pause() throws PlaybackException {
        mRendererJni.pauseRenderer();
        // The queue counts are read only for the log line.
        final long numberOfAudioSamples = mPlaybackStatus.getNumberOfSamplesInQueue(AUDIO_SAMPLE);
        final long numberOfVideoSamples = mPlaybackStatus.getNumberOfSamplesInQueue(VIDEO_SAMPLE);
        DLog.logf("Video renderer paused: queued audio samples = %s, video = %s",
                numberOfAudioSamples, numberOfVideoSamples);
    }

    @Override
    public void recreateAudioTrack() throws PlaybackException {
        // No-op.
    }

    @Override
    public void resume() throws PlaybackException {
        DLog.logf("Resuming renderer");
        mRendererJni.resumeRenderer();
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegion videoRegion) {
        // Before initialize the region is dropped, not stored; after it, the region is stored and
        // set as the interpolator target without animation.
        if (mIsInitialized) {
            mVideoRegion = videoRegion;
            mRegionInterpolator.setTarget(mVideoRegion, false);
        } else {
            DLog.warnf("Called before the native video renderer was initialized");
        }
    }

    @Override
    public void setVolume(final float volume) {
        // Unused
    }

    @Override
    public void setZoomLevel(final PlaybackZoomLevel zoomLevel, final boolean animated) throws PlaybackException {
        // The region computed from the zoom level is passed to the interpolator, which animates
        // when asked; the registered listener pushes each step to the native layer.
        if (mIsInitialized) {
            DLog.logf("Set zoom level to %s with ratio: %s", zoomLevel.getZoomLevel(), zoomLevel.getZoomRatio());
            mVideoRegion = mZoomCalculator.getVideoRegion(zoomLevel);
            DLog.logf("Updated video region to: %s", mVideoRegion.toString());
            mRegionInterpolator.setTarget(mVideoRegion, animated);
        } else {
            DLog.warnf("Called before the native video renderer was initialized");
        }
    }

    @Override
    public void submitSample(final SampleHolder sampleHolder) throws PlaybackException {
        // need to set the time of the first sample passed to renderer when renderer was flushed
        final StreamHandlerBase streamHandler = getHandler(sampleHolder.getType());
        // The sample goes to the handler for its type first, so if the handler throws, mIsFlushed
        // stays set.
        streamHandler.submitSample(sampleHolder);
        // we received the first sample.
        if (mIsFlushed.compareAndSet(true, false)) {
            mPlaybackStatus.setLastTimeStampPassedToRenderInNanos(AUDIO_SAMPLE, sampleHolder.getDecodeTime());
            mPlaybackStatus.setLastTimeStampPassedToRenderInNanos(VIDEO_SAMPLE, sampleHolder.getDecodeTime());
        }
    }
}
