/*
 * Drives a native VisualOn renderer through VisualOnRendererJni while managing the Android surface
 * it draws on. The expected order is initialize, then configureCodecs, which stores the audio and
 * video configs, then configureOutputDisplay, which waits for the surface, configures the native
 * renderer with those stored configs, starts a periodic performance-sampling task and sizes the
 * surface for the requested zoom level. Zoom changes, absolute region changes and parent layout
 * size changes all update mVideoRegion and the surface dimensions. One mutable performance-data
 * object is shared by the timer thread and callers under mPerformanceDataLock. dispose cancels the
 * timer, detaches the layout listener and destroys the surface.
 */
package com.amazon.avod.playback.renderer.visualon;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.support.MutableRendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.PlaybackPerformanceConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativeRendererBase;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.inject.Inject;

/**
 * Representation of VisualOn renderer and associated components. This class encapsulates the
 * VisualOn renderer JNI interfacing.
 * Notice that this class is not thread safe, access to it has to be synchronized externally.
 */
@NotThreadSafe
public final class VisualOnRenderer extends NativeRendererBase {
    /**
     * Longest wait for the surface creation callback in configureOutputDisplay; 10000 ms is 10
     * seconds.
     */
    private static final int SURFACE_CREATION_TIMEOUT_MILLIS = 10000;
    /**
     * Delay before the first performance sample; later samples follow at the configured sampling
     * period.
     */
    private static final int PERF_DATA_TIMER_START_DELAY_IN_MILLIS = 100;

    private final AndroidVideoSurface mVideoSurface;
    private final VisualOnRendererType mRendererType;
    private final VisualOnRendererJni mRendererJni;
    private final PlaybackPerformanceConfig mPlaybackPerformanceConfiguration;
    /**
     * Runs the performance-sampling task on its own thread; it is cancelled in dispose.
     */
    private final Timer mTimer;
    /**
     * Minimum age, compared in whole seconds, of cached performance data before
     * getRendererPerformanceData asks the JNI layer for fresh values.
     */
    private final TimeSpan mRendererStatisticsUpdateInterval;
    /**
     * When true, configureOutputDisplay gives the parent layout to the zoom calculator and
     * registers a listener that resizes the surface when that layout's size changes.
     */
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;

    /**
     * Written by configureCodecs and read by configureOutputDisplay, so codecs must be configured
     * before the output display.
     */
    private AudioConfig mStoredAudioConfig;
    private VideoConfig mStoredVideoConfig;
    private boolean mStoredIsEncrypted;
    /**
     * Zoom level last applied; the layout listener reuses it to recompute the region when the
     * parent resizes. It starts at NATIVE.
     */
    private PlaybackZoomLevel mCurrentZoomLevel;
    /**
     * Region last applied to the surface and returned by getVideoRegion; the constructor starts it
     * at the screen-size region.
     */
    private VideoRegion mVideoRegion;

    /**
     * Kept so dispose removes the layout listener from the same view it was added to.
     */
    @Nullable
    private RelativeLayout mParentRelativeLayout;
    /**
     * Stays null unless dynamic surface resizing is enabled when the output display is configured.
     */
    @Nullable
    private LayoutChangeListener mLayoutChangeListener;

    /**
     * Holds a view only after the creation callback reported a valid surface; cleared on dispose.
     */
    private SurfaceView mSurfaceView;

    /**
     * Times how long ago performance data was last pulled from JNI. It is started in
     * configureOutputDisplay, so before that its elapsed time stays at zero.
     */
    private final Stopwatch mStatisticsUpdateWatch = Stopwatch.createUnstarted(Tickers.androidTicker());

    // Guarded by mPerformanceDataLock. Must be a MutableRendererPerformanceData instance because
    // its values are overwritten with newly obtained performance data by getRendererPerformanceData() and the performance timer task.
    private final Object mPerformanceDataLock = new Object();
    private MutableRendererPerformanceData mRendererPerformanceData = new MutableRendererPerformanceData();

