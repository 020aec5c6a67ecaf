/*
 * Triggers from the user's calls, the presentations' callbacks and the states themselves all pass
 * through doTrigger onto one transition thread, where transition applies them under a mutex and
 * logs the outcome. initialize builds the state graph, giving each state a parent whose
 * transitions it also takes, starts in the waiting-for-ads state, then prepares the primary
 * presentation and starts the plan retrieval. findScheduledClip splits the presentation callbacks:
 * a planned clip's player drives the ad states, and any other player is the primary one, told to
 * the lifecycle handler. shutdown ends both the machine and the primary presentation.
 */
package com.amazon.avod.media.ads.internal.state;

import android.content.Context;

import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.CheckPrerollState;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.PrimaryContentState;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * The ad state machine of a player lifecycle (PLSM) based session. It prepares the primary
 * presentation and listens to it, retrieves the ad plan meanwhile ({@link AsyncAdPlanRetriever},
 * awaited in {@link WaitingForAdsState}), and once the user launches the playback plays the
 * plan's breaks around the primary content. The primary presentation's events reach the
 * listeners set through {@link #setPresentationEventListener} on behalf of the ad-enabled
 * presentation. The states run on the machine's own thread.
 */
@Deprecated
public class AdEnabledPlaybackStateMachine extends AdPlaybackStateMachine {
    /**
     * Raised by launchPlayback and by the prepared state's enter. Only preparedState has a
     * transition for it, so while the plan is awaited it is ignored, and the prepared state raises
     * it again once the plan is known and the user has launched.
     */
    private static final Trigger<PlayerTriggerType> PLAY_PRE_ROLLS =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS);

    /**
     * Held across each transition, so the state read before it, the transition and the logged
     * outcome form one step; being reentrant, it also lets a state's enter make a nested
     * transition on the same thread.
     */
    private final Object mStateChangeMutex = new Object();
    /**
     * The machine's own thread, where its transitions run one at a time. A trigger from another
     * thread (a player's callback, made while the player holds its own locks; a timer; a user's
     * call) is queued here, so it never waits for a transition that waits for that player. Once
     * the machine is shut down, a trigger is dropped, as a stopped machine ignores it.
     */
    private final ExecutorService mTransitionExecutor = ScheduledExecutorBuilder.newBuilderFor(this)
            .withFixedThreadPoolSize(1)
            .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
            .withRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy())
            .build();
    /**
     * Set by each task on the transition executor before it runs, and null until the first task,
     * so until then every doTrigger queues. It is volatile so callers on other threads see it and
     * queue rather than transition inline.
     */
    private volatile Thread mTransitionThread;
    private final AdEnabledPlaybackSharedContext mContext;
    private final VideoPresentation mPrimaryPresentation;
    private final AdPlanFactory mAdPlanFactory;
    private final String mOfferType;
    private final ExecutorService mExecutor;
    private final TimelineMonitor mTimelineMonitor;
    private final AdBreakSelector mBreakSelector;
    private final VolumeManager mVolumeManager;
    private final AdsConfig mConfig;
    private final DiagnosticsOverlayToggler mDiagnosticsToggler;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final AdEventTransport mAdEventTransport;
    private final PlaybackMediaEventReporters mPlaybackMediaEventReporters;
    private final AdEnabledVideoPlayer mAdEnabledVideoPlayer;
    /**
     * Tells the primary presentation's lifecycle to the listeners of the ad-enabled presentation.
     */
    private final VideoPlayerLifecyleEventHandler mLifecycleEventHandler;
    /**
     * Becomes true when a planned ad clip's presentation reports that it is prepared; this class
     * only ever sets it to true.
     */
    private boolean mIsAdPlayerPrepared;
    /**
     * Set by shutdown; onTerminated forwards the primary presentation's termination only once this
     * is true. It is volatile because the callback and shutdown may run on different threads.
     */
    private volatile boolean mIsShutdown;

    /**
     * @param executor the shared executor, for the ad plan retrieval and the transitions.
     * @param adPlanFactory builds the ad plan of the title.
     * @param adUriProxy the shared ad URI proxy.
     * @param volumeManager tells the ad clips of volume changes.
     * @param advertisingIdCollector collects the advertising id for live ad tracking.
     * @param diagnosticsToggler switches the diagnostics between primary and ad presentations.
     * @param context the context the transitions are drawn in.
     * @param primaryPresentation the presentation of the primary content.
     * @param offerType the offer type of the title.
     * @param adEnabledVideoPlayer the player that routes playback control through this machine.
     * @param playbackSession the session of the primary player.
     */
    public AdEnabledPlaybackStateMachine(@Nonnull final ExecutorService executor,
            @Nonnull final AdPlanFactory adPlanFactory,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final DiagnosticsOverlayToggler diagnosticsToggler,
            @Nonnull final Context context,
            @Nonnull final VideoPresentation primaryPresentation,
            @Nonnull final String offerType,
            @Nonnull final AdEnabledVideoPlayer adEnabledVideoPlayer,
            @Nonnull final PlaybackSession playbackSession) {
        super("AdEnabledPlayback");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mAdPlanFactory = Preconditions.checkNotNull(adPlanFactory, "adPlanFactory");
        mVolumeManager = Preconditions.checkNotNull(volumeManager, "volumeManager");
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        mDiagnosticsToggler = Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler");
        mPrimaryPresentation = Preconditions.checkNotNull(primaryPresentation, "primaryPresentation");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mAdEnabledVideoPlayer = Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");
        // The session's resources must supply the timeline monitor, both event transports and the
        // ad media reporters; a missing one fails the constructor here with a
        // NullPointerException.
        mTimelineMonitor = Preconditions.checkNotNull(playbackSession.getResources().getTimelineMonitor(), "timelineMonitor");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackSession.getResources().getPlaybackEventTransport(),
                "playbackEventTransport");
        mAdEventTransport = Preconditions.checkNotNull(playbackSession.getResources().getAdEventBus(), "adEventTransport");
        mPlaybackMediaEventReporters = Preconditions.checkNotNull(playbackSession.getResources().getMediaEventReportersAd(),
                "playbackMediaEventReporters");
        // One selector instance is shared by the preroll check, monitoring, seek and post-content
        // states.
        mBreakSelector = new AdBreakSelector();
        mConfig = AdsConfig.getInstance();
        mLifecycleEventHandler = new VideoPlayerLifecyleEventHandler();
        // The shared context that every state is given: it holds the primary player, the plan, the
        // ad listener and the launch and content flags that the states read and set.
        mContext = new AdEnabledPlaybackSharedContext(mLifecycleEventHandler,
                adUriProxy,
                new AdTransitioner(context, executor),
                executor,
                primaryPresentation.getPlayer(),
                primaryPresentation.getDiagnosticsController(),
                primaryPresentation.getSpecification(),
                offerType,
                playbackSession.getContext());
        // The states are built on initialize and take the machine from the context.
        mContext.initialize(this, adEnabledVideoPlayer);
    }

    /**
     * @return the clip of the plan that plays on the given player, or null for the primary player.
     */
    private AdManagerBasedAdClip findScheduledClip(final VideoPlayer player) {
        // Walks every clip of every break, compares players by identity, and returns the first
        // match. While the plan has no breaks nothing matches, so every callback counts as the
        // primary presentation's. For two breaks of three clips each, at most six players are
        // compared.
        for (final AdBreak adBreak : mContext.getPlan().getBreaks()) {
            for (final AdClip adClip : adBreak.getClips()) {
                if (adClip.getPlayer() == player) {
                    return CastUtils.castTo(adClip, AdManagerBasedAdClip.class);
                }
            }
        }
        return null;
    }

    /**
     * @return whether the trigger caused a transition; a trigger from another thread than the
     * machine's is queued there, and counts as taken.
     */
    @Override
    public boolean doTrigger(final Trigger<PlayerTriggerType> trigger) {
        // When already on the machine's thread, as when a state's enter raises the next trigger,
        // the transition happens at once instead of waiting in the queue behind the task that
        // raised it.
        if (Thread.currentThread() == mTransitionThread) {
            return transition(trigger);
        }
        // Any other thread queues the trigger and gets true at once without knowing whether the
        // current state will take it; after shutdown the discard policy drops it without notice.
        runOnTransitionThread(() -> transition(trigger));
        return true;
    }

    private void runOnTransitionThread(final Runnable task) {
        mTransitionExecutor.execute(() -> {
            // Recorded before each task runs, so triggers raised inside the task are seen as
            // coming from the machine's thread.
            mTransitionThread = Thread.currentThread();
            task.run();
        });
    }

    private boolean transition(final Trigger<PlayerTriggerType> trigger) {
        synchronized (mStateChangeMutex) {
            final State<PlayerStateType, PlayerTriggerType> previousState = getCurrentState();
            // Makes the transition; false means that neither the current state nor any of its
            // parents has a transition for the trigger's type.
            final boolean handled = super.doTrigger(trigger);
            if (handled) {
                DLog.logf("Trigger %s caused transition from %s to %s.", trigger, previousState, getCurrentState());
            } else {
                DLog.logf("Trigger %s was ignored based on the current state (%s).", trigger, previousState);
            }
            return handled;
        }
    }

    /**
     * Builds the states, waits for the ad plan, prepares the primary presentation and starts the
     * retrieval of the ad plan.
     */
    @Override
    public void initialize() {
        // The ad media reporters are set up with the ad-enabled player before the monitoring
        // state's tracking manager takes its ad identifier reporter from them below.
        mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null, false);

        // The start state has only AD_PLAN_READY and the transitions it inherits from activeState,
        // so user triggers such as PLAY_PRE_ROLLS, PAUSE or SEEK are ignored while the plan is
        // awaited.
        final WaitingForAdsState waitingForAdsState =
                new WaitingForAdsState(AdEnabledPlayerStateType.WAITING_FOR_ADS, mContext, mOfferType);
        final State<PlayerStateType, PlayerTriggerType> activeState = new ActiveState(mContext);
        final State<PlayerStateType, PlayerTriggerType> shuttingDown = new ShutdownState(mContext);
        // The plan is known: the content starts at once if the user launched it while the plan
        // was awaited, else on the launch.
        final State<PlayerStateType, PlayerTriggerType> preparedState =
                new AdEnabledPlaybackState(StandardPlayerStateType.PREPARED, mContext) {
                    @Override
                    public void enter(final Trigger<PlayerTriggerType> trigger) {
                        if (getContext().hasUserLaunchedPlayback()) {
                            // Raised from enter on the machine's thread, so doTrigger moves on to
                            // checkPrerollState at once.
                            doTrigger(PLAY_PRE_ROLLS);
                        }
                    }
                };
        final State<PlayerStateType, PlayerTriggerType> checkPrerollState =
                new CheckPrerollState(mContext, mBreakSelector);
        final State<PlayerStateType, PlayerTriggerType> primaryContentState =
                new PrimaryContentState(mContext, mPlaybackEventTransport);
        // The live ad tracking manager is built here and given only to the monitoring state; it
        // shares the machine's executor and the advertising id collector.
        final State<PlayerStateType, PlayerTriggerType> monitoringPrimaryState =
                new MonitoringPrimaryState(mContext, mTimelineMonitor, mBreakSelector, new LiveAdTrackingManager(
                        mPlaybackEventTransport, mPlaybackMediaEventReporters.getAloysiusAdIdentifierReporter(),
                        mTimelineMonitor, mContext, mExecutor, mAdvertisingIdCollector));
        final State<PlayerStateType, PlayerTriggerType> seekState = new SeekState(mContext, mBreakSelector);
        final State<PlayerStateType, PlayerTriggerType> errorState =
                new AdEnabledPlaybackState(StandardPlayerStateType.ERROR, mContext);
        final State<PlayerStateType, PlayerTriggerType> adBreakState = new AdBreakState(mContext, mPlaybackEventTransport);
        final State<PlayerStateType, PlayerTriggerType> adBreakErrorState = new AdBreakErrorState(mContext);
        final State<PlayerStateType, PlayerTriggerType> adClipState =
                new AdClipState(mContext, mDiagnosticsToggler, mAdEventTransport);
        final State<PlayerStateType, PlayerTriggerType> playClipState =
                new PlayClipState(mContext, mConfig, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport);
        final State<PlayerStateType, PlayerTriggerType> clipErrorState = new ClipErrorState(mContext);
        final State<PlayerStateType, PlayerTriggerType> preparingClipState =
                new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());
        final State<PlayerStateType, PlayerTriggerType> postPrimaryContentState =
                new PostPrimaryContentState(mContext, mBreakSelector);
        // The content and its post-rolls are over: the presentation's listeners hear of it now.
        final State<PlayerStateType, PlayerTriggerType> completedState =
                new AdEnabledPlaybackState(StandardPlayerStateType.COMPLETED, mContext) {
                    @Override
                    public void enter(final Trigger<PlayerTriggerType> trigger) {
                        mLifecycleEventHandler.onCompletion();
                    }
                };
        final State<PlayerStateType, PlayerTriggerType> pausedState = new PausedState(mContext);
        // Both transition-out states use the configured out time, and both transition-in states
        // use the in time.
        final State<PlayerStateType, PlayerTriggerType> transitionOutFromClipState = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_OUT_FROM_CLIP, mConfig.getAdTransitionOutTime());
        final State<PlayerStateType, PlayerTriggerType> transitionInState = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final State<PlayerStateType, PlayerTriggerType> transitionOutFromPrimaryState = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        // This is a second TRANSITION_IN instance rather than transitionInState because it ends a
        // break: its transitions lead back to primaryContentState, while transitionInState leads
        // on to playClipState.
        final State<PlayerStateType, PlayerTriggerType> transitionInAfterBreakState = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final State<PlayerStateType, PlayerTriggerType> adPauseState = new AdPauseState(mContext);

        // Set up without a parent or transitions, so once the machine is shutting down no trigger
        // is taken, not even ERROR or another SHUTDOWN.
        setupState(shuttingDown);

        // Every state beneath activeState, directly or through its parents, takes these two
        // transitions: SHUTDOWN from anywhere leads to shuttingDown, and ERROR leads to
        // errorState.
        setupState(activeState)
                .registerTransition(StandardPlayerTriggerType.SHUTDOWN, shuttingDown)
                .registerTransition(StandardPlayerTriggerType.ERROR, errorState);

        setupState(waitingForAdsState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, preparedState);

        setupState(preparedState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, checkPrerollState);

        // Leaves either by PLAY, straight to the content, or by BEGIN_AD_BREAK, into a break.
        setupState(checkPrerollState, activeState)
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // Within a break, PLAY_AD starts the move away from the content, while the break's end, a
        // skip or a clip error all pass through transitionInAfterBreakState on the way back.
        setupState(adBreakState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, transitionOutFromPrimaryState)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitionInAfterBreakState);

        // Has no transitions of its own: the trigger that AdBreakErrorState raises again is
        // matched on adBreakState's transitions, where AD_CLIP_ERROR leads through
        // transitionInAfterBreakState back to the content.
        setupState(adBreakErrorState, adBreakState);

        // A further PLAY_AD raised in this state moves on to adClipState.
        setupState(transitionOutFromPrimaryState, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClipState);

        // The three triggers that lead into this state also lead on from it to
        // primaryContentState, so raising the ending trigger again here finishes the way back.
        setupState(transitionInAfterBreakState, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, primaryContentState);

        // COMPLETED leads back into adClipState and re-enters it; PREPARE_AD starts preparing a
        // clip, and AD_CLIP_ERROR goes to clipErrorState.
        setupState(adClipState, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD, preparingClipState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // PAUSE is taken only by this state and its children adPauseState and
        // transitionOutFromClipState, so other ad states ignore a pause. A clip error, a clip skip
        // or completion leaves through transitionOutFromClipState, while a break skip goes
        // straight to transitionInAfterBreakState.
        setupState(playClipState, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitionOutFromClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, transitionOutFromClipState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, transitionOutFromClipState)
                .registerTransition(StandardPlayerTriggerType.PAUSE, adPauseState);

        // PLAY re-enters playClipState; as a child of playClipState, this state also takes the
        // clip's skip, error and completion triggers while paused.
        setupState(adPauseState, playClipState)
                .registerTransition(StandardPlayerTriggerType.PLAY, playClipState);

        // After a clip, COMPLETED or a clip skip returns to adClipState so the break can go on.
        setupState(transitionOutFromClipState, playClipState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // PREPARED, raised by onPrepared when the clip's presentation is ready, starts the
        // transition in.
        setupState(preparingClipState, adClipState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, transitionInState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // PREPARED here leads on to playClipState.
        setupState(transitionInState, adClipState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, playClipState);

        // AD_CLIP_ERROR raised here moves on to adBreakErrorState, which reports the failure and
        // leaves the break.
        setupState(clipErrorState, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakErrorState);

        // Its children seekState, monitoringPrimaryState and pausedState take these transitions
        // too, so a SEEK, the content's COMPLETED or a break can come while the content is being
        // monitored or paused.
        setupState(primaryContentState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
                .registerTransition(StandardPlayerTriggerType.SEEK, seekState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, postPrimaryContentState);

        // After a seek, MONITOR_PRIMARY_CONTENT resumes monitoring, or BEGIN_AD_BREAK enters a
        // break.
        setupState(seekState, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // A plan that comes after the content started (the launch did not wait for it) is
        // monitored anew.
        setupState(monitoringPrimaryState, primaryContentState)
                .registerTransition(StandardPlayerTriggerType.PAUSE, pausedState)
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, monitoringPrimaryState);

        // Has no transitions of its own: PLAY, inherited from monitoringPrimaryState, re-enters
        // primaryContentState, which starts the player again and posts the content's time.
        setupState(pausedState, monitoringPrimaryState);

        // BEGIN_AD_BREAK plays a break after the content, and COMPLETED ends the playback. Coming
        // back from such a break re-enters primaryContentState, whose enter raises COMPLETED
        // because the content is complete, leading here again.
        setupState(postPrimaryContentState, activeState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, completedState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // errorState and completedState take only the SHUTDOWN and ERROR transitions they inherit.
        setupState(errorState, activeState);

        setupState(completedState, activeState);

        // The machine is started before the presentation's listener is set, so any callback from
        // the preparation finds it in the waiting state.
        start(waitingForAdsState);

        // The listener is in place before prepareAsync, so no callback of the preparation is
        // missed.
        mPrimaryPresentation.setListener(this);
        try {
            mPrimaryPresentation.prepareAsync();
        } catch (final MediaException e) {
            DLog.exceptionf(e, "Primary presentation failed to prepare");
            // A preparation that fails at once takes the primary error path: onError finds no clip
            // on the primary player, so it raises ERROR and tells the listeners, and the return
            // skips the plan retrieval.
            onError(mPrimaryPresentation, StandardErrorCode.UNKNOWN_ERROR);
            return;
        }
        // After the primary presentation's preparation, whose reporter the retrieval reports to.
        new AsyncAdPlanRetriever(mContext,
                mAdPlanFactory,
                mExecutor,
                new AdEnabledPlaybackTimer(mConfig.getAdClipPrepareTimeout()),
                mOfferType,
                waitingForAdsState,
                mAdEventTransport).prepareAdPlan();
    }

    /**
     * Tells the waiting states that the user launched the playback, and plays the pre-rolls if the
     * plan is known.
     */
    @Override
    public void launchPlayback() {
        // The flag is set before the trigger so that, if PLAY_PRE_ROLLS is ignored because the
        // plan is still awaited, the prepared state sees the launch when it is entered and raises
        // the trigger itself.
        mContext.notifyUserLaunchedPlayback();
        doTrigger(PLAY_PRE_ROLLS);
    }

    @Nonnull
    @Override
    public AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    @Override
    public void setAdEventListener(final AdEnabledVideoEventListener primaryEventListener) {
        mContext.setListener(primaryEventListener);
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings presentationSettings) {
        setRenderingSettingsOnPrimaryPlayer(presentationSettings);
        // The transitioner is given the parent view of these settings to draw the transitions in.
        mContext.getAdTransitioner().initialize(presentationSettings.getParentView());
        mContext.setRenderingSettings(presentationSettings);
    }

    /**
     * The primary settings go to the primary presentation, the current ones to the ad clips.
     */
    @Override
    public void setRenderingSettings(final VideoRenderingSettings primarySettings,
                                     final VideoRenderingSettings currentSettings) {
        // Unlike the one-argument form, this form does not initialize the transitioner.
        setRenderingSettingsOnPrimaryPlayer(primarySettings);
        mContext.setRenderingSettings(primarySettings);
        mContext.setAdEnabledRenderingSettings(currentSettings);
    }

    @Override
    public void setRenderingSettingsOnPrimaryPlayer(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        mPrimaryPresentation.setRenderingSettings(videoRenderingSettings);
    }

    @Nonnull
    @Override
    public AdPlan getPlan() {
        return mContext.getPlan();
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener adPlanUpdateListener) {
        Preconditions.checkNotNull(adPlanUpdateListener, "listener");
        return mContext.addAdPlanUpdateListener(adPlanUpdateListener);
    }

    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener adPlanUpdateListener) {
        Preconditions.checkNotNull(adPlanUpdateListener, "listener");
        return mContext.removeAdPlanUpdateListener(adPlanUpdateListener);
    }

    @Override
    public boolean isAdPlayerPrepared() {
        return mIsAdPlayerPrepared;
    }

    /**
     * The first play launches the playback; later ones resume the primary content.
     */
    @Override
    public void play() {
        // Before the user has launched, play launches the playback and leads to the pre-roll
        // check; after that it becomes a PLAY trigger, which resumes a paused clip or the paused
        // content.
        if (!mContext.hasUserLaunchedPlayback()) {
            launchPlayback();
        } else {
            doTrigger(PlayerTriggers.PLAY);
        }
    }

    @Override
    public void seekTo(final TimeSpan target) {
        // SEEK is registered only on primaryContentState, so only it and its children take it; a
        // seek during a break or before the content starts is ignored.
        doTrigger(new SeekTrigger(target));
    }

    @Override
    public void pause() {
        // Taken only while the content is monitored or paused, or while a clip plays, is paused or
        // is transitioning out; elsewhere it is ignored.
        doTrigger(PlayerTriggers.PAUSE);
    }

    @Override
    public void skipCurrentAdBreak() {
        doTrigger(new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK));
    }

    @Override
    public void skipCurrentAdClip() {
        doTrigger(new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP));
    }

    /**
     * Shuts the ad playback down and terminates the primary presentation.
     */
    @Override
    public void shutdown(final boolean reinitialize) {
        // The URI proxy is cleaned up at once on the caller's thread, before the queued shutdown
        // transition runs.
        mContext.getUriProxy().cleanup();
        runOnTransitionThread(() -> {
            // The machine itself is shut down only if SHUTDOWN was taken; once the machine is in
            // shuttingDown, a second call finds no transition and does not shut it down again.
            if (transition(PlayerTriggers.SHUTDOWN)) {
                AdEnabledPlaybackStateMachine.super.shutdown();
            }
        });
        // The executor still runs the tasks already queued, including the shutdown just queued;
        // every trigger after this is discarded.
        mTransitionExecutor.shutdown();
        // Set before the presentation is terminated, so an onTerminated callback from that
        // termination is forwarded.
        mIsShutdown = true;
        mPlaybackMediaEventReporters.terminate();
        mPrimaryPresentation.terminate(reinitialize);
    }

    /**
     * The listener is told the primary presentation's events, on behalf of the given presentation.
     */
    @Override
    public void setPresentationEventListener(final VideoPresentation presentation,
                                             final VideoPresentationEventListener eventListener) {
        // Each call sets the presentation that events are reported on behalf of, and adds one more
        // listener.
        mLifecycleEventHandler.setPresentation(presentation);
        mLifecycleEventHandler.addConcreteListener(eventListener);
    }

    @Nonnull
    @Override
    public PlaybackEventReporter getPrimaryPlayerEventReporter() {
        return mPrimaryPresentation.getReporter();
    }

    @Override
    public void setCyclicReportingPaused(final boolean paused) {
        // Called with true during ad breaks so the content's cyclic media reports pause while ads
        // play.
        mPlaybackMediaEventReporters.setCyclicReportingPaused(paused);
    }

    @Override
    public void onCompletion(final VideoPresentation presentation) {
        // Completion of any presentation, an ad clip or the primary one, becomes the same
        // COMPLETED trigger, and the current state gives it its meaning: in playClipState it leads
        // out of the clip, in primaryContentState to the breaks after the content.
        doTrigger(PlayerTriggers.COMPLETED);
    }

    @Override
    public void onError(final VideoPresentation presentation, final MediaErrorCode errorCode) {
        // A player that belongs to a planned clip means an ad failed, and the failure stays inside
        // the break as a clip error; any other player is the primary presentation's, and its
        // failure fails the whole playback.
        final AdManagerBasedAdClip adClip = findScheduledClip(presentation.getPlayer());
        if (adClip != null) {
            doTrigger(new ClipErrorTrigger(adClip, AdError.PLAYBACK_ERROR,
                    String.format("Ad playback error %s occured", errorCode)));
        } else {
            doTrigger(new ErrorTrigger(errorCode));
            // Listeners hear of the error after the ERROR trigger has been made or queued.
            mLifecycleEventHandler.onError(errorCode);
        }
    }

    @Override
    public void onPrepared(final VideoPresentation presentation, final PlaybackDataSource dataSource) {
        final AdManagerBasedAdClip adClip = findScheduledClip(presentation.getPlayer());
        // An ad clip's preparation moves the clip states on; a preparation of the primary
        // presentation is recorded in the context and told to the listeners instead.
        if (adClip != null) {
            adClip.onPrepared();
            mIsAdPlayerPrepared = true;
            doTrigger(PlayerTriggers.PREPARED);
        } else {
            mContext.setPrimaryPresentationPlaybackStatus(dataSource);
            mLifecycleEventHandler.onPrepared(dataSource);
        }
    }

    @Override
    public void onStarted(final VideoPresentation presentation, final PlaybackDataSource dataSource) {
        // Only the primary presentation's starts reach the listeners; an ad clip's start is not
        // forwarded.
        if (findScheduledClip(presentation.getPlayer()) == null) {
            mLifecycleEventHandler.onStarted(dataSource);
        }
    }

    /**
     * Once shut down, the end of the primary presentation is told to the listeners.
     */
    @Override
    public void onTerminated() {
        // A termination that comes before shutdown is not forwarded.
        if (mIsShutdown) {
            mLifecycleEventHandler.onTerminated();
        }
    }
}
