/*
 * Plays a single still image as if it were a video of fixed length. prepareAsync reads the
 * duration and URL from the specification, arms a countdown timer with the full duration and
 * starts an image download on the executor. The download hands the decoded drawable over through a
 * shared deque and moves the state tracker to PREPARED or ERRORED. start posts UI work that shows
 * and sizes the image and starts the timer, whose expiry marks playback COMPLETED. Every state
 * change goes through the tracker, whose listener turns transitions into playback events;
 * prepareAsync must run before position queries and setRenderingSettings before start.
 */
package com.amazon.avod.media.playback.image;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.framework.util.PausableCountDownTimer;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.amazon.avod.media.playback.PlaybackDataSource;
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
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * {@link VideoPlayerBase} implementation that displays a single image for the duration of the content.
 */
public class ImageVideoPlayer extends VideoPlayerBase {
    /**
     * UI-thread handler used by start, because the ImageView may only be touched on that thread.
     */
    private final Handler mUiHandler;
    /**
     * Counts down the remaining playback time: getCurrentPosition is derived from its remaining
     * time, and it runs a TimerCompletionCallback when it finishes.
     */
    private final PausableCountDownTimer mCountdownTimer;
    private final ImageView mImageView;
    private final ExecutorService mExecutorService;
    private final ZoomCalculator mZoomCalculator;
    /**
     * Passes the downloaded drawable from the executor thread to the UI runnable in start; every
     * access synchronizes on the deque itself.
     */
    private final ArrayDeque<Drawable> mDrawables;
    private final GenericVideoPlayerStateTracker mStateTracker;

    /**
     * Assigned in prepareAsync; the position, buffer and duration getters dereference it, so
     * calling them earlier throws NullPointerException.
     */
    private TimeSpan mDuration;
    /**
     * Seek target recorded by seekTo so the SEEKING event can report it.
     */
    private TimeSpan mSeekToPosition;
    /**
     * DOWNLOADED for a local URL and STREAMING otherwise; passed to notifyPrepared on the
     * PREPARING to PREPARED transition.
     */
    private PlaybackDataSource mInitialDataSource;
    private VideoRenderingSettings mRenderingSettings;
    /**
     * Changed through mExperienceController.setZoomLevel; NO_ZOOM keeps the image at its intrinsic
     * size.
     */
    private PlaybackZoomLevel mZoomLevel = PlaybackZoomLevel.NO_ZOOM;
    /**
     * Has to be set before a change to ERRORED, because the listener checks it with checkState.
     */
    private MediaErrorCode mLastError = null;

    @VisibleForTesting
    final GenericVideoPlayerStateTracker.StateChangeListener mStateChangeListener = new GenericVideoPlayerStateTracker.StateChangeListener() {
        @Override
        public void onStateChange(final GenericVideoPlayerState oldState, final GenericVideoPlayerState newState) {
            // The position is read when the listener runs, from the timer's remaining time at that
            // moment.
            final PlaybackEventContext eventContext = new PlaybackEventContext(
                    getCurrentPosition(),
                    PlaybackEventContext.PlayerType.IMAGE_PLAYER);

            switch (newState) {
                case UNINITIALIZED:
                case PREPARING:
                    break;
                case PREPARED:
                    // Only a change from PREPARING reports prepared, so other transitions into
                    // PREPARED send nothing.
                    if (oldState == GenericVideoPlayerState.PREPARING) {
                        notifyPrepared(mInitialDataSource);
                    }
                    break;
                // The previous state picks the event: start after PREPARED, seek end after
                // SEEKING, resume after PAUSED; any other previous state sends no event.
                case PLAYING:
                    if (oldState == GenericVideoPlayerState.PREPARED) {
                        getEventProxy().onStart(eventContext);
                    } else if (oldState == GenericVideoPlayerState.SEEKING) {
                        getEventProxy().onSeekEnd(eventContext);
                    } else if (oldState == GenericVideoPlayerState.PAUSED) {
                        getEventProxy().onResume(eventContext);
                    }
                    break;
                case PAUSED:
                    getEventProxy().onPause(eventContext);
                    break;
                case BUFFERING:
                    // The whole image is loaded before playing, so reaching BUFFERING is treated
                    // as an illegal state.
                    throw new IllegalStateException("ImageVideoPlayer should never buffer.");
                case SEEKING:
                    getEventProxy().onSeekStart(mSeekToPosition, eventContext);
                    break;
                case ERRORED:
                    // Fails with IllegalStateException if setLastError was not called before the
                    // ERRORED transition.
                    Preconditions.checkState(mLastError != null);
                    notifyError(mLastError);
                    break;
                case COMPLETED:
                    notifyCompleted();
                    break;
                case TERMINATED:
                    getEventProxy().onStop(eventContext);
                    break;
                default:
                    throw new IllegalStateException("ImageVideoPlayer transitioned to an unknown state.");
            }
        }
    };