    /**
     * Constructor.
     *
     * @param context Media system wide context.
     * @param rendererType Type of VisualOn renderer to use.
     * @param fileSystem File system abstraction.
     * @param playbackNativeLibrariesLoader Utility to load player native libraries.
     *
     */
    @Inject
    public VisualOnRenderer(
            final MediaSystemSharedContext context,
            final VisualOnRendererType rendererType,
            final FileSystem fileSystem,
            final PlaybackNativeLibrariesLoader playbackNativeLibrariesLoader) {
        // Production wiring: the surface, zoom calculator and JNI wrapper are built from the
        // shared context, the configurations are singletons, and each renderer gets its own Timer.
        this(context.getExecutorService(),
                PlaybackConfig.INSTANCE,
                PlaybackPerformanceConfig.INSTANCE,
                new AndroidVideoSurface(context.getAppContext()),
                new VideoRegionInterpolator(),
                new ZoomCalculator(context.getDeviceConfiguration()),
                new VisualOnRendererJni(context.getAppContext(), context.getDeviceConfiguration(), fileSystem, playbackNativeLibrariesLoader),
                rendererType,
                new Timer(),
                MediaDefaultConfiguration.getInstance());
    }

    /**
     * Constructs a new instance of {@link VisualOnRenderer} for test purposes. Allows e.g. injection of a VisualOn mock implementation.
     */
    @VisibleForTesting
    VisualOnRenderer(
            @Nonnull final ExecutorService executorService, @Nonnull final PlaybackConfig playbackConfig,
            @Nonnull final PlaybackPerformanceConfig playbackPerformanceConfig,
            @Nonnull final AndroidVideoSurface videoSurface,
            @Nonnull final VideoRegionInterpolator videoRegionInterpolator,
            @Nonnull final ZoomCalculator zoomCalculator,
            @Nonnull final VisualOnRendererJni visualOnRendererJni,
            @Nonnull final VisualOnRendererType rendererType,
            @Nonnull final Timer timer, @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        super(executorService, playbackConfig, videoRegionInterpolator, zoomCalculator, visualOnRendererJni, mediaDefaultConfiguration);
        mVideoSurface = videoSurface;
        mRendererType = rendererType;
        mRendererJni = visualOnRendererJni;
        mPlaybackPerformanceConfiguration = playbackPerformanceConfig;
        mTimer = timer;
        mRendererStatisticsUpdateInterval = playbackConfig.getRendererUpdateStatisticsInterval();
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();

        mCurrentZoomLevel = PlaybackZoomLevel.NATIVE;
        // Until a zoom level is applied, the region covers the screen size reported by the zoom
        // calculator.
        mVideoRegion = mZoomCalculator.getVideoRegionForScreenSize();
    }

