/*
 * Turns prepare, restart and terminate requests for a playback session into task graphs that one
 * DAGTaskScheduler runs. The scheduler is built with a shared EventBus and a thread pool sized
 * from PlayerLifecycleConfig. A prepare builds the full plan, which includes the ad and pre-roll
 * tasks, and starts the scheduler. A restart first hands RestartPlaybackSessionTask to
 * stopProcessingAndExecuteTask, then builds a smaller plan with no ad tasks and starts the
 * scheduler again; a terminate hands ShutdownPlaybackSessionTask over the same way and starts
 * nothing. Every task gets a callback that posts a fatal error event and terminates the session,
 * and the three public methods share one lock so their steps never interleave.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.session.workflow.scheduler.DAGTaskScheduler;
import com.amazon.avod.playback.session.workflow.scheduler.TaskScheduler;
import com.amazon.avod.playback.session.workflow.tasks.AdPlayerTriggeredOnPrepared;
import com.amazon.avod.playback.session.workflow.tasks.ConsumePrerolls;
import com.amazon.avod.playback.session.workflow.tasks.ExceptionCallback;
import com.amazon.avod.playback.session.workflow.tasks.GetPlayerResources;
import com.amazon.avod.playback.session.workflow.tasks.LaunchPlaybackHealthService;
import com.amazon.avod.playback.session.workflow.tasks.MainPlayerTriggeredOnPrepared;
import com.amazon.avod.playback.session.workflow.tasks.PreloadPrerollBreaks;
import com.amazon.avod.playback.session.workflow.tasks.PrepareAdPlan;
import com.amazon.avod.playback.session.workflow.tasks.PrepareContentSession;
import com.amazon.avod.playback.session.workflow.tasks.PrepareDRMScheme;
import com.amazon.avod.playback.session.workflow.tasks.PrepareDownloadResources;
import com.amazon.avod.playback.session.workflow.tasks.PrepareLicense;
import com.amazon.avod.playback.session.workflow.tasks.PreparePlaybackSession;
import com.amazon.avod.playback.session.workflow.tasks.PreparePlayerEngine;
import com.amazon.avod.playback.session.workflow.tasks.PrepareRenderScheme;
import com.amazon.avod.playback.session.workflow.tasks.PrepareStreamingResources;
import com.amazon.avod.playback.session.workflow.tasks.RestartPlaybackSessionTask;
import com.amazon.avod.playback.session.workflow.tasks.ShutdownPlaybackSessionTask;
import com.amazon.avod.playback.session.workflow.tasks.StartPlayback;
import com.amazon.avod.playback.session.workflow.tasks.StartPlaybackSignal;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 *  PlayerLifecycleWorkflow - orchestrates the workflow for main player fsm
 */
public class PlayerLifecycleWorkflow {
    // Object used to enforce mutual exclusion on PBS interface methods
    private final Object mSessionLock = new Object();

    // The eventBus used by the PlayerLifecycleWorkflow
    private final EventBus mEventBus;

    // The task scheduler used by the PlayerLifecycleWorkflow
    private final TaskScheduler mTaskScheduler;

    /**
     * The bus is created first because the scheduler is given it. One value from
     * getDAGMaximumConcurrentTasks sets both the scheduler's concurrency argument and the fixed
     * pool size: with a config value of 4, the scheduler gets 4 and the pool holds 4 threads.
     */
    @Inject
    PlayerLifecycleWorkflow(@Nonnull final PlayerLifecycleConfig playerLifecycleConfig) {
        // There is one bus per workflow instance, and it goes to the scheduler and to every task
        // built in the plans below.
        mEventBus = new EventBus("PlayerLifecycleWorkflowEventBus");

        // The value is read only here, so the pool size stays fixed for the life of this workflow
        // even if the config changes later.
        final int concurrentTasks = playerLifecycleConfig.getDAGMaximumConcurrentTasks();

        // Initialize the task scheduler
        mTaskScheduler = new DAGTaskScheduler(
            mEventBus,
            concurrentTasks,
            ScheduledExecutorBuilder.newBuilderFor(DAGTaskScheduler.class)
                .withFixedThreadPoolSize(concurrentTasks)
                .build());
    }