    @Inject
    public ImageVideoPlayer(@Nonnull final MediaSystemSharedContext sharedContext) {
        // Production wiring: the UI handler, a new listener proxy and timer, an ImageView built on
        // the application context, the shared executor and a zoom calculator built from the device
        // configuration.
        this(Handlers.getUIHandler(),
                new PlaybackListenerProxy(),
                new PausableCountDownTimer(),
                new ImageView(sharedContext.getAppContext()),
                sharedContext.getExecutorService(),
                new ZoomCalculator(sharedContext.getDeviceConfiguration()),
                new GenericVideoPlayerStateTracker());
    }

    /**
     * Takes every collaborator as an argument so they can be replaced in tests.
     */
    @VisibleForTesting
    ImageVideoPlayer(@Nonnull final Handler uiHandler,
                     @Nonnull final PlaybackListenerProxy eventProxy,
                     @Nonnull final PausableCountDownTimer countdownTimer,
                     @Nonnull final ImageView imageView,
                     @Nonnull final ExecutorService executorService,
                     @Nonnull final ZoomCalculator zoomCalculator,
                     @Nonnull final GenericVideoPlayerStateTracker stateTracker) {
        super(eventProxy);

        mUiHandler = uiHandler;
        mCountdownTimer = countdownTimer;
        mImageView = imageView;
        mExecutorService = executorService;
        mZoomCalculator = zoomCalculator;
        mDrawables = new ArrayDeque<>();

        mStateTracker = stateTracker;
        // State changes are delivered through the executor-backed delegate rather than directly to
        // mStateChangeListener.
        mStateTracker.setListener(new GenericVideoPlayerStateTracker.AsynchronousStateChangeListenerDelegate(
                mExecutorService, mStateChangeListener));

        // FIT_XY stretches the image to fill the view's bounds exactly; applyVideoDimensions then
        // sets those bounds.
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Nonnull
    @Override
    public PlayerStatistics getPlayerStatistics() {
        // The player gathers no playback statistics, so the shared empty statistics are returned.
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public int getBufferPercentage() {
        // The image is fully downloaded before playback starts, so the buffer is always reported
        // as full.
        return 100;
    }

    @Override
    public long getBufferPosition() {
        // Consistent with a full buffer, the buffered position is the end of the content.
        return mDuration.getTotalMilliseconds();
    }

    @Override
    public long getCurrentPosition() {
        // Elapsed time equals duration minus the timer's remaining time; for example a duration of
        // 30000 ms with 12000 ms remaining gives position 18000.
        return mDuration.getTotalMilliseconds() - mCountdownTimer.getRemainingTime();
    }

    @Override
    public long getDuration() {
        return mDuration.getTotalMilliseconds();
    }

    @Override
    @Nonnull
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mExperienceController;
    }

    @Override
    public void pause() {
        // Pausing the timer first freezes the position that the PAUSED event reads.
        mCountdownTimer.pause();
        mStateTracker.changeState(GenericVideoPlayerState.PAUSED);
    }

    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification,
                             @Nullable final File file) throws MediaException {
        // Throws NullPointerException when the specification carries no duration.
        mDuration = Preconditions.checkNotNull(videoSpecification.getDuration());

        mStateTracker.changeState(GenericVideoPlayerState.PREPARING);
        // The timer is armed with the full duration but not started; start starts it.
        mCountdownTimer.set(mDuration.getTotalMilliseconds());

        final URL url;
        try {
            final String urlString = videoSpecification.getUrl();
            url = new URL(urlString);
            // UrlUtils.isLocal decides whether the source is reported as downloaded or streamed.
            mInitialDataSource = UrlUtils.isLocal(url) ?
                    PlaybackDataSource.DOWNLOADED : PlaybackDataSource.STREAMING;
        } catch (MalformedURLException e) {
            // A malformed URL is thrown to the caller as a GenericMediaException with
            // IMAGE_VIDEO_PLAYER_ERROR, not routed through the ERRORED state.
            throw new GenericMediaException(e, StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR);
        }

        // The download runs off the calling thread; its result reaches the player only through
        // mDrawables and the state tracker.
        mExecutorService.execute(new ImageDownloadRunnable(url));
    }