    /**
     * Resize the video surface dimensions to the specified {@link VideoRegion} dimensions.
     */
    private void resizeVideoSurfaceToVideoRegion(@Nonnull final VideoRegion region) {
        // The region is stored before the surface is resized, so getVideoRegion matches the
        // surface; a null region fails here and leaves both unchanged.
        mVideoRegion = Preconditions.checkNotNull(region, "region");
        mVideoSurface.setDimensions(mVideoRegion.getWidth(), mVideoRegion.getHeight());
        DLog.logf("Resized video surface to video region: %s", mVideoRegion.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkRendererError(final boolean libraryJustLoaded) throws MediaException {
        // The native status is consulted only right after the library load; otherwise nothing is
        // checked. Any non-zero code is wrapped, with that code, in a VisualOnRendererException.
        if (libraryJustLoaded) {
            final int returnCode = mPlaybackStatus.checkRendererError();
            if (returnCode != 0) {
                throw new VisualOnRendererException("Error returned on NativePlaybackStatus", returnCode);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int configureCodecs(
            @Nonnull final VideoConfig videoConfig, @Nonnull final AudioConfig audioConfig,
            final boolean isEncrypted) throws PlaybackException {
        // Stream handlers and DRM are set up immediately, but the native codec setup is deferred
        // to configureOutputDisplay, which passes the surface view along with the codec
        // parameters.
        super.configureStreamHandlers(videoConfig, audioConfig);
        mRendererJni.configureDrm();

        mStoredAudioConfig = audioConfig;
        mStoredVideoConfig = videoConfig;
        mStoredIsEncrypted = isEncrypted;
        return 1;
    }

    /**
     * Creates the Android {@link SurfaceView}, initializes the other data related to the frame buffer.
     *
     * @param settings To-be-used settings.
     */
    @Override
    public void configureOutputDisplay(@Nonnull final VideoRenderingSettings settings) throws PlaybackException {
        // A count of one: whichever callback fires first, created or destroyed, releases the
        // waiting thread.
        final CountDownLatch surfaceCreationLatch = new CountDownLatch(1);

        // Carries the view from the callback to the waiting thread; it stays null if the surface
        // was invalid or destroyed.
        final AtomicReference<SurfaceView> surfaceViewReference = new AtomicReference<>(null);
        final AndroidVideoSurface.CreationListener creationListener = new AndroidVideoSurface.CreationListener() {
            @Override
            public void onCreated(@Nonnull final SurfaceHolder holder) {
                final SurfaceView surfaceView = mVideoSurface.getSurfaceView();
                // A missing or invalid surface is not recorded, so the wait still ends promptly
                // and the null check below fails with a null-surface error instead of a timeout.
                if (surfaceView != null && surfaceView.getHolder().getSurface().isValid()) {
                    final int systemUIFlags = settings.getSystemUIFlags();
                    // A negative value skips the system UI update; zero is applied like any other
                    // flag.
                    if (systemUIFlags >= 0) {
                        surfaceView.setSystemUiVisibility(systemUIFlags);
                    }
                    surfaceViewReference.set(surfaceView);
                }
                surfaceCreationLatch.countDown();
            }

            @Override
            public void onDestroyed(@Nonnull final SurfaceHolder holder) {
                // A destroy that arrives before the wait ends clears the view, so initialization
                // fails with a null-surface error.
                surfaceViewReference.set(null);
                surfaceCreationLatch.countDown();
            }
        };

        final RelativeLayout parentRelativeLayout = settings.getParentView();
        mParentRelativeLayout = parentRelativeLayout;

        // Without dynamic resizing no listener is created, so mLayoutChangeListener stays null and
        // dispose skips the removal.
        if (mIsDynamicVideoSurfaceResizeEnabled) {
            mZoomCalculator.setParentLayoutOverride(mParentRelativeLayout);
            mLayoutChangeListener = new LayoutChangeListener();
            parentRelativeLayout.addOnLayoutChangeListener(mLayoutChangeListener);
        }

        // Creation is started without blocking; its outcome arrives only through creationListener,
        // which releases the latch.
        mVideoSurface.createAsync(settings.getParentView(), creationListener, settings.isMediaOverlay());

        // Wait for the surface creation callback, bounded by a timeout so a lost callback fails the initialization.
        try {
            final boolean surfaceCreated = surfaceCreationLatch.await(SURFACE_CREATION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (!surfaceCreated) {
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_TIMEOUT, "Create android SurfaceView time out");
            }
        } catch (final InterruptedException e) {
            // An interrupt during the wait is reported as a failed initialization.
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "Create android SurfaceView was interrupted");
        }

        mSurfaceView = surfaceViewReference.get();
        if (mSurfaceView == null) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_NULL_SURFACE,
                    "Unable to create android SurfaceView. This can be caused by the view inflation failure (out of memory) or " +
                            "when the user terminates the playback before the surface creation finished.");
        }

        // The refresh clock for getRendererPerformanceData starts only once a usable surface
        // exists.
        mStatisticsUpdateWatch.start();

        // Fails if configureCodecs has not stored both configs; each FourCC is mapped to the
        // native codec constant.
        final int voAudioCodec = NativeCodecTypes.valueOf(mStoredAudioConfig.getFourCC());
        final int voVideoCodec = NativeCodecTypes.valueOf(mStoredVideoConfig.getFourCC());

        // The native renderer is configured only now that the surface exists, with the parameters
        // stored by configureCodecs and the chosen renderer type.
        mRendererJni.configureRenderer(voVideoCodec, voAudioCodec, mStoredAudioConfig.getSampleRate(), mStoredAudioConfig.getChannels(),
                mStoredAudioConfig.getBitRate(), mStoredIsEncrypted, mSurfaceView, mRendererType);

        // Runs on the Timer thread, so it takes the same lock as getRendererPerformanceData before
        // touching the shared data.
        TimerTask renderPerformanceNotificationTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (mPerformanceDataLock) {
                    // Overwrites the shared mutable data in place; only the copy built below
                    // leaves the lock.
                    mRendererJni.getPerformanceData(mRendererPerformanceData);

                    RendererPerformanceEventListener performanceListener = getPerformanceListener();
                    // The listener hears only about samples that flag low performance; the copy it
                    // receives carries an empty buffer-stats list.
                    if (performanceListener != null && mRendererPerformanceData.isLowPerformanceDetected()) {
                        performanceListener.onLowPerformanceReported(
                                new RendererPerformanceData(mRendererPerformanceData, ImmutableList.of()));
                    }
                }
            }
        };

        // Fixed-delay repetition: the first run is after 100 ms, then one per sampling period,
        // e.g. with a 1 s period at about 100, 1100 and 2100 ms. A period of zero or less makes
        // Timer reject the schedule.
        mTimer.schedule(renderPerformanceNotificationTask, PERF_DATA_TIMER_START_DELAY_IN_MILLIS,
                mPlaybackPerformanceConfiguration.getPerformanceSamplingFrequency().getTotalMilliseconds());

        // The surface is sized last, for the zoom level in the settings, and that level is
        // remembered for later layout changes.
        final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(settings.getPlaybackZoomLevel());
        mCurrentZoomLevel = settings.getPlaybackZoomLevel();
        resizeVideoSurfaceToVideoRegion(videoRegion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose(final boolean isResetAllowed) {
        if (mTimer != null) {
            // Stops further samples; a cancelled Timer rejects new tasks, so configuring output
            // again on this instance would fail when scheduling.
            mTimer.cancel();
        }
        super.dispose(false);
        // Both are set only when dynamic resizing was enabled in configureOutputDisplay.
        if (mParentRelativeLayout != null && mLayoutChangeListener != null) {
            mParentRelativeLayout.removeOnLayoutChangeListener(mLayoutChangeListener);
        }

        mSurfaceView = null;
        mVideoSurface.destroy();
        // Resetting stops and zeroes the clock, so no JNI refresh happens until it is started
        // again.
        mStatisticsUpdateWatch.reset();
    }

    /**
     * Always returns a copy of the performance data rather than the mutable instance filled by the
     * renderer JNI implementation, to avoid concurrency defects.
     */
    @Nonnull
    @Override
    public RendererPerformanceData getRendererPerformanceData() {
        synchronized (mPerformanceDataLock) {
            // Refreshes only when more than the interval has passed, with elapsed time truncated
            // to whole seconds; e.g. with a 2 s interval, 3.4 s elapsed refreshes and restarts the
            // clock, while 2.9 s (read as 2) does not.
            if (mStatisticsUpdateWatch.elapsed(TimeUnit.SECONDS) > mRendererStatisticsUpdateInterval.getTotalSeconds()) {
                mStatisticsUpdateWatch.reset();
                mRendererJni.getPerformanceData(mRendererPerformanceData);
                mStatisticsUpdateWatch.start();
            }

            // Buffer stats are fetched from the base class on each call, independently of the
            // refresh interval.
            return new RendererPerformanceData(mRendererPerformanceData, getRendererBufferStats());
        }
    }

    @Override
    @Nonnull
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int initialize(final String drmHeader, final String contentId, final boolean allowSecureStop) throws PlaybackException {
        // The JNI wrapper is initialized before the base initialization runs with the DRM header,
        // content id and secure-stop flag.
        mRendererJni.initialize();
        super.initialize(0, 0, drmHeader, contentId, allowSecureStop);
        return 1;
    }

    /**
     * VisualOn renderer does not implement HDR support.
     * {@inheritDoc}
     *
     * @param hdrStatus boolean indicating if current content is HDR or not.
     */
    @Override
    public void setHdrStatus(final boolean hdrStatus) {
    }

    /**
     * Only Trickplay speed values between 0.5 to 2.0 are valid (inclusive for both bounds).
     *
     * {@inheritDoc}
     *
     * @param playbackSpeedTimesNormal Validated playback speed modifier - must be a positive float.
     */
    @Override
    public void setPlaybackSpeed(@Positive final float playbackSpeedTimesNormal) {
        // Both bounds are inclusive: 0.5 and 2.0 pass, while 0.49 or 2.01 throw
        // IllegalArgumentException before any JNI call.
        Preconditions.checkArgument(playbackSpeedTimesNormal >= 0.5f && playbackSpeedTimesNormal <= 2.0,
                "Playback speed for VisualOn renderer must be within [0.5 - 2.0].");

        mRendererJni.setPlaybackSpeed(playbackSpeedTimesNormal);
    }

    /**
     * Set the absolute {@link VideoRegion} dimensions for the video surface.
     */
    @Override
    public void setVideoRegion(@Nonnull final VideoRegion videoRegion) {
        // Unlike setZoomLevel, this leaves mCurrentZoomLevel unchanged, so a later parent size
        // change recomputes from that zoom level and replaces this region.
        mVideoRegion = Preconditions.checkNotNull(videoRegion, "videoRegion");
        mVideoSurface.setVideoRegion(videoRegion);
        DLog.logf("Resized video surface to absolute video region: %s", mVideoRegion.toString());
    }


    /**
     * Resize the video surface dimensions according to the specified {@link PlaybackZoomLevel}.
     */
    @Override
    public void setZoomLevel(final PlaybackZoomLevel zoomLevel, boolean safe) throws PlaybackException {
        DLog.logf("Set zoom level to %s with ratio: %s", zoomLevel.getZoomLevel(), zoomLevel.getZoomRatio());
        // The region is computed and applied before the zoom level is stored, so if the
        // calculation throws, the stored level stays as it was.
        final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(zoomLevel);
        resizeVideoSurfaceToVideoRegion(videoRegion);
        mCurrentZoomLevel = zoomLevel;
    }

    /**
     * Listens to the parent layout it's attached to and if its size changes it will perform a
     * resize of the video surface at runtime.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(final View view, final int left, final int top, final int right,
                                   final int bottom, final int oldLeft, final int oldTop, final int oldRight,
                                   final int oldBottom) {

            // The new size comes from the view and the old size from the previous bounds, so a
            // move that keeps width and height triggers no resize.
            final int parentLayoutWidth = view.getWidth();
            final int parentLayoutHeight = view.getHeight();
            final int oldParentLayoutWidth = oldRight - oldLeft;
            final int oldParentLayoutHeight = oldBottom - oldTop;

            final boolean isParentLayoutSizeChanged = (parentLayoutWidth != oldParentLayoutWidth ||
                    parentLayoutHeight != oldParentLayoutHeight);

            if (isParentLayoutSizeChanged) {
                // Reuses the current zoom level, so the surface keeps its zoom while following the
                // parent's new size.
                final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(mCurrentZoomLevel);
                DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface to (w=%s h=%s).",
                        parentLayoutWidth, parentLayoutHeight, videoRegion.getWidth(), videoRegion.getHeight());
                resizeVideoSurfaceToVideoRegion(videoRegion);
            }
        }
    }
}
