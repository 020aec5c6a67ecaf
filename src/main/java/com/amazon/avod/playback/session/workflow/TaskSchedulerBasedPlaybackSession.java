/*
 * Implements PlaybackSession by holding a context and a resources object and passing prepare,
 * restart and terminate to a PlayerLifecycleWorkflow, whose tasks work on those same two objects.
 * prepare and restart write the video spec and related values into the context before calling the
 * workflow, because the workflow and its tasks read them from there. start stores output settings
 * and posts a launch event without calling the workflow. One AtomicBoolean gates every call: once
 * terminate has won its compare-and-set, later prepare, restart, start and terminate calls log a
 * warning and return. The getters read through to the context or resources.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfilerFactory;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.EventSubtypes;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * TaskSchedulerBasedPlaybackSession launches the PlayerLifecycleWorkflow implementation that can be setup to run the player lifecycle
 */
public class TaskSchedulerBasedPlaybackSession implements PlaybackSession {
    // To protect against terminate getting invoked multiple times
    private final AtomicBoolean mIsTerminated = new AtomicBoolean(false);

    /**
     * PlaybackSession related state information that is expected to be accessed from multiple
     * threads
     */
    private final PlaybackSessionContext mContext;

    /**
     * PlaybackSession related resources used by one or more tasks.
     */
    private final PlaybackSessionResources mResources;

    /**
     * The playerLifecycleWorkflow set up to run the player workflow for this session
     */
    private final PlayerLifecycleWorkflow mPlayerLifecycleWorkflow;

    /**
     * Each argument is null-checked in order with Preconditions, so a null throws
     * NullPointerException with the parameter's name before the fields after it are set.
     */
    @VisibleForTesting
    TaskSchedulerBasedPlaybackSession(@Nonnull final PlayerLifecycleWorkflow playerLifecycleWorkflow,
                                      @Nonnull final PlaybackSessionContext playbackSessionContext,
                                      @Nonnull final PlaybackSessionResources playbackSessionResources) {
        // The workflow this session hands its prepare, restart and terminate calls to
        mPlayerLifecycleWorkflow = Preconditions.checkNotNull(playerLifecycleWorkflow, "playerLifecycleWorkflow");

        // The context keeps the video spec and associated information
        mContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");

        // There are many resources needed for executing the workflow
        // These are placed in a common PlaybackSessionResources instance which can be accessed by every task in the workflow
        mResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
    }

    /**
     * Builds the context from the video options and renderer scheme controller, and the resources
     * from every other argument plus a new lifecycle profiler and a new ConsumptionIdProvider,
     * then delegates to the constructor above. The renderer scheme controller goes into both
     * objects.
     */
    public TaskSchedulerBasedPlaybackSession(
            @Nonnull final PlayerLifecycleWorkflow playerLifecycleWorkflow,
            @Nonnull final ExecutorService executorService,
            @Nonnull final ContentSessionFactory contentSessionFactory,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final DiagnosticDataCollector diagnosticDataCollector,
            @Nonnull final SmoothStreamingBitrateChangeAdapter smoothStreamingBitrateChangeAdapter,
            @Nonnull final SmoothStreamingContentEventAdapter smoothStreamingContentEventAdapter,
            @Nonnull final AVODContentUrlPolicyManager contentUrlPolicyManager,
            @Nonnull final VideoCacheManager videoCacheManager,
            @Nonnull final DownloadService downloadService,
            @Nonnull final SmoothStreamingVideoPresentationEventReporter smoothStreamingVideoPresentationEventReporter,
            @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackHealthServiceController playbackHealthServiceController,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final SubtitlesEngine subtitlesEngine,
            @Nonnull final LiveWindowDuration liveWindowDuration,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final AdPlanFactory adPlanFactory,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            @Nonnull final VideoOptions videoOptions,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackSessionFailureManager sessionFailureManager) {

        this(
            playerLifecycleWorkflow,

            // The session context, holding the video spec and associated information
            new DAGBasedPlaybackSessionContext(
                videoOptions,
                rendererSchemeController),

            // There are many resources needed for executing the workflow
            // These are placed in a common PlaybackSessionResources instance which can be accessed by every task in the workflow
            new DAGBasedPlaybackSessionResources(
                executorService,
                contentSessionFactory,
                mediaProfiler,
                videoPlaybackEngineFactory,
                playbackEventTransport,
                diagnosticDataCollector,
                smoothStreamingBitrateChangeAdapter,
                smoothStreamingContentEventAdapter,
                contentUrlPolicyManager,
                videoCacheManager,
                downloadService,
                smoothStreamingVideoPresentationEventReporter,
                playbackSupportEvaluator,
                drmSystem,
                playbackHealthServiceController,
                rendererSchemeController,
                subtitlesEngine,
                LifecycleProfilerFactory.createLifecycleProfiler(),
                liveWindowDuration,
                adUriProxy,
                adPlanFactory,
                videoPlayerLifecyleEventHandler,
                timelineMonitor,
                playbackMediaEventReportersFactory,
                contentManagementEventBus,
                adEventTransport,
                sessionFailureManager,
                // Tracks consumption ids used within this playback session
                new ConsumptionIdProvider()));
    }

    @Nullable
    @Override
    public VideoCacheManager getCacheManager() {
        // Reads from resources, while the content session, data source, download and playback
        // engine getters below read the context.
        return mResources.getCacheManager();
    }

