/*
 * When a session moves into the active state with an Activate trigger, this state stores the
 * requested output settings, optionally pauses user downloads, restricts background downloads and,
 * unless the content session is restarting, starts playback. Starting playback means promoting a
 * progressive-playback download, registering this object on the playback event transport and
 * calling launchPlayback on the engine. While registered, the @Subscribe handlers copy performance
 * reports into streaming sessions and, on playback start, queue tasks on the shared executor: one
 * validates playback rights, and for some live streams another initializes the health service
 * controller. exit unregisters the handlers and shuts that controller down. All data moves through
 * the shared mPlaybackSessionContext and mPlaybackSessionResources.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * This is an implementation of an Active state.
 */
@Deprecated
class ActiveState extends PlayerLifecycleState {

    public ActiveState(@Nonnull final PlayerLifecycleStateMachine stateMachine,
                       @Nonnull final PlaybackSessionResources playbackSessionResources,
                       @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(stateMachine, PlayerLifecycleState.Type.ACTIVE, playbackSessionResources, playbackSessionContext);
    }

    @Override
    protected void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) {
        // Any trigger other than Triggers.Activate fails with IllegalArgumentException, which
        // guarantees the cast on the next line succeeds.
        Preconditions.checkArgument(trigger instanceof Triggers.Activate, "trigger must be instance of Triggers.Activating");

        final Triggers.Activate activate = (Triggers.Activate) trigger;
        final VideoRenderingSettings settings = activate.getSettings();

        // Stored in the shared context first because launchPlayback below reads the settings back
        // through getOutputSettings, not from the local variable.
        mPlaybackSessionContext.setOutputSettings(settings);

        final UserDownloadManager downloadManager = mPlaybackSessionResources.getDownloadManager();
        // Pausing is config-driven and its token is kept in the shared context, while the
        // background-download restriction on the following step is applied on every activation.
        if (mPlaybackSessionResources.getPlaybackConfig().shouldPauseDownloadWhileStreaming()) {
            final PauseToken token = downloadManager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            mPlaybackSessionContext.setDownloadsPausedToken(token);
        }
        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(true);

        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        // A content session must already be set in the context; otherwise this throws
        // IllegalStateException before any playback work starts.
        Preconditions.checkState(contentSession != null);

        // On a restarting session only the settings and download throttling above take effect;
        // download promotion, handler registration and the launch are all skipped.
        if (!contentSession.isRestarting()) {
            if (contentSession.getContext().getSessionType() == ContentSessionType.PROGRESSIVE_PLAYBACK) {
                final UserDownload download = mPlaybackSessionContext.getDownload();
                // In a progressive session getDownload must be non-null here. Only downloads in
                // one of these five in-progress states are made active, so a download in any other
                // state is left as is.
                if (download.getState() == UserDownloadState.QUEUED
                        || download.getState() == UserDownloadState.QUEUEING
                        || download.getState() == UserDownloadState.DOWNLOADING
                        || download.getState() == UserDownloadState.PAUSED
                        || download.getState() == UserDownloadState.WAITING) {
                    downloadManager.makeActive(download, MakeActiveCause.PROGRESSIVE_PLAYBACK);
                }
                // The content session is registered as the download's streaming listener whatever
                // state the download is in.
                downloadManager.registerStreamingDownloadEventListener(download, contentSession);
            }

            // Passing false means playback is not limited to content that is already buffered.
            contentSession.setPlaybackRestrictedToBufferedContent(false);

            // Register to listen for playback events
            mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

            // The DASH flag is worked out from the content URL held by the content session's
            // context and passed straight to the engine.
            boolean isDash = ContentUrl.isDashUrl(contentSession.getContext().getContentUrl());

            mPlaybackSessionContext.getPlaybackEngine()
                    .launchPlayback(mPlaybackSessionContext.getOutputSettings(),
                            mPlaybackSessionContext.getOfflineKeyId(),
                            mPlaybackSessionContext.getDrmScheme(),
                            mPlaybackSessionContext.getRendererSchemeType(),
                            isDash);
        }
    }

    @Override
    public void exit(@Nonnull final Trigger<Triggers.Type> trigger) {
        // A null trigger fails here with NullPointerException before any teardown.
        Preconditions.checkNotNull(trigger, "exit() must be called with a valid trigger.");

        // Unregistering first stops the @Subscribe handlers from receiving further events. The
        // health controller that onPlaybackStartEvent may have initialized is then shut down.
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        mPlaybackSessionResources.getPlaybackHealthServiceController().shutdown();
    }


    /**
     * Only STREAMING and LIVE_CACHE sessions with a non-null context store the report; every other
     * session type ignores the event.
     */
    @Subscribe
    public void onPlaybackPerformanceEvent(@Nonnull final PlaybackPerformanceEvent event) {
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        Preconditions.checkState(contentSession != null);

        if (contentSession.getContext() != null &&
                (contentSession.getContext().getSessionType() == ContentSessionType.STREAMING
                || contentSession.getContext().getSessionType() == ContentSessionType.LIVE_CACHE)) {
            contentSession.setPlaybackPerformanceReport(event.getPlaybackPerformanceReport());
        }
    }

    @Subscribe
    public void onPlaybackStartEvent(@Nonnull final PlaybackStartEvent playbackStartEvent) {
        // Collaborators are read into final locals so the executor tasks below capture the values
        // present at event time.
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        final VideoPresentationEventReporter videoPresentationEventReporter =
                mPlaybackSessionResources.getEventReporter();
        final PlaybackEventReporter playbackEventReporter = videoPresentationEventReporter.getPlaybackReporter();
        final AndroidIdentity identity = mPlaybackSessionResources.getIdentity();
        final PlaybackEventTransport playbackEventTransport = mPlaybackSessionResources.getPlaybackEventTransport();
        final ContentSessionContext contentSessionContext = session.getContext();
        final AudioVideoUrls audioVideoUrls = contentSessionContext.getAudioVideoUrls();
        final VideoSpecification videoSpecification = contentSessionContext.getSpecification();
        final RendererSchemeType contentRendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();

        // Each null check throws NullPointerException with the given name; the background tasks
        // depend on these values being present.
        Preconditions.checkNotNull(session, "session");
        Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        Preconditions.checkNotNull(identity, "identity");
        Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");

        // Both tasks run on the shared executor, so this handler returns without waiting for
        // rights validation or health-service setup.
        final ExecutorService executor = mPlaybackSessionResources.getExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                     mPlaybackSessionResources.getContentUrlPolicyManager().validate(session,
                             videoPresentationEventReporter.getUserWatchSessionId(),
                             playbackEventReporter,
                             contentRendererSchemeType);
                 } catch (MediaException e) {
                     // A MediaException from validation is logged with the video spec and passed
                     // to handleError; this catch does not handle any other exception type.
                     DLog.exceptionf(e,
                             "Caught exception asynchronously validating playback rights for content %s!",
                             mPlaybackSessionContext.getVideoSpec());
                     handleError(e);
                }
            }
        });

        // Health setup runs only for live streams whose ads-tracking endpoint, taken from the
        // first content URL, is enabled in AVODServiceConfig. The get(0) call needs at least one
        // content URL.
        if (videoSpecification.isLiveStream() && AVODServiceConfig.getInstance()
                .getIsPlaybackHealthServiceEnabled(audioVideoUrls
                        .getContentUrls()
                        .get(0)
                        .getAdsTrackingEndpoint())) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The playback engine is read from the context when the task runs, not when
                    // the start event arrived.
                    mPlaybackSessionResources.getPlaybackHealthServiceController()
                            .initialize(session,
                                    identity,
                                    playbackEventTransport,
                                    playbackEventReporter,
                                    audioVideoUrls,
                                    videoSpecification,
                                    mPlaybackSessionContext.getPlaybackEngine());
                }
            });
        }
    }
}
