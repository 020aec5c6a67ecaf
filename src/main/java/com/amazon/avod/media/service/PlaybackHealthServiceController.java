/*
 * Polls a playback health service on a one-thread scheduled executor and acts on each answer. The
 * constructor reads a minimum heartbeat and a close-player flag from config. `initialize` stores
 * its collaborators and schedules the first poll after the minimum heartbeat, so it must run
 * before any poll. Each run of the runnable asks the client for a response, reports any error, and
 * stores the returned heartbeat. It then either posts a completed event, posts a restart event, or
 * schedules itself again. `shutdown` shares `mMutex` with every scheduling step, so a poll is
 * never scheduled once the executor reports it is shut down.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.PlaybackCompletedEvent;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A PlaybackHealthServiceController fires requests to the Playback Health Service at PHS heartbeat intervals.
 */
public class PlaybackHealthServiceController {

    /**
     * The same restart event instance is posted every time the service asks for a restart.
     */
    private final PlaybackRestartEvent mPlaybackRestartEvent;
    private PlaybackEventTransport mPlaybackEventTransport;
    private PlaybackHealthServiceClient mPlaybackHealthServiceClient;
    private ScheduledExecutorService mScheduledExecutorService;
    private PlaybackEventReporter mPlaybackEventReporter;
    private VideoPlaybackEngine mVideoPlaybackEngine;

    /**
     * Comes from config; the service's close-player request takes effect only when this is true.
     */
    private boolean mShouldRespectPlaybackHealthServiceClosePlayerActionFlag;


    private int mHeartbeat; //How frequently the PHS should be called in seconds.
    /**
     * Lower bound on the delay between polls, so a small or zero heartbeat from the service cannot
     * make the polling faster.
     */
    private int mMinimumHeartbeatDuration;

    private static final String PLAYBACK_HEALTH_SERVICE_EXECUTOR_NAME = "AIV.Player.PlaybackHealthServiceClientExecutor";
    /**
     * Guards scheduling against `shutdown`, so the `isShutdown` check and the `schedule` call
     * happen together.
     */
    private final Object mMutex = new Object();

    public PlaybackHealthServiceController() {
        this(AVODServiceConfig.getInstance(), PlaybackRestartEvent.newHealthServiceRestartEvent());
    }

    @VisibleForTesting
    PlaybackHealthServiceController(@Nonnull final AVODServiceConfig avodServiceConfig, @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        mPlaybackRestartEvent = Preconditions.checkNotNull(playbackRestartEvent, "playbackRestartEvent");

        Preconditions.checkNotNull(avodServiceConfig, "config");
        mMinimumHeartbeatDuration = avodServiceConfig.getPlaybackHealthServiceMinimumHeartbeatDurationInSeconds();
        // Starts at the minimum, so if the first call throws, the retry delay is the minimum, for
        // example 30 seconds when config gives 30.
        mHeartbeat = mMinimumHeartbeatDuration;
        mShouldRespectPlaybackHealthServiceClosePlayerActionFlag = avodServiceConfig.shouldRespectPlaybackHealthServiceClosePlayerActionFlag();
    }

    /**
     * Initializes the PlaybackHealthServiceController with the required parameters.
     */
    public void initialize(@Nonnull final ContentSession contentSession,
                           @Nonnull final AndroidIdentity identity,
                           @Nonnull final PlaybackEventTransport playbackEventTransport,
                           @Nonnull final PlaybackEventReporter playbackEventReporter,
                           @Nonnull final AudioVideoUrls audioVideoUrls,
                           @Nonnull final VideoSpecification videoSpecification,
                           @Nonnull final VideoPlaybackEngine videoPlaybackEngine) {
        final PlaybackHealthServiceClient playbackHealthServiceClient
                = new PlaybackHealthServiceClient(contentSession, identity, audioVideoUrls, videoSpecification);
        // A pool size of 1 makes polls run one after another, so `mHeartbeat` is only written and
        // read on that thread.
        final ScheduledExecutorService scheduledExecutorService
                = ScheduledExecutorBuilder.newBuilder(PLAYBACK_HEALTH_SERVICE_EXECUTOR_NAME)
                  .withFixedThreadPoolSize(1)
                  .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                  .build();

        initialize(playbackEventTransport, playbackEventReporter, scheduledExecutorService, playbackHealthServiceClient, videoPlaybackEngine);
    }

