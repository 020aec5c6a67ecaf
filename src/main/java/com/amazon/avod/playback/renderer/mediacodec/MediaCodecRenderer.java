/*
 * Drives Android MediaCodec playback. configureCodecs builds one buffering MediaSource and one
 * MediaPipeline per track and stores them in an enum map; submitSample fills those buffers. resume
 * configures the pipelines once, starts the shared MediaClock and, for synchronous pipelines,
 * submits looping feed and drain tasks to the executor. pause stops the clock, clears the running
 * flag those tasks poll, waits for them and stops the pipelines, while dispose releases
 * everything. Buffer-level queries pick the next sample type and decide whether enough media is
 * buffered, and configureOutputDisplay takes or creates the video Surface and sizes it through the
 * ZoomCalculator.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.drm.DrmCryptoSession;
import com.amazon.avod.media.drm.DrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.pipeline.MediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.media.playback.pipeline.PipelineTaskType;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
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
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MediaCodec based implementation of the VideoRenderer for Android.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@NotThreadSafe
public class MediaCodecRenderer implements VideoRenderer, VideoRegionInterpolator.VideoRegionChangeListener {
    /**
     * The encapsulation of track data used by this renderer.
     */
    private static final class MediaTrackData {
        /**
         * Format built from the track config; resume hands it to MediaPipeline.configure the first
         * time it runs.
         */
        private final MediaFormat mFormat;
        /**
         * Buffering source that submitSample writes into and that is handed to the pipeline when
         * it is created; buffered time, capacity and end-of-stream queries all read it.
         */
        private final MediaSource mBuffer;
        /**
         * Pipeline that owns the codec for this track; the feed and drain tasks of the track share
         * it.
         */
        private final MediaPipeline mPipeline;

        /**
         * No null checks here; configureCodecs is the only caller and passes objects it has just
         * created.
         */
        public MediaTrackData(@Nonnull final MediaFormat format, @Nonnull final MediaSource buffer, @Nonnull final MediaPipeline pipeline) {
            mBuffer = buffer;
            mFormat = format;
            mPipeline = pipeline;
        }
    }

    /**
     * Pipeline task which moves data through a MediaPipeline.
     */
    @VisibleForTesting
    final class PipelineTask implements Callable<Void> {
        /**
         * Pipeline whose executePipelineTask is called once per tick; the feed and drain task of
         * the same track share one pipeline.
         */
        private final MediaPipeline mMediaPipeline;
        private final PipelineTaskType mPipelineTaskType;

        /**
         * Both arguments must be non-null, or Preconditions throws NullPointerException at
         * construction.
         */
        PipelineTask(@Nonnull final MediaPipeline mediaPipeline, final PipelineTaskType pipelineTaskType) {
            mMediaPipeline = Preconditions.checkNotNull(mediaPipeline, "mediaPipeline");
            mPipelineTaskType = Preconditions.checkNotNull(pipelineTaskType, "pipelineTaskType");
        }

        @Override
        public Void call() {
            // Renames the pooled executor thread so thread dumps show which track and step it is
            // running.
            Thread.currentThread().setName(getTaskName());
            // Loops until pause clears the volatile mIsRunning. Each pass runs one pipeline step
            // and then sleeps mTickIntervalMillis, which the constructor requires to be positive.
            while(mIsRunning) {
                try {
                    mMediaPipeline.executePipelineTask(mPipelineTaskType);
                    // The sleep paces the loop; with a 10 ms interval each task runs at most about
                    // 100 steps per second.
                    Thread.sleep(mTickIntervalMillis);
                } catch (final PlaybackException pe) {
                    // The exception is stored for checkRendererError and ends only this task; the
                    // other tasks keep looping until pause, and a later failure in another task
                    // overwrites the stored value.
                    mLastRendererException = pe;
                    break;
                } catch (final InterruptedException e) {
                    // An interrupt of the sleep is logged and the loop continues; sleep clears the
                    // interrupt flag when it throws, so only mIsRunning or a PlaybackException
                    // ends the task.
                    DLog.warnf("PipelineTask: %s interrupted: %s", getTaskName(), e);
                }
            }

            // Returning normally completes the Future that pause waits on.
            return null;
        }

        @VisibleForTesting
        @Nonnull
        String getTaskName() {
            // A video pipeline running FEED gives MCR:V: followed by the type's toString, and
            // audio uses A instead of V.
            return String.format("MCR:%s:%s", mMediaPipeline.isAudioPipeline() ? "A" : "V", mPipelineTaskType.toString());
        }
    }

    /**
     * Creates and sizes the SurfaceView for video; it is also passed to each pipeline at creation
     * and destroyed in dispose.
     */
    private final AndroidVideoSurface mSurfaceCreator;
    /**
     * Playback clock shared by both pipelines; resume starts it, pause freezes it and flush stops
     * it.
     */
    private final MediaClock mMediaClock;
    /**
     * Runs the looping PipelineTasks and is passed to each pipeline; the public constructor gives
     * it 7 threads in asynchronous mode and 4 otherwise.
     */
    private final ScheduledExecutorService mExecutor;
    /**
     * Maps zoom levels to VideoRegions using the resolution set in configureCodecs and, when
     * dynamic resizing is on, the parent layout size.
     */
    private final ZoomCalculator mZoomCalculator;
    /**
     * Opens the DRM crypto session and reports the scheme and security level for getCodecInfo.
     */
    private final DrmSession mDrmFramework;
    private final MediaFormatFactory mFormatFactory;
    private final BufferingMediaSourceAdapterFactory mBufferFactory;
    private final MediaPipelineFactory mPipelineFactory;
    /**
     * Buffered media each track needs before playback starts; compared in microseconds against
     * each buffer's buffered time.
     */
    private final TimeSpan mBufferedTimeRequiredToStart;
    /**
     * Buffered media each track needs to keep playing; used by both isOutOfSamples and
     * needsMoreSamplesToContinuePlaying.
     */
    private final TimeSpan mBufferedTimeRequiredToContinue;
    /**
     * Longest time configureOutputDisplay blocks while waiting for a new surface.
     */
    private final TimeSpan mSurfaceCreationTimeout;
    private final boolean mIsRendererBufferStatsEnabled;
    private final MediaSystemSharedContext mContext;
    private final MediaPipelineContext mMediaPipelineContext;
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;
    /**
     * Passed to every pipeline at creation; the pipelines' own isAsynchronous answers decide
     * whether tasks are built.
     */
    private final boolean mIsAsnycModeEnabled;
    /**
     * Built in configureCodecs only when both pipelines are synchronous; resume submits it only in
     * that same case.
     */
    private ImmutableList<PipelineTask> mPipelineTasks;
    /**
     * Holds at most one entry per SampleType. It is empty before configureCodecs and after
     * dispose, so methods that use get without a null check need configureCodecs to have run.
     */
    private final Map<SampleType, MediaTrackData> mTracks = Maps.newEnumMap(SampleType.class);
    private final TunneledPlaybackEvaluator mTunneledPlaybackEvaluator;
    /**
     * Futures of the tasks submitted by the last resume; pause waits on each one before it stops
     * the pipelines.
     */
    private final List<Future<Void>> mPipelineTaskFutures = new ArrayList<>();
    private final int mTickIntervalMillis;
    private final boolean mIsFrameDropSimulationEnabled;
    /**
     * Extra dropped frames added to the reported total on every performance-data read while
     * simulation is enabled.
     */
    private final int mNumSimulatedFrameDrops;
    /**
     * Set by configureDecryption; null if it was never called, and passed as-is to each pipeline's
     * configure.
     */
    private DrmCryptoSession mDrmCryptoSession = null;
    private Surface mSurface = null;
    /**
     * True when the evaluator allows tunneled playback; video then has no drain task, and
     * end-of-stream is judged by audio alone.
     */
    private boolean mIsTunneledPlayback;
    /**
     * Pipelines are configured once, on the first resume; until then flush only empties the
     * buffers.
     */
    private boolean mArePipelinesConfigured = false;
    private int mSimulatedDroppedFrameAccumulatedCount = 0;
    private @Nonnull VideoRegion mVideoRegion;
    /**
     * Remembered so LayoutChangeListener can recompute the region for the same zoom after a size
     * change.
     */
    private @Nonnull PlaybackZoomLevel mCurrentZoomLevel;
    private RelativeLayout mParentRelativeLayout;
    private LayoutChangeListener mLayoutChangeListener;
    /**
     * Written by worker threads and read on the caller's thread, hence volatile; initialize and
     * recreateAudioTrack clear it.
     */
    private volatile PlaybackException mLastRendererException;
    /**
     * Media time captured at pause and returned by getLastRenderedTimeStampInNanos while stopped;
     * 0 before the first pause.
     */
    private long mCachedLastMediaTimeUs = 0;
    /**
     * Read by every PipelineTask loop on executor threads; setting it to false ends each loop at
     * its next check.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Set from the video config; setHdrStatus forwards to the pipeline only while it is true.
     */
    private volatile boolean mIsHdrEnabled = false;

    /**
     * Constructs a new MediaCodecRenderer using the specified parameters.
     *
     * @param context The MediaSystemContext containing global shared resources and information
     *            for the media system.
     * @param drmFramework Handles interaction with supported OS-level DRM frameworks.
     */
    @Inject
    public MediaCodecRenderer(@Nonnull final MediaSystemSharedContext context,
                              @Nonnull final DrmFramework drmFramework) {
        // Wires production collaborators from the shared context and the global configuration
        // singletons into the testable constructor; idle core threads of the pool expire after 100
        // ms.
        this(new AndroidVideoSurface(context.getAppContext()),
                new MediaClock(),
                ScheduledExecutorBuilder.newBuilderFor(MediaCodecRenderer.class)
                        .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                        .withFixedThreadPoolSize(MediaDefaultConfiguration.getInstance().isAsynchronousModeEnabled() ? 7 : 4)
                        .withThreadPriority(10)
                        .allowCoreThreadExpiry(100L, TimeUnit.MILLISECONDS)
                        .build(),
                new ZoomCalculator(context.getDeviceConfiguration()),
                CastUtils.castTo(drmFramework, DrmSession.class),
                MediaFormatFactory.getInstance(),
                BufferingMediaSourceAdapterFactory.getInstance(),
                MediaPipelineFactory.getInstance(),
                PlaybackConfig.INSTANCE.getRequiredNativeBufferForStartPlayback(),
                PlaybackConfig.INSTANCE.getRequiredNativeBufferForContinuePlayback(),
                PlaybackConfig.INSTANCE.isRendererBufferStatsEnabled(),
                context,
                new MediaPipelineContext(),
                MediaDefaultConfiguration.getInstance(),
                PlaybackConfig.INSTANCE.getPlayerSurfaceTerminateTimeout(),
                new TunneledPlaybackEvaluator(new MediaCodecDeviceCapabilityDetector(context, drmFramework), DeviceResources.getInstance()),
                MediaDefaultConfiguration.getInstance().isFrameDropSimulationEnabled(),
                MediaDefaultConfiguration.getInstance().getNumSimulatedFrameDrops()
        );
    }

    /**
     * Checks each collaborator for null and reads the tick interval, asynchronous mode and dynamic
     * resize flags from mediaDefaultConfiguration. Playback starts at NATIVE zoom with the
     * screen-sized region.
     */
    @VisibleForTesting
    MediaCodecRenderer(@Nonnull final AndroidVideoSurface surfaceCreator,
                       @Nonnull final MediaClock mediaClock,
                       @Nonnull final ScheduledExecutorService executor,
                       @Nonnull final ZoomCalculator zoomCalculator,
                       @Nonnull final DrmSession drmFramework,
                       @Nonnull final MediaFormatFactory mediaFormatFactory,
                       @Nonnull final BufferingMediaSourceAdapterFactory bufferFactory,
                       @Nonnull final MediaPipelineFactory pipelineFactory,
                       @Nonnull final TimeSpan timeRequiredToStart,
                       @Nonnull final TimeSpan timeRequiredToContinue,
                       final boolean isRendererBufferStatsEnabled,
                       @Nonnull final MediaSystemSharedContext context,
                       @Nonnull final MediaPipelineContext mediaPipelineContext,
                       @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration,
                       @Nonnull final TimeSpan surfaceCreationTimeout,
                       @Nonnull final TunneledPlaybackEvaluator tunneledPlaybackEvaluator,
                       final boolean isFrameDropSimulationEnabled,
                       final int numSimulatedFrameDrops) {
        mSurfaceCreator = Preconditions.checkNotNull(surfaceCreator, "surfaceCreator");
        mMediaClock = Preconditions.checkNotNull(mediaClock, "mediaClock");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mZoomCalculator = Preconditions.checkNotNull(zoomCalculator, "zoomCalculator");
        mDrmFramework = Preconditions.checkNotNull(drmFramework, "drmFramework");
        mFormatFactory = Preconditions.checkNotNull(mediaFormatFactory, "mediaFormatFactory");
        mBufferFactory = Preconditions.checkNotNull(bufferFactory, "bufferFactory");
        mPipelineFactory = Preconditions.checkNotNull(pipelineFactory, "pipelineFactory");
        mBufferedTimeRequiredToStart = Preconditions.checkNotNull(timeRequiredToStart, "timeRequiredToStart");
        mBufferedTimeRequiredToContinue = Preconditions.checkNotNull(timeRequiredToContinue, "timeRequiredToContinue");
        mIsRendererBufferStatsEnabled = isRendererBufferStatsEnabled;
        mContext = Preconditions.checkNotNull(context, "context");
        mMediaPipelineContext = Preconditions.checkNotNull(mediaPipelineContext, "mediaPipelineContext");
        Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        // A zero interval would make every PipelineTask loop without pausing, and Thread.sleep
        // throws on a negative one, so both are rejected up front with IllegalStateException.
        Preconditions.checkState(mediaDefaultConfiguration.getTickIntervalMillis() > 0, "Tick interval cannot be non positive");
        mTickIntervalMillis = mediaDefaultConfiguration.getTickIntervalMillis();
        mIsAsnycModeEnabled = mediaDefaultConfiguration.isAsynchronousModeEnabled();
        // Initial region before any surface or resolution is known.
        mVideoRegion = mZoomCalculator.getVideoRegionForScreenSize();
        mCurrentZoomLevel = PlaybackZoomLevel.NATIVE;
        mSurfaceCreationTimeout = Preconditions.checkNotNull(surfaceCreationTimeout, "surfaceCreationTimeout");
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();
        mTunneledPlaybackEvaluator = Preconditions.checkNotNull(tunneledPlaybackEvaluator, "tunneledPlaybackEvaluator");
        mIsFrameDropSimulationEnabled = isFrameDropSimulationEnabled;
        mNumSimulatedFrameDrops = numSimulatedFrameDrops;
    }

    /**
     * Needs both the audio and video tracks; get returns null before configureCodecs or after
     * dispose, and the call then throws NullPointerException.
     */
    private boolean arePipelinesSynchronous() {
        return !mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.isAsynchronous() && !mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.isAsynchronous();
    }

    @Override
    public void addListener(final RendererPerformanceEventListener eventListener) {
        // Listeners are not registered by this renderer.
    }

    @Override
    public void checkRendererError(final boolean isRecoverable) throws MediaException {
        // Asynchronous pipelines report their own errors through checkPipelineError, audio first;
        // synchronous ones report through the exception a PipelineTask stored.
        if (!arePipelinesSynchronous()) {
            mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.checkPipelineError();
            mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.checkPipelineError();
        } else if (mLastRendererException != null) {
            // The same stored exception is rethrown on every call until initialize or
            // recreateAudioTrack clears it.
            throw (mLastRendererException);
        }
    }

    /**
     * Builds both formats, decides tunneling and creates the video track data before the audio
     * track data, giving both pipelines the same audio session id; always returns 1.
     */
    @Override
    public int configureCodecs(final VideoConfig videoConfig,
                               final AudioConfig audioConfig,
                               final boolean isMediaOverlayVideo) throws PlaybackException {
        // Stored so setHdrStatus forwards tone-mapping changes only for HDR content.
        mIsHdrEnabled = videoConfig.isHdrEnabled();
        final MediaFormat videoFormat = mFormatFactory.newVideoFormat(videoConfig);
        final MediaFormat audioFormat = mFormatFactory.newAudioFormat(audioConfig);
        // Tunneling is judged from the video config and format, and it decides the session id, the
        // task set and the end-of-stream rule.
        mIsTunneledPlayback = mTunneledPlaybackEvaluator.evaluateTunneledPlaybackCapability(videoConfig, videoFormat);
        // Only audio may skip sending its track header as a standalone sample, and only as the
        // evaluator decides for this tunneling state.
        final boolean shouldSkipSendingAudioTrackHeader = mTunneledPlaybackEvaluator.shouldSkipSendingAudioTrackHeaderAsStandaloneSample(mIsTunneledPlayback, audioFormat);
        // Video passes false, so its header is never skipped.
        final MediaSource videoBuffer = mBufferFactory.newMediaSource(videoFormat, false, new VideoTrackAdapter());
        // audioSessionId is used in tunneled playback only and is null in non-tunneled playback
        final Integer audioSessionId;
        if (mIsTunneledPlayback) {
            // May still be null when the AudioManager is missing or returns an error, even though
            // tunneling stays selected.
            audioSessionId = generateAudioSessionId();
        } else {
            audioSessionId = null;
        }
        // The boolean false marks the video pipeline, and the audio pipeline below gets true with
        // the same audioSessionId.
        final MediaPipeline videoPipeline = mPipelineFactory.newMediaPipeline(videoBuffer, mContext, mMediaClock,
                mMediaPipelineContext, mSurfaceCreator, false, videoConfig, audioSessionId, mExecutor, mIsAsnycModeEnabled);
        mTracks.put(SampleType.VIDEO_SAMPLE, new MediaTrackData(videoFormat, videoBuffer, videoPipeline));

        final MediaSource audioBuffer = mBufferFactory.newMediaSource(audioFormat, shouldSkipSendingAudioTrackHeader, new AudioTrackAdapter());
        final MediaPipeline audioPipeline = mPipelineFactory.newMediaPipeline(audioBuffer, mContext, mMediaClock,
                mMediaPipelineContext, mSurfaceCreator, true, videoConfig, audioSessionId, mExecutor, mIsAsnycModeEnabled);
        mTracks.put(SampleType.AUDIO_SAMPLE, new MediaTrackData(audioFormat, audioBuffer, audioPipeline));

        // Asynchronous pipelines drive themselves, so tasks are built only when neither pipeline
        // is asynchronous.
        if (arePipelinesSynchronous()) {
            mPipelineTasks = constructMediaPipelineTasks(videoPipeline, audioPipeline, mIsTunneledPlayback);
        }

        // Set after the pipelines are built so later zoom and layout calculations scale to this
        // resolution.
        mZoomCalculator.setVideoResolution(videoConfig.getVideoResolution());
        return 1;
    }

    /**
     * Opens a crypto session from the init data and the optional offline key set and clear
     * configs; a DrmLicensingException becomes a PlaybackException.
     */
    @Override
    public void configureDecryption(final byte[] initVector,
                                    @Nullable final byte[] offlineKeySetId,
                                    @Nullable final byte[] keysClearConfig,
                                    @Nullable final String contentClearConfig,
                                    @Nonnull final DrmScheme scheme) throws PlaybackException {
        Preconditions.checkNotNull(initVector, "encryptionInitData");
        try {
            mDrmCryptoSession = mDrmFramework.openDrmCryptoSession(initVector, offlineKeySetId, keysClearConfig, contentClearConfig, scheme);
        } catch (final DrmLicensingException e) {
            throw new PlaybackException(e);
        }
    }

    /**
     * Uses the Surface from the settings directly when one is given, leaving zoom unchanged;
     * otherwise it creates a SurfaceView inside the parent layout and blocks the calling thread
     * until the creation callback or the timeout.
     */
    @Override
    public void configureOutputDisplay(final VideoRenderingSettings settings) throws PlaybackException {
        final Surface surface = settings.getSurface();
        if (surface != null) {
            mSurface = surface;
        } else {
            // The latch is counted down by either the created or the destroyed callback, so the
            // wait ends on whichever comes first; the AtomicReference carries the surface across
            // threads.
            final CountDownLatch surfaceCreated = new CountDownLatch(1);
            final AtomicReference<Surface> surfaceRef = new AtomicReference<>(null);
            mParentRelativeLayout = settings.getParentView();
            if (mIsDynamicVideoSurfaceResizeEnabled) {
                // Required for video surface to be resized appropriately on each change in parent layout size.
                mZoomCalculator.setParentLayoutOverride(mParentRelativeLayout);
                // The listener re-applies the current zoom whenever the parent size changes;
                // dispose removes it.
                mLayoutChangeListener = new LayoutChangeListener();
                mParentRelativeLayout.addOnLayoutChangeListener(mLayoutChangeListener);
            }
            mSurfaceCreator.createAsync(mParentRelativeLayout, new AndroidVideoSurface.CreationListener() {
                @Override
                public void onCreated(final SurfaceHolder surfaceHolder) {
                    final SurfaceView surfaceView = mSurfaceCreator.getSurfaceView();
                    // System UI flags are applied only when the view exists and its surface is
                    // valid; a negative flag value leaves visibility unchanged.
                    if (surfaceView != null && surfaceView.getHolder().getSurface().isValid()) {
                        final int systemUIFlags = settings.getSystemUIFlags();
                        if (systemUIFlags >= 0) {
                            surfaceView.setSystemUiVisibility(systemUIFlags);
                        }
                    }
                    // The surface is published before the countdown so the waiting thread reads it
                    // after await returns.
                    surfaceRef.set(surfaceHolder.getSurface());
                    surfaceCreated.countDown();
                }

                @Override
                public void onDestroyed(final SurfaceHolder surfaceHolder) {
                    // A destroyed surface leaves null behind, which the check below reports as a
                    // failure.
                    surfaceRef.set(null);
                    surfaceCreated.countDown();
                }
            }, settings.isMediaOverlay());

            try {
                // await returns false on timeout instead of throwing; surfaceRef then stays null
                // and the null check below reports it.
                surfaceCreated.await(mSurfaceCreationTimeout.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (final InterruptedException e) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "Timed out while creating surface!");
            }

            // Three outcomes follow: null means timeout or destruction, an invalid surface fails
            // separately, and only a valid surface continues.
            mSurface = surfaceRef.get();
            if (mSurface == null) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                        String.format("Failed to create surface within %s seconds!", mSurfaceCreationTimeout));
            } else if (!mSurface.isValid()) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "Surface is not valid!");
            }

            // Apply the requested zoom level to the newly created surface.
            final VideoRegion lastVideoRegion = mZoomCalculator.getVideoRegion(settings.getPlaybackZoomLevel());
            // Stored so LayoutChangeListener can recompute the region for this zoom level after a
            // resize.
            mCurrentZoomLevel = settings.getPlaybackZoomLevel();
            // Resizes the new surface to the region for the requested zoom.
            onVideoRegionChanged(lastVideoRegion);
        }
    }

    /**
     * Construct the task needed to drive moving data through pipelines.
     * For most cases, it's audio feed, video feed, audio drain and video drain.
     * However, tunnel mode only needs audio feed, audio drain, and video feed but not drain.
     *
     * @param videoPipeline to feed/drain video sample
     * @param audioPipeline to feed/drain audio sample
     * @param isTunneledMode whether only 3 pipelineTasks are needed instead of 4
     * @return the pipeline tasks to run
     */
    @VisibleForTesting
    @Nonnull
    ImmutableList<PipelineTask> constructMediaPipelineTasks(@Nonnull final MediaPipeline videoPipeline,
                                                            @Nonnull final MediaPipeline audioPipeline,
                                                            final boolean isTunneledMode) {
        // Tasks are added as audio drain, audio feed and video feed, then video drain when not
        // tunneled, and pause waits on their futures in this order.
        final ImmutableList.Builder<PipelineTask> builder = new ImmutableList.Builder<>();
        builder.add(new PipelineTask(audioPipeline, PipelineTaskType.DRAIN));
        builder.add(new PipelineTask(audioPipeline, PipelineTaskType.FEED));
        builder.add(new PipelineTask(videoPipeline, PipelineTaskType.FEED));
        // Tunneled video is fed to the codec but never drained by a task here.
        if(isTunneledMode) {
            // No video drain PipelineTask is needed in tunnel mode.
            DLog.logf("TunnelMode has 3 pipelineTasks: audioFeed, audioDrain, videoFeed");
        } else {
            builder.add(new PipelineTask(videoPipeline, PipelineTaskType.DRAIN));
        }
        return builder.build();
    }

    /**
     * Pauses first so no task steps a pipeline while it is released, then releases the pipelines,
     * the crypto session, the layout listener, the surface and the executor.
     */
    @Override
    public void dispose(final boolean isReuseAttempted) {
        if (mIsRunning) {
            pause();
        }
        for (final MediaTrackData trackData : mTracks.values()) {
            trackData.mPipeline.release();
        }
        // After clearing, lookups return null: the methods that check for null return 0, false or
        // empty data, while the others throw.
        mTracks.clear();

        if (mDrmCryptoSession != null) {
            mDrmCryptoSession.release();
        }

        if (mParentRelativeLayout != null && mLayoutChangeListener != null) {
            mParentRelativeLayout.removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mSurfaceCreator.destroy();
        // Stops the executor from taking new work; any synchronous tasks already ended during
        // pause.
        mExecutor.shutdown();
    }

    @Override
    public void flush() throws PlaybackException {
        // Stops the clock; resume starts it again only when isStarted reports false.
        mMediaClock.stop();

        for (final MediaTrackData trackData : mTracks.values()) {
            // Pipelines exist but hold no codec setup before the first resume, so only configured
            // pipelines are flushed, while buffers are always emptied.
            if (mArePipelinesConfigured) {
                trackData.mPipeline.flush();
            }
            trackData.mBuffer.flush();
        }
    }

    @Override
    public int getBitrate(final SampleType sampleType) {
        // A missing track reports 0 instead of throwing.
        final MediaTrackData trackData = mTracks.get(sampleType);
        return trackData == null ? 0 : trackData.mPipeline.getLastDecodedSampleBitrate();
    }

    @Override
    @Nonnull
    public String getCodecInfo() {
        // Builds one object per track, keyed audio or video with that pipeline's codec info, then
        // appends a drmInfo object; on JSONException the array filled so far is returned.
        final JSONArray trackInfoArray = new JSONArray();
        try {
            for (final MediaTrackData trackData : mTracks.values()) {
                final JSONObject trackObj = new JSONObject();
                final String trackName = trackData.mPipeline.isAudioPipeline()
                        ? "audio" : "video";
                trackObj.put(trackName, trackData.mPipeline.getCodecInfo());
                trackInfoArray.put(trackObj);
            }
            trackInfoArray.put(getDrmInfo());
        } catch (final JSONException e) {
            DLog.warnf("Unable to format JSON array at MediaCodecRenderer.getCodecInfo");
        }
        return trackInfoArray.toString();
    }

    @Override
    public long getLastRenderedTimeStampInNanos() {
        // While running it reads the live clock, otherwise the time cached at the last pause;
        // 1,500,000 µs converts to 1,500,000,000 ns.
        final long lastMediaTimeUs;
        if (mIsRunning) {
            lastMediaTimeUs = mMediaClock.getCurrentMediaTimeUs();
        } else {
            lastMediaTimeUs = mCachedLastMediaTimeUs;
        }
        return TimeUnit.MICROSECONDS.toNanos(lastMediaTimeUs);
    }

    @Override
    public long getLastTimeStampPassedToRendererInNanos(final SampleType sampleType) {
        final MediaTrackData trackData = mTracks.get(sampleType);
        // Negative submitted times are clamped to 0, and a missing track also reports 0.
        return trackData == null ? 0 : Math.max(trackData.mBuffer.getLastSubmittedTimeInNanos(), 0);
    }

    @Override
    @Nonnull
    public String getRendererDebugInfo() {
        return mMediaPipelineContext.getRendererDebugTracker().getRendererDebugInfo();
    }

    @Override
    @Nonnull
    public RendererPerformanceData getRendererPerformanceData() {
        // Empty data is returned until a video track exists and its pipeline has been configured.
        final MediaTrackData videoTrackData = mTracks.get(SampleType.VIDEO_SAMPLE);

        if (videoTrackData == null) {
            return RendererPerformanceData.EMPTY_PERF_DATA;
        }

        final MediaPipeline videoPipeline = videoTrackData.mPipeline;

        if (videoPipeline.isUnconfigured()) {
            return RendererPerformanceData.EMPTY_PERF_DATA;
        }

        try {
            if (mIsFrameDropSimulationEnabled) {
                // Each read adds the simulated drops again, so with 5 per read the total grows by
                // 15 after three reads.
                mSimulatedDroppedFrameAccumulatedCount += mNumSimulatedFrameDrops;
            }
            return new RendererPerformanceData(
                    videoPipeline.getLastFpsSample(),
                    videoPipeline.getTotalDroppedFrames() + mSimulatedDroppedFrameAccumulatedCount,
                    videoPipeline.getLastDecodedSampleBitrate(),
                    getRendererBufferStats());
        } catch (final IllegalStateException e) {
            DLog.warnf("Failed to read renderer performance data: %s", e);
            return RendererPerformanceData.EMPTY_PERF_DATA;
        }
    }

    @Override
    public SampleType getRequiredNextSampleType() {
        // A track counts as full when it is missing, has read end of stream or has no capacity
        // left.
        final boolean isAudioAtBufferCapacity = !hasSpaceForMoreSamples(SampleType.AUDIO_SAMPLE);
        final boolean isVideoAtBufferCapacity = !hasSpaceForMoreSamples(SampleType.VIDEO_SAMPLE);

        // With both full, null tells the caller to fetch nothing; with one full, the other type is
        // returned.
        if (isAudioAtBufferCapacity && isVideoAtBufferCapacity) {
            // No buffers have capacity for more samples currently.
            return null;
        } else if (isAudioAtBufferCapacity) {
            return SampleType.VIDEO_SAMPLE;
        } else if (isVideoAtBufferCapacity) {
            return SampleType.AUDIO_SAMPLE;
        } else {
            // Buffers have capacity for more samples so return the one that is furthest behind.
            final long audioTimeStamp = getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE);
            final long videoTimeStamp = getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE);
            // The lower timestamp wins and ties go to audio: audio at 4 s with video at 6 s
            // returns AUDIO_SAMPLE, and equal times also return audio.
            return audioTimeStamp <= videoTimeStamp ? SampleType.AUDIO_SAMPLE : SampleType.VIDEO_SAMPLE;
        }
    }

    @Override
    @Nonnull
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Override
    public boolean hasSpaceForMoreSamples(final SampleType targetType) {
        // A missing track returns false, which the private helpers rely on before calling get
        // without a null check.
        final MediaTrackData trackData = mTracks.get(targetType);
        if (trackData == null) {
            return false;
        }
        final MediaSource buffer = trackData.mBuffer;
        // Once end of stream has been read the buffer takes nothing more, even if capacity
        // remains.
        return !buffer.hasReadEndOfStream() && buffer.hasCapacityForMoreSamples();
    }

    @Override
    public boolean haveStreamsReachedEnd() {
        // In tunneled mode only audio must have rendered end of stream; otherwise both tracks must
        // have.
        return mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.hasRenderedEndOfStream()
                && (mIsTunneledPlayback || mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.hasRenderedEndOfStream());
    }

    @Override
    public int initialize(final String mimeType, final String trackType, final boolean cryFirst) {
        // Clears any stored task error and always returns 1.
        mLastRendererException = null;
        return 1;
    }

    @Override
    public boolean isOutOfSamples() {
        // True if either track holds less than the continue threshold, whatever its capacity or
        // end-of-stream state; with a 2 s threshold, audio at 5 s and video at 1.5 s gives true.
        final long timeRequired = mBufferedTimeRequiredToContinue.getTotalMicroseconds();
        return mTracks.get(SampleType.AUDIO_SAMPLE).mBuffer.getBufferedTimeUs() < timeRequired
                || mTracks.get(SampleType.VIDEO_SAMPLE).mBuffer.getBufferedTimeUs() < timeRequired;
    }

    @Override
    public boolean needsMoreSamplesToContinuePlaying() {
        // Unlike isOutOfSamples, a track that is full or has read end of stream never counts as
        // needing more.
        return hasLessThanNeeded(mBufferedTimeRequiredToContinue);
    }

    @Override
    public boolean needsMoreSamplesToStartPlaying() {
        // Same rule as the continue check but with the start threshold.
        return hasLessThanNeeded(mBufferedTimeRequiredToStart);
    }

    @Override
    public void onVideoRegionChanged(@Nonnull final VideoRegion videoRegion) {
        // Only the width and height reach the surface creator; the full region is kept for
        // getVideoRegion.
        mSurfaceCreator.setDimensions(videoRegion.getWidth(), videoRegion.getHeight());
        mVideoRegion = videoRegion;
    }

    @Override
    public void pause() {
        // A second pause while stopped does nothing.
        if (mIsRunning) {
            // Pausing the clock returns the current media time, which is reported while stopped.
            mCachedLastMediaTimeUs = mMediaClock.pause();
            // Cleared before waiting so every task loop sees false and exits after its current
            // tick.
            mIsRunning = false;

            if (arePipelinesSynchronous()) {
                boolean isInterrupted = false;
                for (final Future<Void> pipelineTaskFuture : mPipelineTaskFutures) {
                    // get is retried after an interrupt so each task is waited for in full; the
                    // interrupt flag is restored once all have ended.
                    while (true) {
                        try {
                            pipelineTaskFuture.get();
                            break;
                        } catch (final InterruptedException e) {
                            isInterrupted = true;
                        } catch (final ExecutionException e) {
                            // A task that threw something other than PlaybackException ends here;
                            // the wait moves on to the next future.
                            DLog.warnf("Unexpected exception waiting for pipeline task to finish: %s", e);
                            break;
                        }
                    }
                }
                if (isInterrupted) {
                    Thread.currentThread().interrupt();
                }
            }

            // Pipelines are stopped only after the synchronous tasks have ended, so no feed or
            // drain step runs against a stopped pipeline.
            for (final MediaTrackData trackData : mTracks.values()) {
                trackData.mPipeline.stop();
            }
        }
    }

    @Override
    public void recreateAudioTrack() throws PlaybackException {
        // Clears the stored task error before rebuilding the audio renderer, so an earlier audio
        // failure is not rethrown.
        mLastRendererException = null;
        mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.recreateRenderer();
    }

    @Override
    public void resume() throws PlaybackException {
        // A second resume while running does nothing.
        if (!mIsRunning) {
            if (!mArePipelinesConfigured) {
                for (final MediaTrackData trackData : mTracks.values()) {
                    // Each pipeline is configured with its format, the surface from
                    // configureOutputDisplay and the crypto session, which may be null.
                    trackData.mPipeline.configure(trackData.mFormat, mSurface, mDrmCryptoSession);
                }
                mArePipelinesConfigured = true;
            }

            // Long.MAX_VALUE is the starting value for the minimum taken in the loop below.
            long startTimeUs = Long.MAX_VALUE;
            final MediaTrackData audioData = mTracks.get(SampleType.AUDIO_SAMPLE);
            if (audioData != null) {
                final TimeSource audioTimeSouce = audioData.mPipeline.getTimeSource();
                // Audio becomes the clock's time source only when one exists and the clock has not
                // started yet.
                if (audioTimeSouce != null && !mMediaClock.isStarted()) {
                    mMediaClock.setTimeSource(audioTimeSouce);
                }
                // With audio present the clock starts at audio's next buffered presentation time;
                // without it, at the earliest next time over the remaining tracks.
                startTimeUs = audioData.mPipeline.getNextBufferedPresentationTimeUs();
            } else {
                for (final MediaTrackData trackData : mTracks.values()) {
                    startTimeUs = Math.min(startTimeUs, trackData.mPipeline.getNextBufferedPresentationTimeUs());
                }
            }

            if (!mMediaClock.isStarted()) {
                // A clock that is already running keeps its current time.
                mMediaClock.start(startTimeUs);
            }

            for (final MediaTrackData trackData : mTracks.values()) {
                trackData.mPipeline.start();
            }

            // Set before submitting tasks, because each loop exits at once if it reads false.
            mIsRunning = true;

            if (arePipelinesSynchronous()) {
                // Futures from the previous run are dropped here; pause has already waited on
                // them.
                mPipelineTaskFutures.clear();
                for (final PipelineTask pipelineTask : mPipelineTasks) {
                    mPipelineTaskFutures.add(mExecutor.submit(pipelineTask));
                }
            }
        }
    }

    @Override
    public void setHdrStatus(final boolean isToneMappingRequired) {
        // Forwarded only for HDR content with a video track present; otherwise the call does
        // nothing.
        final MediaTrackData videoTrackData = mTracks.get(SampleType.VIDEO_SAMPLE);
        if (mIsHdrEnabled && videoTrackData != null) {
            videoTrackData.mPipeline.setHdrStatus(isToneMappingRequired);
        }
    }

    @Override
    public void setPlaybackSpeed(@Positive float speedMultiplier) {
        // Zero or negative speeds throw IllegalArgumentException; a valid multiplier such as 1.5
        // is applied to every track.
        Preconditions.checkArgument(speedMultiplier > 0, "Playback speed must be positive.");

        for (final MediaTrackData trackData : mTracks.values()) {
            trackData.mPipeline.setPlaybackSpeed(speedMultiplier);
        }
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegion videoRegion) {
        // Unlike onVideoRegionChanged, the whole region goes to the surface creator, not just its
        // width and height.
        mSurfaceCreator.setVideoRegion(videoRegion);
        mVideoRegion = videoRegion;
    }

    @Override
    public void setVolume(final float requestedVolume) {
        // Negative gain throws IllegalArgumentException; with no audio track the call then does
        // nothing.
        Preconditions.checkArgument(requestedVolume >= 0, "volume gain cannot be negative.");
        final MediaTrackData trackData = mTracks.get(SampleType.AUDIO_SAMPLE);
        if (trackData != null) {
            trackData.mPipeline.setVolume(requestedVolume);
        }
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel, final boolean isListenerUpdateEnabled) throws PlaybackException {
        DLog.logf("Set zoom level to %s with ratio: %s", zoomLevel.getZoomLevel(), zoomLevel.getZoomRatio());
        // The region is computed from the current resolution and parent size, and the surface is
        // resized before the level is stored for later layout changes.
        onVideoRegionChanged(mZoomCalculator.getVideoRegion(zoomLevel));
        mCurrentZoomLevel = zoomLevel;
    }

    @Override
    public void submitSample(final SampleHolder sampleHolder) throws PlaybackException {
        // Samples of a type with no track data are dropped without error.
        final MediaTrackData trackData = mTracks.get(sampleHolder.getType());
        if (trackData != null) {
            trackData.mBuffer.submitSample(sampleHolder);
        }
    }

    private boolean hasLessThanNeeded(final TimeSpan desiredLength) {
        final long requestedTimeUs = desiredLength.getTotalMicroseconds();
        // True when at least one track can take more and is below the threshold; with a 3 s
        // threshold, audio at 4 s and video at 2 s with room gives true.
        return hasSpaceForMoreAndLessThanNeededSamples(SampleType.AUDIO_SAMPLE, requestedTimeUs)
                || hasSpaceForMoreAndLessThanNeededSamples(SampleType.VIDEO_SAMPLE, requestedTimeUs);
    }

    @Nullable
    private Integer generateAudioSessionId() {
        // Asks the system AudioManager for a new session id; the result is null when the service
        // is missing or the call returns AudioManager.ERROR.
        final AudioManager audioManager = (AudioManager) mContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        final Integer audioSessionId;
        if (audioManager != null) {
            final int id = audioManager.generateAudioSessionId();
            if (id != AudioManager.ERROR) {
                audioSessionId = id;
                DLog.logf("Configuring renderer for tunneled playback with audioSessionId %d", audioSessionId);
            } else {
                audioSessionId = null;
                DLog.warnf("Configuring renderer for non-tunneled playback, failed to generate audio session id");
            }
        } else {
            audioSessionId = null;
            DLog.warnf("Configuring renderer for non-tunneled playback,failed to get audio manager service");
        }
        return audioSessionId;
    }

    @Nonnull
    private JSONObject getDrmInfo() {
        final JSONObject drmInfoObj = new JSONObject();
        try {
            final JSONObject drmDetails = new JSONObject();
            // Gives an object shaped like drmInfo mapped to one pair of scheme name and security
            // level name; if formatting fails, the returned object lacks those entries.
            drmDetails.put(mDrmFramework.getCurrentDrmScheme().name(), mDrmFramework.getDrmSecurityLevel().name());
            drmInfoObj.put("drmInfo", drmDetails);
        } catch (final JSONException e) {
            DLog.warnf("Unable to format JSON at MediaCodecRenderer.getDrmInfo");
        }
        return drmInfoObj;
    }

    @Nonnull
    private List<Buffer> getRendererBufferStats() {
        // An empty list is returned when stats are disabled; otherwise the list holds a video
        // entry and then an audio entry.
        if (!mIsRendererBufferStatsEnabled) {
            return ImmutableList.of();
        }
        Buffer.Builder videoBufferBuilder = new Buffer.Builder();
        videoBufferBuilder.type(Buffer.Type.Video);
        MediaSource videoSamplesBuffer = mTracks.get(SampleType.VIDEO_SAMPLE).mBuffer;
        // Times are clamped to 0 and then truncated from microseconds to milliseconds, so
        // 2,500,999 µs is reported as 2500 ms; byte counts are only clamped.
        videoBufferBuilder.timeAvailable(TimeUnit.MICROSECONDS.toMillis(Math.max(videoSamplesBuffer.getBufferedTimeUs(), 0)));
        videoBufferBuilder.timeCapacity(TimeUnit.MICROSECONDS.toMillis(Math.max(videoSamplesBuffer.getCapacityUs(), 0)));
        videoBufferBuilder.bytesAvailable(Math.max(videoSamplesBuffer.getBufferedBytes(), 0));
        videoBufferBuilder.bytesCapacity(Math.max(videoSamplesBuffer.getCapacityBytes(), 0));

        Buffer.Builder audioBufferBuilder = new Buffer.Builder();
        audioBufferBuilder.type(Buffer.Type.Audio);
        MediaSource audioSamplesBuffer = mTracks.get(SampleType.AUDIO_SAMPLE).mBuffer;
        audioBufferBuilder.timeAvailable(TimeUnit.MICROSECONDS.toMillis(Math.max(audioSamplesBuffer.getBufferedTimeUs(), 0)));
        audioBufferBuilder.timeCapacity(TimeUnit.MICROSECONDS.toMillis(Math.max(audioSamplesBuffer.getCapacityUs(), 0)));
        audioBufferBuilder.bytesAvailable(Math.max(audioSamplesBuffer.getBufferedBytes(), 0));
        audioBufferBuilder.bytesCapacity(Math.max(audioSamplesBuffer.getCapacityBytes(), 0));

        return ImmutableList.of(videoBufferBuilder.build(), audioBufferBuilder.build());
    }

    private boolean hasSpaceForMoreAndLessThanNeededSamples(final SampleType targetType, final long timeUs) {
        // hasSpaceForMoreSamples is false for a missing track, so the short-circuit keeps get from
        // being dereferenced on null.
        return hasSpaceForMoreSamples(targetType) && mTracks.get(targetType).mBuffer.getBufferedTimeUs() < timeUs;
    }

    /**
     * Recomputes the region at the current zoom only when the view's size differs from its
     * previous bounds, so moves without a resize are ignored.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
            final int width = view.getWidth();
            final int height = view.getHeight();
            // Old bounds of 1280 by 720 with a new 1920 by 1080 size trigger a resize; a move that
            // keeps 1280 by 720 does not.
            if (width != (oldRight - oldLeft) || height != (oldBottom - oldTop)) {
                final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(mCurrentZoomLevel);
                DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface to (w=%s h=%s).",
                        width, height, videoRegion.getWidth(), videoRegion.getHeight());
                onVideoRegionChanged(videoRegion);
            }
        }
    }
}
