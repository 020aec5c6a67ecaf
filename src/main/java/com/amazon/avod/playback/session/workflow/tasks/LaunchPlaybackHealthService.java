/*
 * Collects the content session, reporters, identity, event transport, URLs, video spec, executor
 * and playback engine, then registers itself for PlaybackPerformanceEvent. For a live stream whose
 * first content URL's ads tracking endpoint is enabled in AVODServiceConfig, it also initializes
 * the playback health service controller on the session executor. While the task is registered,
 * each performance event copies its report onto a streaming content session. execute never reports
 * success itself, so the task completes through abort, which shuts the controller down,
 * unregisters the handler and, in the base class, reports success.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Launches the Playback Health Service for live streams when it is enabled for the stream's
 * ads tracking endpoint.
 */
public class LaunchPlaybackHealthService extends AsyncResponseBasedTask {

    /**
     * The constructor does not null-check these; a null playbackSession fails at getResources.
     */
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AVODServiceConfig mAVODServiceConfig;

    @VisibleForTesting
    LaunchPlaybackHealthService(
            @Nonnull final PlaybackSession playbackSession,
            @Nonnull final EventBus eventBus,
            @Nonnull final AVODServiceConfig avodServiceConfig,
            @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = playbackSession.getResources();
        mPlaybackSessionContext = playbackSession.getContext();
        mAVODServiceConfig = avodServiceConfig;
    }

    /**
     * Creates a {@link LaunchPlaybackHealthService}.
     *
     * @param playbackSession {@link PlaybackSession} of the current session.
     * @param eventBus Event bus to use for task-level events.
     * @param exceptionCallback Callback used to make decisions about how to handle exceptions.
     */
    public LaunchPlaybackHealthService(
            @Nonnull final PlaybackSession playbackSession,
            @Nonnull final EventBus eventBus,
            @Nonnull final ExceptionCallback exceptionCallback) {
        // The public constructor uses the shared AVODServiceConfig.getInstance().
        this(playbackSession, eventBus, AVODServiceConfig.getInstance(), exceptionCallback);
    }

    @Override
    public void execute() throws MediaException {

        // Every dependency is checked before registration or scheduling, so a missing one throws
        // NullPointerException with nothing registered yet.
        final ContentSession session =
                checkNotNull(mPlaybackSessionContext.getContentSession(), "session");

        // Two levels are checked: the event reporter itself, then the playback reporter it holds.
        final PlaybackEventReporter playbackEventReporter =
                checkNotNull(checkNotNull(mPlaybackSessionResources.getEventReporter(),
                        "videoPresentationEventReporter").getPlaybackReporter(),
                        "playbackEventReporter");
        final AndroidIdentity identity = checkNotNull(mPlaybackSessionResources.getIdentity(), "identity");
        final PlaybackEventTransport playbackEventTransport =
                checkNotNull(mPlaybackSessionResources.getPlaybackEventTransport(),
                        "playbackEventTransport");
        final ContentSessionContext sessionContext = checkNotNull(session.getContext(), "sessionContext");
        final AudioVideoUrls audioVideoUrls = checkNotNull(sessionContext.getAudioVideoUrls(), "audioVideoUrls");
        final VideoSpecification videoSpecification = checkNotNull(sessionContext.getSpecification(),
                "videoSpecification");

        final ExecutorService executorService = checkNotNull(mPlaybackSessionResources.getExecutor(), "executorService");
        final VideoPlaybackEngine videoPlaybackEngine = checkNotNull(mPlaybackSessionContext.getPlaybackEngine(), "videoPlaybackEngine");

        // Registration happens whether or not the health service starts, so performance reports
        // are stored for non-live sessions too.
        playbackEventTransport.registerEventBusHandler(this);

        // Because && short-circuits, the first content URL is read only for live streams; only
        // that URL's ads tracking endpoint decides enablement.
        if (videoSpecification.isLiveStream() &&
            mAVODServiceConfig.getIsPlaybackHealthServiceEnabled(audioVideoUrls.getContentUrls().get(0).getAdsTrackingEndpoint())) {
            // Initialization runs on the executor rather than the calling thread, using the final
            // values captured above.
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    mPlaybackSessionResources.getPlaybackHealthServiceController().initialize(
                            session, identity, playbackEventTransport, playbackEventReporter,
                            audioVideoUrls, videoSpecification, videoPlaybackEngine);
                }
            });
        }
    }

    @Override
    public void executeAbort() {
        // shutdown is called even when initialize was never scheduled.
        mPlaybackSessionResources.getPlaybackHealthServiceController().shutdown();
        mPlaybackSessionResources.getPlaybackEventTransport().unregisterEventBusHandler(this);
    }

    /**
     * Handles a {@link PlaybackPerformanceEvent} and, for streaming sessions, stores its
     * playback performance report on the content session.
     */
    @Subscribe
    public void onPlaybackPerformanceEvent(final PlaybackPerformanceEvent event) {
        final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        // A missing content session throws IllegalStateException here.
        checkState(contentSession != null);
        // A null session context or a non-STREAMING session type leaves the report unset.
        if (contentSession.getContext() != null
                && contentSession.getContext().getSessionType() == ContentSessionType.STREAMING) {
            contentSession.setPlaybackPerformanceReport(event.getPlaybackPerformanceReport());
        }
    }
}