    /**
     * Builds the ad-enabled plan. It creates one instance of each of seventeen tasks and registers
     * each with the scheduler. Each addTask call names a task first, followed by the tasks listed
     * as its prerequisites. All tasks share the bus and one ExceptionCallback bound to this
     * session.
     */
    private void createNewAdEnabledExecutionPlan(final PlaybackSession playbackSession) {
        // Context and Resources for this session
        final PlaybackSessionContext context = playbackSession.getContext();
        // Tasks receive either the whole session or its context and resources;
        // PreloadPrerollBreaks is the only task given the context alone.
        final PlaybackSessionResources resources = playbackSession.getResources();

        // ExceptionCallBack
        final ExceptionCallback exceptionCallback = getExceptionCallback(playbackSession);

        // GetPlayerResources
        final GetPlayerResources getPlayerResources = new GetPlayerResources(mEventBus, exceptionCallback, resources, context);

        // PreparePlaybackSession
        final PreparePlaybackSession preparePlaybackSession =
            new PreparePlaybackSession(playbackSession, mEventBus, exceptionCallback);

        // StartPlaybackSignal
        final StartPlaybackSignal startPlaybackSignal =
            new StartPlaybackSignal(playbackSession, mEventBus, exceptionCallback);

        // Prepare download resources
        final PrepareDownloadResources prepareDownloadResources =
            new PrepareDownloadResources(mEventBus, exceptionCallback, resources, context);

        // Prepare streaming resources
        final PrepareStreamingResources prepareStreamingResources =
            new PrepareStreamingResources(mEventBus, exceptionCallback, resources, context);

        // Prepare renderer scheme
        final PrepareRenderScheme prepareRenderScheme =
            new PrepareRenderScheme(mEventBus, exceptionCallback, resources, context);

        // Prepare Drm scheme
        final PrepareDRMScheme prepareDRMScheme =
            new PrepareDRMScheme(mEventBus, exceptionCallback, resources, context);

        // PrepareContentSession
        final PrepareContentSession prepareContentSession =
            new PrepareContentSession(playbackSession, mEventBus, exceptionCallback);

        // PreparePlayerEngine
        final PreparePlayerEngine preparePlayerEngine =
            new PreparePlayerEngine(mEventBus, exceptionCallback, resources, context);

        // PrepareLicense
        final PrepareLicense prepareLicense =
            new PrepareLicense(mEventBus, exceptionCallback, resources, context);

        // StartPlayback
        final StartPlayback startPlayback =
            new StartPlayback(mEventBus, exceptionCallback, resources, context);

        // LaunchPlaybackHealthService
        final LaunchPlaybackHealthService launchPlaybackHealthService =
            new LaunchPlaybackHealthService(playbackSession, mEventBus, exceptionCallback);

        // Prepare ad plan task
        final PrepareAdPlan prepareAdPlan =
            new PrepareAdPlan(mEventBus, exceptionCallback, resources, context);

        // Preload pre-roll breaks
        final PreloadPrerollBreaks preloadPrerollBreaks =
            new PreloadPrerollBreaks(mEventBus, exceptionCallback, context);

        // MainPlayerTriggeredOnPrepared, scheduled after the pre-roll breaks are preloaded
        final MainPlayerTriggeredOnPrepared mainPlayerTriggeredOnPrepared =
            new MainPlayerTriggeredOnPrepared(mEventBus, exceptionCallback, resources, context);

        // AdPlayerTriggeredOnPrepared
        final AdPlayerTriggeredOnPrepared adPlayerTriggeredOnPrepared =
            new AdPlayerTriggeredOnPrepared(mEventBus, exceptionCallback, resources, context);

        // ConsumePrerolls
        final ConsumePrerolls consumePrerolls =
            new ConsumePrerolls(mEventBus, exceptionCallback, resources, context);

        // getPlayerResources and preparePlaybackSession are the only tasks registered with no
        // prerequisites, so they are the two roots of this graph.
        mTaskScheduler.addTask(getPlayerResources);
        mTaskScheduler.addTask(preparePlaybackSession);
        // The start signal depends only on the prepared session. Further down, it gates
        // consumePrerolls rather than startPlayback directly.
        mTaskScheduler.addTask(startPlaybackSignal, preparePlaybackSession);
        mTaskScheduler.addTask(prepareDownloadResources, preparePlaybackSession);
        // Streaming resources and the ad plan both list the fetched player resources as well as
        // the prepared session, so neither is listed to run before both roots.
        mTaskScheduler.addTask(prepareStreamingResources, preparePlaybackSession, getPlayerResources);
        mTaskScheduler.addTask(prepareAdPlan, preparePlaybackSession, getPlayerResources);
        // Pre-roll preloading joins the ad branch to the main branch, because it lists both the ad
        // plan and the content session.
        mTaskScheduler.addTask(preloadPrerollBreaks, prepareAdPlan, prepareContentSession);
        // Render and DRM schemes each list both download and streaming resources, and the content
        // session lists both schemes. As declared, the content session therefore comes after all
        // four.
        mTaskScheduler.addTask(prepareRenderScheme, prepareDownloadResources, prepareStreamingResources);
        mTaskScheduler.addTask(prepareDRMScheme, prepareDownloadResources, prepareStreamingResources);
        mTaskScheduler.addTask(prepareContentSession, prepareRenderScheme, prepareDRMScheme);
        // Engine and license each list only the content session, so neither waits on the other.
        mTaskScheduler.addTask(preparePlayerEngine, prepareContentSession);
        mTaskScheduler.addTask(prepareLicense, prepareContentSession);
        // The main player's prepared step needs engine, license and preloaded breaks together; a
        // failure in any of them reaches the ExceptionCallback instead of this step.
        mTaskScheduler.addTask(mainPlayerTriggeredOnPrepared, preparePlayerEngine, prepareLicense, preloadPrerollBreaks);
        mTaskScheduler.addTask(adPlayerTriggeredOnPrepared, preloadPrerollBreaks);
        // Traced from the end: startPlayback needs consumePrerolls, which needs the start signal
        // and the ad player prepared. It also needs mainPlayerTriggeredOnPrepared. So playback
        // start waits for the signal, the main player and the pre-roll handling all at once.
        mTaskScheduler.addTask(consumePrerolls, startPlaybackSignal, adPlayerTriggeredOnPrepared);
        mTaskScheduler.addTask(startPlayback, consumePrerolls, mainPlayerTriggeredOnPrepared);
        // The health service is the single task no other task lists, so it is the last step of the
        // plan.
        mTaskScheduler.addTask(launchPlaybackHealthService, startPlayback);
    }

