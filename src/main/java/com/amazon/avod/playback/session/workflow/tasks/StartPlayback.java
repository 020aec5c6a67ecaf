/*
 * Starts playback for a session and then checks playback rights in the background. execute()
 * prepares downloads, registers this task for playback events, and asks the playback engine to
 * launch. When the engine posts a PlaybackStartEvent, onPlaybackStartEvent() copies the reporting
 * and session values it needs and hands validatePlaybackRights() to the session executor. That
 * method reports success or failure to the base task and always removes the event subscription.
 * The subscription therefore exists from the end of execute() until validation finishes or
 * executeAbort() runs.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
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
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sets up playback and starts playing the stream.
 */
public class StartPlayback extends AsyncResponseBasedTask {

    /**
     * Supplies the download manager, download service, playback config, event transport,
     * reporters, executor and content URL policy manager used below.
     */
    private final PlaybackSessionResources mPlaybackSessionResources;
    /**
     * Holds the per-session values passed to launchPlayback; execute() also stores the download
     * pause token here.
     */
    private final PlaybackSessionContext mPlaybackSessionContext;

    public StartPlayback(@Nonnull final EventBus eventBus,
                         @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        // Guava checkNotNull throws NullPointerException with the given name, so missing wiring
        // fails when the task is built rather than later.
        mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    /**
     * Start the step.
     */
    @Override
    protected void execute() throws MediaException {
        final UserDownloadManager userDownloadManager = mPlaybackSessionResources.getDownloadManager();

        // When the config flag is off, no pause is requested and no token is stored in the
        // context.
        if (mPlaybackSessionResources.getPlaybackConfig().shouldPauseDownloadWhileStreaming()) {
            final PauseToken downloadsPausedToken = userDownloadManager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            mPlaybackSessionContext.setDownloadsPausedToken(downloadsPausedToken);
        }

        mPlaybackSessionResources.getDownloadService().restrictBackgroundDownloads(true);

        // The content session must already be in the context; if it is null, this throws
        // NullPointerException with the message "session".
        final ContentSession session = Preconditions.checkNotNull(mPlaybackSessionContext.getContentSession(), "session");
        // Progressive playback streams from a user download, so that download is required here and
        // gets the extra handling below.
        if (session.getContext().getSessionType() == ContentSessionType.PROGRESSIVE_PLAYBACK) {
            final UserDownload userDownload = Preconditions.checkNotNull(mPlaybackSessionContext.getDownload(), "userDownload");
            // Only these five states count as queued; a download in any other state skips
            // makeActive but still gets the streaming listener registered.
            final boolean downloadInQueue = userDownload.getState() == UserDownloadState.QUEUED 
                || userDownload.getState() == UserDownloadState.QUEUEING 
                || userDownload.getState() == UserDownloadState.DOWNLOADING
                || userDownload.getState() == UserDownloadState.PAUSED
                || userDownload.getState() == UserDownloadState.WAITING;
            if (downloadInQueue) {
                userDownloadManager.makeActive(userDownload, MakeActiveCause.PROGRESSIVE_PLAYBACK);
            }
        
            userDownloadManager.registerStreamingDownloadEventListener(userDownload, session);
        }

        // Lifts the buffered-content restriction so playback is not limited to data already
        // buffered.
        session.setPlaybackRestrictedToBufferedContent(false);

        // Subscribing before launchPlayback means a start event posted once the launch begins
        // already has a handler listening.
        mPlaybackSessionResources.getPlaybackEventTransport().registerEventBusHandler(this);

        // The engine and the output settings must both be non-null; the remaining launch arguments
        // are passed exactly as the context holds them.
        Preconditions.checkNotNull(mPlaybackSessionContext.getPlaybackEngine(), "videoPlaybackEngine")
            .launchPlayback(Preconditions.checkNotNull(mPlaybackSessionContext.getOutputSettings(), "videoRenderingSettings"),
                mPlaybackSessionContext.getOfflineKeyId(), mPlaybackSessionContext.getDrmScheme(), 
                mPlaybackSessionContext.getRendererSchemeType(), mPlaybackSessionContext.isDashSession());
    }

    /**
     * Removes only the event subscription, so a start event arriving after an abort does not
     * trigger validation.
     */
    @Override
    public void executeAbort() {
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    /**
     * Runs on the event transport's thread; the values below are read there, at event time, not
     * when the executor later runs the task.
     */
    @Subscribe
    public void onPlaybackStartEvent(@SuppressWarnings("unused") final PlaybackStartEvent playbackStartEvent) {
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        final VideoPresentationEventReporter videoPresentationEventReporter = mPlaybackSessionResources.getEventReporter();
        final PlaybackEventReporter playbackEventReporter = videoPresentationEventReporter.getPlaybackReporter();
        final String userWatchSessionId = videoPresentationEventReporter.getUserWatchSessionId();
        final ExecutorService executor = mPlaybackSessionResources.getExecutor();
        final RendererSchemeType rendererSchemeType = mPlaybackSessionContext.getRendererSchemeType();

        // Playback rights are validated asynchronously on the session executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                validatePlaybackRights(session, userWatchSessionId, playbackEventReporter, rendererSchemeType);
            }
        });
    }

    /**
     * Package-visible so tests can call it directly; it runs the content URL policy check and
     * reports exactly one outcome per call.
     */
    @VisibleForTesting
    void validatePlaybackRights(@Nonnull final ContentSession session,
                                @Nonnull final String userWatchSessionId,
                                @Nonnull final PlaybackEventReporter playbackEventReporter,
                                @Nullable final RendererSchemeType rendererSchemeType) {
        try {
            mPlaybackSessionResources.getContentUrlPolicyManager().validate(session, userWatchSessionId, playbackEventReporter, rendererSchemeType);
            // Reached only when validate() returns without throwing.
            notifyTaskSuccess();
        } catch (final MediaException ex) {
            // Only MediaException is caught here; any other exception skips both notifications but
            // still reaches the finally block.
            DLog.exceptionf(ex, "Caught exception asynchronously validating playback rights for content %s!", mPlaybackSessionContext.getVideoSpec());
            notifyFailure(ex);
        } finally {
            // Runs on success and on failure, so the handler never outlives validation.
            mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
        }
    }
}