    @Nullable
    @Override
    public ContentSession getContentSession() {
        // May be null, as the annotation allows; the ExceptionCallback in PlayerLifecycleWorkflow
        // and restart below both check for that.
        return mContext.getContentSession();
    }

    @Nonnull
    @Override
    public PlaybackSessionContext getContext() {
        return mContext;
    }

    @Nullable
    @Override
    public PlaybackDataSource getDataSource() {
        return mContext.getDataSource();
    }

    @Nullable
    @Override
    public UserDownload getDownload() {
        return mContext.getDownload();
    }

    @Nullable
    @Override
    public VideoPlaybackEngine getPlaybackEngine() {
        return mContext.getPlaybackEngine();
    }

    @Nonnull
    @Override
    public PlaybackSessionResources getResources() {
        return mResources;
    }

    @Override
    public boolean isRendering() {
        // Rendering is inferred from the output settings in the context; start is the only method
        // here that sets them.
        return mContext.getOutputSettings() != null;
    }

    @Override
    public void prepare(@Nonnull final VideoSpecification videoSpecification, @Nullable final File storagePath,
                        @Nullable final String contentUrlSetId, @Nullable final AudioVideoUrls audioVideoUrls) {
        // The flag is read with get rather than compare-and-set, so this only refuses calls made
        // after terminate has already set it.
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring prepare call after Terminate for %s", this);
        } else {
            // Null URLs leave any URLs already in the context in place, unlike the restart plan,
            // which sets them from the event even when they are null.
            if (audioVideoUrls != null) {
                mContext.setAudioVideoUrls(audioVideoUrls);
            }
            // The spec is null-checked here rather than at entry, so URLs may already be written
            // when a null spec throws NullPointerException.
            mContext.setVideoSpec(Preconditions.checkNotNull(videoSpecification, "videoSpecification"));
            mContext.setStoragePath(storagePath);
            // The context must hold the spec before this call, since the workflow reads the title
            // id from it and its tasks take the same context.
            this.mPlayerLifecycleWorkflow.preparePlaybackSession(this);
        }
    }

    @Override
    public void restart(@Nonnull final VideoSpecification videoSpecification, @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring restart call after Terminate for %s", this);
        } else {
            final String eventType = playbackRestartEvent.getTypeString();
            // Only event types in the audio track change set trigger the report and the event; any
            // other restart type goes straight to storing the spec.
            if (EventSubtypes.Audio.PLAYBACK_AUDIO_TRACK_CHANGE_TYPES.contains(eventType)) {
                // Report the audio track change interaction
                mResources.getMediaEventReportersMain().getAloysiusInteractionReporter().reportAudioTrackChange();

                // AudioTrackChange event contains the languageCode of the new selected track.
                final ContentSession contentSession = getContentSession();
                // Without a content session there is no consumption id, so the
                // AudioTrackChangeEvent is skipped while the interaction report above is still
                // sent.
                if (contentSession != null) {
                    // The language code comes from the event and the track id from the new video
                    // spec, which is not yet stored in the context at this point.
                    mResources.getPlaybackEventTransport().postEvent(new AudioTrackChangeEvent(
                            TimeSpan.ZERO,
                            playbackRestartEvent.getLanguageCode(),
                            contentSession.getConsumptionId(),
                            videoSpecification.getPrimaryAudioTrackId()));
                }
            }

            // The spec is stored before the workflow call because the restart plan builds its
            // cache key from the context's spec.
            mContext.setVideoSpec(Preconditions.checkNotNull(videoSpecification, "videoSpecification"));
            this.mPlayerLifecycleWorkflow.restartPlaybackSession(this, playbackRestartEvent);
        }
    }

    @Override
    public void start(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring start call after Terminate for %s", this);
        } else {
            Preconditions.checkNotNull(videoRenderingSettings, "settings");
            // start requires that prepare or restart stored a video spec. Both checks run before
            // any state changes, so a failed start leaves the context untouched.
            final VideoSpecification videoSpecification = Preconditions.checkNotNull(mContext.getVideoSpec(), "videoSpecification");
            mContext.setOutputSettings(videoRenderingSettings);

            // isPrimaryPlayerPrepared is read when the event is posted, so the event records
            // whether the main player was already prepared at the time start was called.
            mContext.notifyPlaybackStarted();

            mResources.getPlaybackEventTransport().postEvent(new PlaybackLaunchedEvent(
                    videoSpecification.getStartTime(),
                    mContext.isPrimaryPlayerPrepared(),
                    videoRenderingSettings.getSurfaceHandlingMode()));
        }
    }

    @Override
    public void terminate(final boolean isRetrying,
                          @Nullable final MediaException terminatingException) {
        // compareAndSet lets only the first caller through to the workflow, even when terminate is
        // called from several threads, such as the ExceptionCallback of several failing tasks.
        if (!mIsTerminated.compareAndSet(false, true)) {
            DLog.warnf("Ignoring rogue terminate call for %s", this);
        } else {
            // The flag is already set before this call, so prepare, restart and start are refused
            // from here on while the shutdown task is still being handed to the scheduler.
            this.mPlayerLifecycleWorkflow.terminate(this, isRetrying, terminatingException);
        }
    }
}