    /**
     * Builds the plan used after a restart. It updates the context's URLs from the event first,
     * reuses the session's context and resources, and leaves out GetPlayerResources and every ad
     * and pre-roll task. The event's content URL set id is passed to PrepareContentSession.
     */
    private void createRestartExecutionPlan(final PlaybackSession playbackSession,
                                            final PlaybackRestartEvent playbackRestartEvent) {
        // Context and Resources for this session
        final PlaybackSessionContext context = playbackSession.getContext();
        final VideoSpecification videoSpecification = context.getVideoSpec();

        // The cache key is built from the context's video spec: title id, playback token and a
        // material type converted from the content type. The spec must therefore already be stored
        // in the context. When the event carries URLs, this removal is skipped and the cache is
        // left as it is.
        if (playbackRestartEvent.getAudioVideoUrls() == null) {
            // No new URL. Remove stale entry so a proper refresh is done
            final PlayerResourcesCacheRequest request = new PlayerResourcesCacheRequest(
                    videoSpecification.getTitleId(),
                    VideoMaterialTypeUtils.fromPlayersContentType(context.getVideoSpec().getContentType()),
                    videoSpecification.getPlaybackToken());
            // In this branch, the setter that follows is also called with the event's null URLs.
            PlayerResourcesCache.getInstance().remove(request);
        }

        // Update the context with any received URLs
        context.setAudioVideoUrls(playbackRestartEvent.getAudioVideoUrls());

        // Context and Resources for this session
        final PlaybackSessionResources resources = playbackSession.getResources();

        // ExceptionCallBack
        final ExceptionCallback exceptionCallback = getExceptionCallback(playbackSession);

        // PreparePlaybackSession
        final PreparePlaybackSession preparePlaybackSession =
            new PreparePlaybackSession(playbackSession, mEventBus, exceptionCallback);

        // StartPlaybackSignal
        final StartPlaybackSignal startPlaybackSignal =
            new StartPlaybackSignal(playbackSession, mEventBus, exceptionCallback);

        // Prepare download resources
        final PrepareDownloadResources prepareDownloadResources =
            new PrepareDownloadResources(mEventBus, exceptionCallback, resources, context);

        // Prepare streaming resources
        final PrepareStreamingResources prepareStreamingResources =
            new PrepareStreamingResources(mEventBus, exceptionCallback, resources, context);

        // Prepare renderer scheme
        final PrepareRenderScheme prepareRenderScheme =
            new PrepareRenderScheme(mEventBus, exceptionCallback, resources, context);

        // Prepare Drm scheme
        final PrepareDRMScheme prepareDRMScheme =
            new PrepareDRMScheme(mEventBus, exceptionCallback, resources, context);

        // PrepareContentSession
        PrepareContentSession prepareContentSession =
            new PrepareContentSession(playbackSession, mEventBus, exceptionCallback, playbackRestartEvent.getContentUrlSetId());

        // PreparePlayerEngine
        final PreparePlayerEngine preparePlayerEngine =
            new PreparePlayerEngine(mEventBus, exceptionCallback, resources, context);

        // PrepareLicense
        final PrepareLicense prepareLicense =
            new PrepareLicense(mEventBus, exceptionCallback, resources, context);

        // StartPlayback
        final StartPlayback startPlayback =
            new StartPlayback(mEventBus, exceptionCallback, resources, context);

        // LaunchPlaybackHealthService
        final LaunchPlaybackHealthService launchPlaybackHealthService =
            new LaunchPlaybackHealthService(playbackSession, mEventBus, exceptionCallback);

        // Only preparePlaybackSession has no prerequisites here, so it is the single root of the
        // restart plan.
        mTaskScheduler.addTask(preparePlaybackSession);
        mTaskScheduler.addTask(startPlaybackSignal, preparePlaybackSession);
        mTaskScheduler.addTask(prepareDownloadResources, preparePlaybackSession);
        // Streaming resources list only the prepared session, since this plan has no
        // GetPlayerResources task.
        mTaskScheduler.addTask(prepareStreamingResources, preparePlaybackSession);
        mTaskScheduler.addTask(prepareRenderScheme, prepareDownloadResources, prepareStreamingResources);
        mTaskScheduler.addTask(prepareDRMScheme, prepareDownloadResources, prepareStreamingResources);
        mTaskScheduler.addTask(prepareContentSession, prepareRenderScheme, prepareDRMScheme);
        mTaskScheduler.addTask(preparePlayerEngine, prepareContentSession);
        mTaskScheduler.addTask(prepareLicense, prepareContentSession);
        // With no pre-roll tasks, startPlayback lists the start signal directly, next to the
        // engine and license.
        mTaskScheduler.addTask(startPlayback, preparePlayerEngine, prepareLicense, startPlaybackSignal);
        mTaskScheduler.addTask(launchPlaybackHealthService, startPlayback);
    }

