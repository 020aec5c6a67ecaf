/*
 * Plays a single URI through a stateful wrapper around Android's MediaPlayer and turns that
 * wrapper's state transitions into playback and ad events on the event proxy inherited from the
 * base player. State changes reach mStateChangeListener through a delegate given a one-thread
 * executor, while video size, buffering and surface callbacks arrive on their own listeners. Zoom,
 * size, preparation and layout work all end in applyVideoDimensions, which sizes the surface
 * through the zoom calculator. A semaphore couples surface creation to preparation:
 * setRenderingSettings takes its permit in Create mode, the surface's creation callback returns
 * it, and the PREPARED handler waits up to five seconds for it before sizing the surface and
 * reporting preparation. Beyond volume, zoom and region, most controller features log, return
 * empty values or throw UnsupportedOperationException.
 */
package com.amazon.avod.media.playback.android;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState;
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.playback.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * An implementation of {@link VideoPlayerBase}, backed by the In-house
 * {@link StatefulAndroidMediaPlayer} implementation based on {@link android.media.MediaPlayer}.
 */
public class AndroidVideoPlayer extends VideoPlayerBase {
    /**
     * Upper bound for how long the PREPARED handler waits on mSurfaceSemaphore; when it expires a
     * warning is logged and preparation is still reported.
     */
    private static final int SURFACE_CREATION_TIMEOUT_SECONDS = 5;

    /**
     * Wrapper around the Android player; every transport call (start, pause, seek, stop) and every
     * player-side listener goes through it.
     */
    private final StatefulAndroidMediaPlayer mMediaPlayer;
    /**
     * Surface created in Create mode; applyVideoDimensions sets its size and setVideoRegion sets
     * its region.
     */
    private final AndroidVideoSurface mSurface;
    private final ZoomCalculator mZoomCalculator;
    /**
     * One-thread executor in the public constructors that carries state change callbacks; shut
     * down in terminatePlayback.
     */
    private final ExecutorService mCallbackExecutor;
    /**
     * Starts with one permit in the public constructors and is held from a Create surface request
     * until the surface's onCreated callback, so the wait in the PREPARED handler blocks until the
     * surface exists. In Attach mode nothing takes the permit and that wait returns at once.
     */
    private final Semaphore mSurfaceSemaphore;
    /**
     * Read once at construction; when true, Create mode lets the zoom calculator size against the
     * parent layout and resizes the surface whenever that layout changes size.
     */
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;

    /**
     * Region returned by getVideoRegion; starts as the screen-sized region from the zoom
     * calculator and is replaced only by setVideoRegion.
     */
    private VideoRegion mRegion;

    /** Reference to the parent layout */
    private RelativeLayout mParentRelativeLayout;
    /** Listener of parent layout changes */
    private LayoutChangeListener mLayoutChangeListener;

    /**
     * Zoom level handed to the calculator in applyVideoDimensions; NATIVE until setZoomLevel
     * changes it.
     */
    private PlaybackZoomLevel mZoomLevel;
    /**
     * Null until the first video size callback, so getVideoConfig fails its state check before
     * then.
     */
    private VideoConfig mVideoConfig;

    /**
     * Target of the latest seekTo, reported with the SEEKING transition; null if no seek has been
     * requested through this class yet.
     */
    private TimeSpan mSeekToPosition;