    @Override
    public void seekTo(final long timeOffsetMs) {
        // An offset equal to the duration is allowed and leaves zero time remaining; a larger one
        // throws IllegalArgumentException.
        Preconditions.checkArgument(mDuration.getTotalMilliseconds() >= timeOffsetMs);

        // Stored before the change to SEEKING so that the onSeekStart event carries the target.
        mSeekToPosition = TimeSpan.fromMilliseconds(timeOffsetMs);
        mStateTracker.changeState(GenericVideoPlayerState.SEEKING);

        // seek will restart the countdown timer
        mCountdownTimer.cancel();
        mCountdownTimer.set(mDuration.getTotalMilliseconds() - timeOffsetMs);
        mCountdownTimer.start(new TimerCompletionCallback());

        // Moving from SEEKING to PLAYING makes the listener send onSeekEnd.
        mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings renderingSettings) {
        // Throws NullPointerException on null settings; start depends on these settings for the
        // parent view.
        mRenderingSettings = Preconditions.checkNotNull(renderingSettings, "settings");
    }

    @Override
    public void start() {
        Preconditions.checkNotNull(mRenderingSettings, "setRenderingSettings must be called before starting playback.");
        // The parent view is read on the calling thread and captured by the runnable.
        final RelativeLayout parentRelativeLayout = mRenderingSettings.getParentView();

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable;
                // Peek and clear happen under one lock so a download cannot add between them; the
                // head holds the newest drawable and any older ones are dropped.
                synchronized (mDrawables) {
                    drawable = mDrawables.peek();
                    mDrawables.clear();
                }

                // The deque is empty if the download has not finished or an earlier start already
                // took the drawable; the view then keeps whatever it shows.
                if (drawable != null) {
                    mImageView.setImageDrawable(drawable);
                }

                // Runs after setting the drawable because the dimensions come from the drawable's
                // intrinsic size.
                applyVideoDimensions();

                // Adding a view that already has a parent throws IllegalStateException, so the
                // view is added only once.
                if (mImageView.getParent() == null) {
                    parentRelativeLayout.addView(mImageView);
                }

                // The countdown starts on the UI thread after the image is shown, so the timed
                // period matches the visible image.
                mCountdownTimer.start(new TimerCompletionCallback());
            }
        });

        // The state becomes PLAYING at once on the calling thread, before the posted UI work has
        // run.
        mStateTracker.changeState(GenericVideoPlayerState.PLAYING);
    }

    @Override
    public void terminatePlayback(final boolean updateMediaCache,
            @Nullable final MediaException playbackError) {
        // Cancelling first keeps the timer from firing a COMPLETED change after TERMINATED.
        mCountdownTimer.cancel();
        mStateTracker.changeState(GenericVideoPlayerState.TERMINATED);

        // Without rendering settings there is no parent view to remove the image from.
        if (mRenderingSettings != null) {
            final RelativeLayout parentRelativeLayout = mRenderingSettings.getParentView();
            // Removal is posted through the parent view so it runs on the UI thread.
            parentRelativeLayout.post(new Runnable() {
                @Override
                public void run() {
                    parentRelativeLayout.removeView(mImageView);
                }
            });
        }
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        // Encode-time and UTC positions do not apply to a still image; each of these four methods
        // throws UnsupportedOperationException.
        throw new UnsupportedOperationException("getCurrentEncodeTimeUTCMillis is not supported in ImageVideoPlayer");
    }

    @Override
    public long getCurrentPositionUTC() {
        throw new UnsupportedOperationException("getCurrentPositionUTC is not supported in ImageVideoPlayer");
    }

    @Override
    public void seekToUTCEncodeTime(final long epochTimeMillis) {
        throw new UnsupportedOperationException("seekToUTCEncodeTime is not supported in ImageVideoPlayer");
    }

    @Override
    public void seekToUTC(final long utcTimeMillis) {
        throw new UnsupportedOperationException("seekToUTC is not supported in ImageVideoPlayer");
    }

    @VisibleForTesting
    void applyVideoDimensions() {
        // Works from the drawable currently shown; with none, the layout is left unchanged.
        final Drawable drawable = mImageView.getDrawable();

        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();

            // For a zoom level, the calculator is given the image's intrinsic resolution and
            // returns the region size to use instead.
            if (mZoomLevel != PlaybackZoomLevel.NO_ZOOM) {
                mZoomCalculator.setVideoResolution(new VideoResolution(width, height));
                VideoRegion videoRegion = mZoomCalculator.getVideoRegion(mZoomLevel);
                width = videoRegion.getWidth();
                height = videoRegion.getHeight();
            }

            // The view gets the computed size and is centred in its RelativeLayout parent.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mImageView.setLayoutParams(params);
        }
    }

    @VisibleForTesting
    void setLastError(MediaErrorCode errorCode) {
        // Called by the download runnable before it changes to ERRORED, so the listener finds an
        // error code.
        mLastError = errorCode;
    }

    /**
     * Run by the countdown timer when it reaches zero; each start or seek passes a fresh instance.
     */
    private class TimerCompletionCallback implements Runnable {
        @Override
        public void run() {
            mStateTracker.changeState(GenericVideoPlayerState.COMPLETED);
        }
    }

    /**
     * Runs on the executor: opens the URL, decodes the stream into a Drawable and reports the
     * outcome through the state tracker.
     */
    private class ImageDownloadRunnable implements Runnable {

        private final URL mURL;

        public ImageDownloadRunnable(final URL url) {
            mURL = url;
        }

        @Override
        public void run() {
            InputStream inputStream = null;
            try {
                final URLConnection connection = mURL.openConnection();
                connection.connect();

                inputStream = connection.getInputStream();
                final Drawable drawable = Drawable.createFromStream(inputStream, null);
                // Drawable.createFromStream returns null when the data cannot be decoded; that
                // case is reported as IMAGE_VIDEO_PLAYER_ERROR, while I/O failures become
                // NETWORK_ERROR.
                if (drawable == null) {
                    setLastError(StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR);
                    mStateTracker.changeState(GenericVideoPlayerState.ERRORED);
                    return;
                }

                synchronized (mDrawables) {
                    // Added at the head, which is the end start peeks.
                    mDrawables.addFirst(drawable);
                }
                // PREPARED is signalled only after the drawable is queued, so a start that follows
                // the prepared notification finds it.
                mStateTracker.changeState(GenericVideoPlayerState.PREPARED);
            } catch (IOException e) {
                setLastError(StandardErrorCode.NETWORK_ERROR);
                mStateTracker.changeState(GenericVideoPlayerState.ERRORED);
            } finally {
                // closeQuietly accepts the null stream left when the connection failed before a
                // stream was opened.
                Closeables.closeQuietly(inputStream);
            }

        }
    }

    /**
     * Only zoom has a visible effect here; the other members do nothing, return empty defaults or
     * throw.
     */
    private final PlaybackExperienceController mExperienceController = new PlaybackExperienceController() {

        @Override
        public void setZoomLevel(final PlaybackZoomLevel playbackZoomLevel) {
            // The new level is stored first, then the layout is recomputed on the view's UI thread
            // through post.
            mZoomLevel = playbackZoomLevel;
            mImageView.post(new Runnable() {
                @Override
                public void run() {
                    applyVideoDimensions();
                }
            });
        }

        @Override
        @Nonnull
        public PlaybackZoomLevel getZoomLevel() {
            return mZoomLevel;
        }

        @Override
        public void scaleVolume(final float scale) {
            // No-op
        }

        @Override
        public void registerSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {

        }

        @Override
        public void deregisterSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
            // No-op
        }

        @Override
        public void onSubtitlesCallbackComplete() {

        }

        @Override
        public void startSubtitleDownload(final String url) {

        }

        @Override
        public void stopSubtitleDownload() {

        }

        @Override
        public void changeAudioLanguage(@Nonnull final String newLanguageCode) {

        }

        @Override
        public void setFailoverZigZagSpeed(final int zigZagSpeed) {
            // No-op
        }

        @Override
        public long convertMediaTimeToUTCMillis(final long mediaTimeMillis) {
            // Live-window and UTC conversions have no meaning for fixed-length image content, so
            // these four methods throw.
            throw new UnsupportedOperationException("convertMediaTimeToUTCMillis not supported");
        }

        @Override
        public long getLiveTimeWindowStartMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowStartMillis not supported");
        }

        @Override
        public long getLiveTimeWindowEndMillis() {
            throw new UnsupportedOperationException("getLiveTimeWindowEndMillis not supported");
        }

        @Override
        public void restrictLiveWindowMillis(final long allowedPlaybackWindow) {
            throw new UnsupportedOperationException("restrictLiveWindowMillis not supported");
        }

        @Override
        public Optional<LiveEventInfo> getLiveEventInfo() {
            // Image content carries no live event information.
            return Optional.absent();
        }

        @Override
        public void setWANStreamingStatus(final boolean wanStreaming) {
            throw new UnsupportedOperationException("setWANStreamingStatus not implemented for ImageVideoPlayer");
        }

        @Override
        public void setRestrictPlaybackToBufferedContent(final boolean restrictPlaybackToBufferedContent) {
            throw new UnsupportedOperationException("setRestrictPlaybackToBufferedContent not implemented for ImageVideoPlayer");
        }

        @Override
        public void changeMaxResolution(VideoResolution.ResolutionBand maxVideoResolution) {
            // Logs a warning and leaves the player unchanged.
            DLog.warnf("changeMaxResolution not implemented for AndroidVideoPlayer");
        }

        @Override
        public void changeAudio(@Nullable final String trackId,
                @Nullable final AudioFormat audioFormat,
                @Nullable final String languageCode,
                final boolean requireUserPreferenceUpdate) {
            throw new UnsupportedOperationException("ImageVideoPlayer: changeAudio not implemented.");
        }

        @Nonnull
        @Override
        public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
            // A still image has no audio, so a default format and an empty format set are
            // reported.
            return AudioFormat.DEFAULT;
        }

        @Override
        @Nonnull
        public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
            return ImmutableSet.of();
        }

        @Override
        public Optional<String> getCurrentAudioLanguage() {
            return Optional.absent();
        }

        @Override
        @Nonnull
        public Optional<String> getAudioTrackId() {
            // Throws UnsupportedOperationException instead of returning an absent value.
            throw new UnsupportedOperationException("ImageVideoPlayer: getAudioTrackId not implemented.");
        }

        @Override
        @Nonnull
        public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
            // Signals with the checked IllegalPlayerStateException instead of
            // UnsupportedOperationException.
            throw new IllegalPlayerStateException("getAudioTrackMetadataList not supported in ImageVideoPlayer");
        }

        @Override
        public Set<String> getAvailableAudioLanguages() {
            // No audio or subtitle languages exist for an image.
            return Collections.emptySet();
        }

        @Override
        public Set<String> getAvailableSubtitleLanguageCodes() {
            return Collections.emptySet();
        }

        @Override
        public void changeMediaQuality(final MediaQuality mediaQuality) {
            throw new UnsupportedOperationException("changeMediaQuality not implemented for ImageVideoPlayer");
        }

        @Override
        @Nullable
        public PlaybackMediaEventReporters getAloysiusReporter() {
            // There is no event reporter for this player, so null is returned.
            return null;
        }

        @Override
        public void setHdrStatus(final boolean isHdr) {
            DLog.warnf("setHdrStatus not supported in ImageVideoPlayer");
        }

        @Nullable
        @Override
        public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
            // No time-shift policy exists, so null is returned.
            return null;
        }

        @Override
        public void setVideoPlayerInBackground(final boolean isVideoPlayerInBackground) {
            throw new UnsupportedOperationException("setVideoPlayerInBackground is not supported");
        }

        @Override
        @Nonnull
        public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
            // Video configuration, engine and region queries all throw
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("getVideoConfig() not supported for ImageVideoPlayer!");
        }

        @Override
        @Nonnull
        public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
            throw new UnsupportedOperationException("getVideoPlaybackEngine not supported");
        }

        @Override
        @Nonnull
        public Optional<String> getLanguage() {
            throw new UnsupportedOperationException("ImageVideoPlayer: getLanguage not implemented.");
        }

        @Override
        public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules) {
            throw new UnsupportedOperationException("setVideoRegion is not supported in Image Video Player");
        }

        @Override
        @Nonnull
        public VideoRegion getVideoRegion() {
            throw new UnsupportedOperationException("getVideoRegion is not supported in Image Video Player");
        }

        @Override
        public boolean isStreamingSubtitlesSupported() {
            // Subtitles are never streamed for an image.
            return false;
        }

        @Override
        public void manuallyTriggerFailover(FailoverType failoverType) {
            // Neither failover nor restart applies; both throw.
            throw new UnsupportedOperationException("ImageVideoPlayer: manuallyTriggerFailover() not implemented.");
        }

        @Override
        public void restart(final PlaybackRestartEvent playbackRestartEvent) {
            throw new UnsupportedOperationException("ImageVideoPlayer: restart() not implemented.");
        }
    };
}