    /**
     * Each call returns a new callback bound to one session. On a MediaException it logs, posts a
     * FatalPlaybackErrorEvent, then terminates the session with isRetrying false. The consumption
     * id is read and the event posted before terminate is called.
     */
    private ExceptionCallback getExceptionCallback(final PlaybackSession playbackSession) {
        return new ExceptionCallback() {
            @Override
            public void call(final MediaException mediaException) {
                DLog.logf("PLW - exception being handled by ExceptionCallback");

                // A null content session is allowed here, because a task can fail before the
                // content session is set in the context.
                final ContentSession contentSession = playbackSession.getContentSession();
                // The consumption id is null when no content session exists yet
                final String consumptionId = contentSession == null
                    ? null
                    : contentSession.getConsumptionId();

                // The event time is TimeSpan.ZERO, and the consumption id may be null, as read
                // above.
                final FatalPlaybackErrorEvent event = new FatalPlaybackErrorEvent(TimeSpan.ZERO, mediaException, consumptionId);
                playbackSession.getResources().getPlaybackEventTransport().postEvent(event);

                // Through TaskSchedulerBasedPlaybackSession, this reaches terminate in this class
                // only on the first call, so errors from several failing tasks lead to one
                // shutdown task.
                playbackSession.terminate(false, mediaException);
            }
        };
    }