    /**
     * Controller returned by getPlaybackExperienceController. Only volume, zoom, video region and
     * the config, region and zoom getters act on this player; the other methods log a warning,
     * return empty or default values, do nothing, or throw UnsupportedOperationException.
     */
    @VisibleForTesting
    protected final PlaybackExperienceController mExperienceController = new PlaybackExperienceController() {

        @Override
        public void changeAudio(@Nullable final String audioTrackId,
                                      @Nullable final AudioFormat mediaFormat,
                                      @Nullable final String fidelityType,
                                                final boolean forceSwitch) {
            // Reports a change from an absent previous track to the requested id, then an
            // immediate FAILURE, so listeners waiting for the change still see it finish.
            DLog.warnf("changeAudio is unimplemented.");
            getEventProxy().onAudioTrackChangeStarted(Optional.<String>absent(),
                                                      Optional.fromNullable(audioTrackId));
            getEventProxy().onAudioTrackChangeCompleted(AudioTrackChangeListener.Status.FAILURE);
        }

        @Override
        public void changeAudioLanguage(@Nonnull final String language) {
        }

        @Override
        public void changeMaxResolution(final VideoResolution.ResolutionBand resolutionBand) {
            DLog.warnf("changeMaxResolution not implemented for AndroidVideoPlayer");
        }

        @Override
        public void changeMediaQuality(final MediaQuality quality) {
            DLog.warnf("changeMediaQuality not implemented for AndroidVideoPlayer");
        }

        // This and the live-window, engine, failover, restart and background methods below throw
        // UnsupportedOperationException instead of returning a value.
        @Override
        public long convertMediaTimeToUTCMillis(final long mediaTimeMillis) {
            throw new UnsupportedOperationException("convertMediaTimeToUTCMillis not supported");
        }

        @Override
        public void deregisterSubtitleListener(final SubtitlesListener listener) {
        }

        @Nullable
        @Override
        public PlaybackMediaEventReporters getAloysiusReporter() {
            return null;
        }

        @Nonnull
        @Override
        public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
            return ImmutableSet.of();
        }

        @Nonnull
        @Override
        public Optional<String> getAudioTrackId() {
            DLog.warnf("getAudioTrackId is unimplemented.");
            return Optional.absent();
        }