    /**
     * Initializes the PlaybackHealthServiceController with the required parameters.
     */
    @VisibleForTesting
    void initialize(@Nonnull final PlaybackEventTransport playbackEventTransport,
                    @Nonnull final PlaybackEventReporter playbackEventReporter,
                    @Nonnull final ScheduledExecutorService scheduledExecutorService,
                    @Nonnull final PlaybackHealthServiceClient playbackHealthServiceClient,
                    @Nonnull final VideoPlaybackEngine videoPlaybackEngine) {
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mScheduledExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        mPlaybackHealthServiceClient = Preconditions.checkNotNull(playbackHealthServiceClient, "playbackHealthServiceClient");
        mVideoPlaybackEngine = Preconditions.checkNotNull(videoPlaybackEngine, "videoPlaybackEngine");

        synchronized (mMutex) {
            // The first poll always waits the configured minimum, whatever heartbeat the service
            // will later return.
            mScheduledExecutorService.schedule(mPlaybackHealthServiceRunnable, mMinimumHeartbeatDuration, TimeUnit.SECONDS);
        }

        DLog.logf("PlaybackHealthServiceController initialization complete.");
    }

    /**
     * A Runnable to schedule in the background at heartbeat intervals.
     */
    @VisibleForTesting
    final Runnable mPlaybackHealthServiceRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Returns without rescheduling, so polling stops for good once the client reports
                // a bad state.
                if (mPlaybackHealthServiceClient.isInBadState()) {
                    DLog.errorf("Playback health service client is in bad state. Health service checking is skipped.");
                    return;
                }
                final PlaybackHealthServiceResponse playbackHealthServiceResponse = mPlaybackHealthServiceClient.getPlaybackHealthServiceResponseWithServiceCall();

                // This check keeps `getErrorMessage` from throwing on a null `errorInfo`. Codes 1
                // to 3 map to fixed texts, and any other code uses the service's own message.
                if (playbackHealthServiceResponse.hasErrorMessage()) {
                    final String errorMessage = String.format("Error message from Playback Health Service: %s", PlaybackHealthServiceError.getErrorMessage(playbackHealthServiceResponse));

                    reportErrorMessage(errorMessage);

                    DLog.errorf(errorMessage);
                }

                // Stored even when the response carries an error, so that value sets the next
                // delay.
                mHeartbeat = playbackHealthServiceResponse.getHeartbeat();

                // Both flags must be true. If the service asks to close but config says no, the
                // `shouldCallPrs` branch is checked next.
                if (playbackHealthServiceResponse.shouldClosePlayer() && mShouldRespectPlaybackHealthServiceClosePlayerActionFlag) {
                    DLog.logf("Playback Health Service requested that the player be closed.");
                    // Ends playback at the engine's current position, taken in nanoseconds. No
                    // further poll is scheduled on this path.
                    mPlaybackEventTransport.postEvent(new PlaybackCompletedEvent(new TimeSpan(mVideoPlaybackEngine.getCurrentPositionInNanos())));
                } else if (playbackHealthServiceResponse.shouldCallPrs()) {
                    // Polling also stops after a restart request, because this branch does not
                    // reschedule.
                    mPlaybackEventTransport.postEvent(mPlaybackRestartEvent);
                } else {
                    scheduleNextPlaybackHealthServiceCall();
                }
            } catch (final PlaybackHealthServiceException playbackHealthServiceException) {
                // On failure, `mHeartbeat` keeps its last value, and the retry below uses it.
                final String errorMessage = String.format("Error while retrieving response from PlaybackHealthServiceController: %s", playbackHealthServiceException.toString());

                DLog.errorf(errorMessage);

                reportErrorMessage(errorMessage);

                scheduleNextPlaybackHealthServiceCall();
            }
        }

        private void reportErrorMessage(@Nonnull final String errorMessage) {
            // Sends the text as an Information metric under "PlaybackHealthService", with the
            // other fields left null.
            mPlaybackEventReporter.reportMetric(QOSEventName.Information.toString(), "PlaybackHealthService", null, errorMessage, null);
        }

        private void scheduleNextPlaybackHealthServiceCall() {
            synchronized (mMutex) {
                if (!mScheduledExecutorService.isShutdown()) {
                    // The delay is the larger value. With a minimum of 30, a heartbeat of 10 gives
                    // 30 seconds, and a heartbeat of 60 gives 60 seconds.
                    mScheduledExecutorService.schedule(mPlaybackHealthServiceRunnable, Math.max(mMinimumHeartbeatDuration, mHeartbeat), TimeUnit.SECONDS);
                } else {
                    DLog.logf("ScheduledExecutorService has been shutdown.");
                }
            }
        }
    };

    /**
     * Shuts down scheduled executor service to prevent any more Playback Health Service calls to be scheduled.
     */
    public void shutdown() {
        synchronized (mMutex) {
            // The executor is null if `initialize` was never called, so `shutdown` can safely run
            // first.
            if (mScheduledExecutorService != null) {
                mScheduledExecutorService.shutdown();
            }
        }

        DLog.logf("PlaybackHealthServiceController shutdown complete.");
    }
}