    /**
     * Prepare Playback Session
     *
     * @param playbackSession playback session
     */
    public void preparePlaybackSession(final PlaybackSession playbackSession) {
        // acquire mutual exclusive access
        synchronized (mSessionLock) {
            // Building the plan and starting it under the lock keeps a concurrent restart or
            // terminate from calling stopProcessingAndExecuteTask between the two steps.
            DLog.logf("PLW - preparePlaybackSession for %s", playbackSession.getContext().getVideoSpec().getTitleId());

            // create a new executionPlan
            createNewAdEnabledExecutionPlan(playbackSession);

            // start processing
            mTaskScheduler.startProcessing();
            // release is automatic with leaving locked block
        }
    }

    /**
     * Restart Playback Session
     *
     * @param playbackSession playback session
     */
    public void restartPlaybackSession(final PlaybackSession playbackSession,
                                               PlaybackRestartEvent playbackRestartEvent) {
        // acquire mutual exclusive access
        synchronized (mSessionLock) {
            // Context and Resources for this session
            final PlaybackSessionContext context = playbackSession.getContext();
            final VideoSpecification videoSpecification = context.getVideoSpec();

            // The title id is read from the spec that restart just stored in the context.
            DLog.logf("PLW - restartPlaybackSession for %s", videoSpecification.getTitleId());

            // schedule RestartPlaybackSessionTask
            final RestartPlaybackSessionTask restartPlaybackSessionTask =
                new RestartPlaybackSessionTask(mEventBus, getExceptionCallback(playbackSession),
                                               playbackSession.getResources(), context,
                                               videoSpecification,
                                               playbackRestartEvent);
            // The restart task goes through stopProcessingAndExecuteTask before the new plan is
            // added, and startProcessing is called only after the whole restart plan is
            // registered.
            mTaskScheduler.stopProcessingAndExecuteTask(restartPlaybackSessionTask);

            // create the new executionPlan
            createRestartExecutionPlan(playbackSession, playbackRestartEvent);

            // start processing
            mTaskScheduler.startProcessing();
            // release is automatic with leaving locked block
        }
    }

    /**
     * Terminate Session
     *
     * @param playbackSession playback session
     */
    public void terminate(final PlaybackSession playbackSession, final boolean isRetrying,
                          @Nullable final MediaException terminatingException) {
        // acquire mutual exclusive access
        synchronized (mSessionLock) {
            // Context and Resources for this session
            final PlaybackSessionContext context = playbackSession.getContext();

            DLog.logf("PLW - terminate for %s", context.getVideoSpec().getTitleId());

            // schedule ShutdownPlaybackSessionTask
            final ShutdownPlaybackSessionTask shutdownPlaybackSessionTask =
                new ShutdownPlaybackSessionTask(
                    mEventBus,
                    getExceptionCallback(playbackSession),
                    playbackSession.getResources(),
                    context,
                    isRetrying,
                    terminatingException);
            // Unlike prepare and restart, no startProcessing call follows, so no new plan is
            // started after the shutdown task.
            mTaskScheduler.stopProcessingAndExecuteTask(shutdownPlaybackSessionTask);
        }
    }
}