        @Nonnull
        @Override
        public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
            return ImmutableList.of();
        }

        @Override
        public Set<String> getAvailableAudioLanguages() {
            return Collections.emptySet();
        }

        @Override
        public Set<String> getAvailableSubtitleLanguageCodes() {
            return Collections.emptySet();
        }

        @Nonnull
        @Override
        public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
            return AudioFormat.DEFAULT;
        }

        @Override
        public Optional<String> getCurrentAudioLanguage() {
            return Optional.absent();
        }

        @Nonnull
        @Override
        public Optional<String> getLanguage() {
            DLog.warnf("getLanguage is unimplemented.");
            return Optional.absent();
        }

        @Override
        public Optional<LiveEventInfo> getLiveEventInfo() {
            return Optional.absent();
        }

        @Override
        public long getLiveTimeWindowEndMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowEndMillis not supported");
        }

        @Override
        public long getLiveTimeWindowStartMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowStartMillis not supported");
        }

        @Nullable
        @Override
        public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
            return null;
        }

        @Nonnull
        @Override
        public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
            // mVideoConfig is set by onVideoSizeChanged, so this throws IllegalStateException
            // until the player has reported a video size at least once.
            Preconditions.checkState(mVideoConfig != null, "This method must be called after "
                + "preparation");
            return mVideoConfig;
        }

        @Nonnull
        @Override
        public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
            throw new UnsupportedOperationException("getVideoPlaybackEngine not supported");
        }

        @Nonnull
        @Override
        public VideoRegion getVideoRegion() {
            // Returns the latest region from setVideoRegion, or the initial region from
            // construction; applyVideoDimensions changes the surface size but not this value.
            return mRegion;
        }

        @Nonnull
        @Override
        public PlaybackZoomLevel getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        public boolean isStreamingSubtitlesSupported() {
            return false;
        }

        @Override
        public void manuallyTriggerFailover(final FailoverType failoverType) {
            throw new UnsupportedOperationException("AndroidVideoPlayer: "
                    + "manuallyTriggerFailover() not implemented.");
        }

        @Override
        public void onSubtitlesCallbackComplete() {
        }

        @Override
        public void registerSubtitleListener(final SubtitlesListener listener) {
        }

        @Override
        public void restart(final PlaybackRestartEvent reason) {
            throw new UnsupportedOperationException("AndroidVideoPlayer: restart() not implemented"
                    + ".");
        }

        @Override
        public void restrictLiveWindowMillis(long windowSizeMillis) {
            throw new UnsupportedOperationException("restrictLiveWindowMillis not supported");
        }

        @Override
        public void scaleVolume(float volume) {
            // clamps the new volume value to the range [0 - 1]
            volume = Math.max(0.0F, Math.min(1.0F, volume));
            // For example 1.5 becomes 1.0 and -0.2 becomes 0.0; the same value is passed for both
            // the left and right channel arguments.
            DLog.logf("Scaling volume to %s", volume);

            mMediaPlayer.setVolume(volume, volume);
        }

        @Override
        public void setFailoverZigZagSpeed(int zigZagSpeedBandwidthBps) {
        }

        @Override
        public void setHdrStatus(boolean prefersHdrPlayback) {
            DLog.warnf("setHdrStatus not supported in AndroidVideoPlayer");
        }

        @Override
        public void setRestrictPlaybackToBufferedContent(boolean restrictPlaybackToBufferedContent) {
            DLog.warnf("setRestrictPlaybackToBufferedContent not implemented for AndroidVideoPlayer");
        }

        @Override
        public void setVideoPlayerInBackground(boolean inBackground) {
            throw new UnsupportedOperationException("setVideoPlayerInBackground is not supported "
                    + "on the AndroidVideoPlayer. do so through the " +
                    "AdPlaybackStateMachine");
        }

        @Override
        public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules) {
            // Removing the size listener stops later video size callbacks from rebuilding
            // mVideoConfig and resizing the surface through applyVideoDimensions, so the region
            // set here is not overwritten by them.
            mMediaPlayer.setOnVideoSizeChangedListener(null);
            final int screenWidth = mDeviceConfiguration.getScreenWidth();
            final int screenHeight = mDeviceConfiguration.getScreenHeight();
            // Float division: 1920x1080 gives about 1.78, and a zero height yields Infinity or NaN
            // instead of throwing.
            final float pixelAspectRatio = mMediaPlayer.getVideoWidth() / (float) mMediaPlayer.getVideoHeight();
            // The region is built against the full device screen size, not the parent layout, and
            // then pushed to the surface.
            mRegion = VideoRegionBuilder.fromVideoRegionRules(videoRegionRules)
                    .build(pixelAspectRatio, screenWidth, screenHeight);
            mSurface.setVideoRegion(mRegion);
        }

        @Override
        public void setWANStreamingStatus(boolean currentlyStreamingOverWAN) {
            DLog.warnf("setWANStreamingStatus not implemented for AndroidVideoPlayer");
        }

        @Override
        public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel) {
            // Null is rejected before the field changes; the new level is applied at once only if
            // the player is already in a playback state, otherwise at the next
            // applyVideoDimensions call.
            mZoomLevel = Preconditions.checkNotNull(zoomLevel, "zoomLevel");
            applyVideoDimensions();
        }

        @Override
        public void startSubtitleDownload(String language) {
        }

        @Override
        public void stopSubtitleDownload() {
        }
    };

    /**
     * Receives each state transition from the wrapper through the delegate built in the
     * constructor. It works in two passes: the switch reports ad lifecycle events, then the
     * if-chain reports playback, buffering and seek events, often depending on the previous state.
     */
    @VisibleForTesting
    protected final GenericVideoPlayerStateTracker.StateChangeListener mStateChangeListener = new GenericVideoPlayerStateTracker.StateChangeListener() {
        @Override
        public void onStateChange(GenericVideoPlayerState oldState, GenericVideoPlayerState newState) {
            // The context carries the position read when this callback runs.
            final PlaybackEventContext ctx = new PlaybackEventContext(getCurrentPosition(), PlaybackEventContext.PlayerType.ANDROID_PLAYER);

            // States not listed send no ad event; BUFFERING and PAUSED_DURING_BUFFERING both count
            // as an ad pause.
            switch (newState) {
                case PREPARED:
                    getEventProxy().onAdPlaybackLoaded();
                    break;
                case PLAYING:
                    getEventProxy().onAdPlaybackPlaying();
                    break;
                case PAUSED:
                case PAUSED_DURING_BUFFERING:
                case BUFFERING:
                    getEventProxy().onAdPlaybackPaused();
                    break;
                case COMPLETED:
                    getEventProxy().onAdPlaybackCompleted();
                    break;
            }

            // Buffer events are paired across transitions: PREPARING opens an INITIAL_LOADING
            // event that PREPARED to PLAYING closes, and BUFFERING opens an UNEXPECTED event
            // closed by BUFFERING to PLAYING or PAUSED_DURING_BUFFERING to PAUSED.
            if (newState == GenericVideoPlayerState.COMPLETED) {
                notifyCompleted();

            } else if (newState == GenericVideoPlayerState.PREPARING) {
                getEventProxy().sendBufferStartEvent(PlaybackBufferEventType.INITIAL_LOADING, ctx, null);

            } else if (newState == GenericVideoPlayerState.PREPARED) {
                try {
                    // Blocks this callback until the surface's onCreated returns the permit, then
                    // gives it straight back so later waits also pass. With no Create request
                    // pending the permit is free and this returns at once; on timeout or
                    // interruption the surface may not exist yet, but sizing and preparation still
                    // go ahead.
                    if(mSurfaceSemaphore.tryAcquire(SURFACE_CREATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)){
                        mSurfaceSemaphore.release();
                    } else {
                        DLog.warnf("Timed out while waiting for surface (%s seconds)", SURFACE_CREATION_TIMEOUT_SECONDS);
                    }
                } catch (InterruptedException e) {
                    DLog.warnf("Interrupted while waiting for surface");
                }
                // Sizing runs after the surface wait and before preparation is reported.
                applyVideoDimensions();
                notifyPrepared(mMediaPlayer.getPlaybackStatus());

            } else if (newState == GenericVideoPlayerState.PLAYING) {
                // Only the first start after preparation reports onStart and onStarted; arriving
                // from PAUSED_DURING_BUFFERING or any other unlisted state sends nothing.
                if (oldState == GenericVideoPlayerState.PREPARED) {
                    getEventProxy().onStart(ctx);
                    getEventProxy().sendBufferEndEvent(PlaybackBufferEventType.INITIAL_LOADING, ctx);
                    getEventProxy().onStarted(mMediaPlayer.getPlaybackStatus());
                } else if (oldState == GenericVideoPlayerState.PAUSED) {
                    getEventProxy().onResume(ctx);
                } else if (oldState == GenericVideoPlayerState.BUFFERING) {
                    getEventProxy().sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, ctx);
                } else if (oldState == GenericVideoPlayerState.SEEKING) {
                    getEventProxy().onSeekEnd(ctx);
                }
            } else if (newState == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                // Only onPause is sent; the UNEXPECTED buffer event opened on entering BUFFERING
                // is not closed here.
                getEventProxy().onPause(ctx);

            } else if (newState == GenericVideoPlayerState.PAUSED) {
                // Leaving a pause during buffering for a plain pause closes the buffer event
                // instead of sending a second onPause, because onPause was already reported on
                // entering PAUSED_DURING_BUFFERING.
                if(oldState == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                    getEventProxy().sendBufferEndEvent(PlaybackBufferEventType.UNEXPECTED, ctx);
                } else {
                    getEventProxy().onPause(ctx);
                }
            } else if (newState == GenericVideoPlayerState.SEEKING) {
                // Uses the target stored by the latest seekTo; null if the wrapper enters SEEKING
                // without a seekTo call on this class.
                getEventProxy().onSeekStart(mSeekToPosition, ctx);

            } else if (newState == GenericVideoPlayerState.BUFFERING) {
                // Returning to BUFFERING from PAUSED_DURING_BUFFERING pairs the onPause sent on
                // entry with an onResume before the buffer start.
                if(oldState == GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                    getEventProxy().onResume(ctx);
                }
                getEventProxy().sendBufferStartEvent(PlaybackBufferEventType.UNEXPECTED, ctx, null);

            } else if (newState == GenericVideoPlayerState.TERMINATED) {
                // onStop is reported for any transition into TERMINATED, whatever the old state.
                getEventProxy().onStop(ctx);

            } else if (newState == GenericVideoPlayerState.ERRORED) {
                // Every error is reported with one Android media player error code.
                notifyError(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR);
            }
        }
    };

    /**
     * Rebuilds mVideoConfig from each reported size and resizes the surface; setVideoRegion
     * unregisters it.
     */
    @VisibleForTesting
    protected final MediaPlayer.OnVideoSizeChangedListener mSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            DLog.logf("onVideoSizeChanged invoked: w:%d, h:%d", width, height);
            double pixelAspectRatio;
            // For example 1280x720 gives about 1.78, while a zero height gives -1 instead of a
            // division result.
            if(height > 0)  {
                pixelAspectRatio = (double) width / height;
            } else {  // no valid aspect ratio without a positive height
                pixelAspectRatio = -1;
            }
            final VideoResolution resolution = new VideoResolution(width, height, pixelAspectRatio);
            mVideoConfig = new VideoConfig("unkn", resolution, resolution, null, false, false, pixelAspectRatio);
            applyVideoDimensions();
        }
    };

    /**
     * Handles the surface requested by setRenderingSettings in Create mode: creation returns the
     * semaphore permit and attaches the holder as the display, and destruction detaches it.
     */
    @VisibleForTesting
    protected final AndroidVideoSurface.CreationListener mSurfaceCreationListener = new AndroidVideoSurface.CreationListener() {
        @Override
        public void onCreated(SurfaceHolder holder) {
            mSurfaceSemaphore.release();
            mMediaPlayer.setDisplay(holder);
        }

        @Override
        public void onDestroyed(SurfaceHolder holder) {
            mMediaPlayer.setDisplay(null);
        }
    };

    /**
     * Notifies the event proxy once the content file has been fully downloaded.
     */
    private final MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener =
        new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percentComplete) {
                // The int passes through float and back unchanged, so this is true exactly when
                // the report is 100; each such report triggers another onContentDownloaded, so
                // repeated 100 reports notify repeatedly.
                final boolean isContentFinishedDownloading =
                    Math.round((float) percentComplete) == 100;
                if (isContentFinishedDownloading) {
                    DLog.devf("Content file downloaded.");
                    getEventProxy().onContentDownloaded();
                }
            }
        };
    private final DeviceConfiguration mDeviceConfiguration;

    /**
     * Builds the production collaborators: the wrapped player and surface from the app context, a
     * one-thread callback executor, a zoom calculator for the device, and a one-permit semaphore.
     */
    public AndroidVideoPlayer(final MediaSystemSharedContext mediaSystemSharedContext,
                              final DeviceConfiguration deviceConfiguration,
                              @Nullable final QOSCommunicationService qosCommunicationService) {
        this(
            new PlaybackListenerProxy(),
            new StatefulAndroidMediaPlayer(
                mediaSystemSharedContext.getAppContext(),
                qosCommunicationService),
            new AndroidVideoSurface(mediaSystemSharedContext.getAppContext()),
            ExecutorBuilder.newBuilderFor(AndroidVideoPlayer.class)
                .withFixedThreadPoolSize(1) // only need one additional thread to spawn off the callback
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build(),
            new ZoomCalculator(deviceConfiguration),
            new Semaphore(1),
            deviceConfiguration,
            MediaDefaultConfiguration.getInstance());
    }

    /**
     * Injection entry point that takes the device configuration from the shared context.
     */
    @Inject
    public AndroidVideoPlayer(final MediaSystemSharedContext mediaSystemSharedContext,
                              @Nullable final QOSCommunicationService qosCommunicationService) {
        this(
            mediaSystemSharedContext,
            mediaSystemSharedContext.getDeviceConfiguration(),
            qosCommunicationService);
    }

    /* Additional visibility at package level for testing */
    @VisibleForTesting
    AndroidVideoPlayer(
            final PlaybackListenerProxy eventProxy,
            final StatefulAndroidMediaPlayer mediaPlayer,
            final AndroidVideoSurface surface,
            final ExecutorService callbackExecutor,
            final ZoomCalculator calculator,
            final Semaphore surfaceSemaphore,
            @Nonnull final DeviceConfiguration deviceConfiguration,
            @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        super(eventProxy);

        mZoomLevel = PlaybackZoomLevel.NATIVE;
        mVideoConfig = null;

        mMediaPlayer = mediaPlayer;
        mSurface = surface;
        mZoomCalculator = calculator;
        mCallbackExecutor = callbackExecutor;
        mSurfaceSemaphore = surfaceSemaphore;

        mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangeListener);

        // mStateChangeListener is not registered directly but wrapped in a delegate that is given
        // mCallbackExecutor.
        final GenericVideoPlayerStateTracker.StateChangeListener internalStateChangeListener =
                new GenericVideoPlayerStateTracker.AsynchronousStateChangeListenerDelegate(mCallbackExecutor, mStateChangeListener);
        mMediaPlayer.setStateChangeListener(internalStateChangeListener);
        mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);

        // Initialize the video surface with the initial screen layout dimensions.
        mRegion = mZoomCalculator.getVideoRegionForScreenSize();
        mDeviceConfiguration = Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");

        Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        // Copied into a final field, so this instance keeps the value it read here.
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();
    }

    /**
     * Applies the appropriate zoom to the video player's surface.
     */
    private void applyVideoDimensions() {
        // Only act once the player is in a playback state, so that any
        // settings we pull from here are valid.
        if (mMediaPlayer.getState().isPlayback()) {
            // The player's current video size and mZoomLevel decide the surface size through the
            // calculator; mRegion is left unchanged.
            final int videoWidth = mMediaPlayer.getVideoWidth();
            final int videoHeight = mMediaPlayer.getVideoHeight();

            DLog.logf("MediaPlayer content width=%d height=%d", videoWidth, videoHeight);

            // Update the ZoomCalculator with the video's resolution so it can calculate how much the surface
            // needs to be zoomed for the given zoom level.
            mZoomCalculator.setVideoResolution(new VideoResolution(videoWidth, videoHeight));

            final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(mZoomLevel);
            final int surfaceWidth = videoRegion.getWidth();
            final int surfaceHeight = videoRegion.getHeight();

            DLog.logf("MediaPlayer zoomed to width=%d height=%d", surfaceWidth, surfaceHeight);

            mSurface.setDimensions(surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public int getBufferPercentage() {
        return mMediaPlayer.getBufferPercentage();
    }

    @Override
    public long getBufferPosition() {
        return mMediaPlayer.getBufferPosition();
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        throw new UnsupportedOperationException("getCurrentEncodeTimeUTCMillis is not supported in AndroidVideoPlayer");
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getCurrentPositionUTC() {
        throw new UnsupportedOperationException("getCurrentPositionUTC is not supported in AndroidVideoPlayer");
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mExperienceController;
    }

    @Nonnull
    @Override
    public PlayerStatistics getPlayerStatistics() {
        // No statistics are gathered; the shared empty instance is returned on every call.
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void prepareAsync(final VideoSpecification videoSpecification, final File storeDirectory) throws MediaException {
        // Only the URL of the specification reaches the player; completion is reported later
        // through state changes.
        final Uri uri = Uri.parse(videoSpecification.getUrl());
        mMediaPlayer.prepareAsync(uri);
    }

    @Override
    public void seekTo(final long seekTimeMillis) {
        // The wrapper takes an int, so values above Integer.MAX_VALUE (about 24.8 days in
        // milliseconds) are rejected before the cast; for example 3,000,000,000 fails while
        // 120,000 passes unchanged.
        Preconditions.checkArgument(seekTimeMillis <= Integer.MAX_VALUE, "seek time for AndroidVideoPlayer is out of range");
        // Stored before seeking so the SEEKING handler can report the target.
        mSeekToPosition = TimeSpan.fromMilliseconds(seekTimeMillis);
        mMediaPlayer.seekTo((int) seekTimeMillis);
    }

    @Override
    public void seekToUTC(final long utcMillis) {
        throw new UnsupportedOperationException("seekToUTC is not supported in AndroidVideoPlayer");
    }

    @Override
    public void seekToUTCEncodeTime(final long encodeTimeMillis) {
        throw new UnsupportedOperationException("seekToUTCEncodeTime is not supported in AndroidVideoPlayer");
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        Preconditions.checkNotNull(settings, "settings");

        // Create builds a new surface inside the given parent layout; Attach hands an existing
        // surface straight to the player and leaves the semaphore untouched. Any other mode throws
        // IllegalStateException.
        switch (settings.getSurfaceHandlingMode()) {
            case Create:
                try {
                    // Taking the permit here makes the PREPARED handler wait until onCreated
                    // releases it; if the thread is interrupted the error is logged and creation
                    // still goes ahead.
                    mSurfaceSemaphore.acquire();
                } catch (InterruptedException e) {
                    DLog.exceptionf(e);
                }

                mParentRelativeLayout = settings.getParentView();
                if (mIsDynamicVideoSurfaceResizeEnabled) {
                    // With dynamic resizing the calculator sizes against the parent layout, and
                    // the listener applies dimensions again whenever that layout's size changes.
                    mZoomCalculator.setParentLayoutOverride(mParentRelativeLayout);
                    mLayoutChangeListener = new LayoutChangeListener();
                    mParentRelativeLayout.addOnLayoutChangeListener(mLayoutChangeListener);
                }

                mSurface.createAsync(
                        mParentRelativeLayout,
                        mSurfaceCreationListener,
                        settings.isMediaOverlay());
                break;

            case Attach:
                mMediaPlayer.setSurface(settings.getSurface());
                break;
            default:
                throw new IllegalStateException(String.format("Please handle new surface handling mode %s",
                        settings.getSurfaceHandlingMode().name()));
        }
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void terminatePlayback(boolean immediate, @Nullable MediaException mediaException) {
        // Stops the player first, then unhooks the layout listener, destroys the surface and shuts
        // the executor down; shutdown lets already queued callbacks run but accepts no new tasks.
        mMediaPlayer.stop();
        // The check is needed because the listener exists only after a Create request with dynamic
        // resizing enabled.
        if ( null != mParentRelativeLayout && null != mLayoutChangeListener ) {
            mParentRelativeLayout.removeOnLayoutChangeListener(mLayoutChangeListener);
        }
        mSurface.destroy();
        mCallbackExecutor.shutdown();
    }

    /**
     * Registered only in Create mode with dynamic resizing; removed in terminatePlayback.
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            final int newWidth = v.getWidth();
            final int newHeight = v.getHeight();
            // The old size comes from the previous bounds and the new size from the view; for
            // example old bounds 0 to 1280 by 0 to 720 against a new 1920x1080 view triggers a
            // resize, while a move that keeps the size does not.
            final int oldWidth = oldRight - oldLeft;
            final int oldHeight = oldBottom - oldTop;

            if ( newWidth != oldWidth || newHeight != oldHeight ) {
                DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface.", newWidth, newHeight);
                applyVideoDimensions();
            }
        }
    }
}
