/*
 * Runs ad-enabled playback as a finite state machine. initialize builds the states for prerolls,
 * primary content, monitoring, seeking, ad breaks, clip preparing, playing and pausing, the
 * transitions around breaks and clips, errors and shutdown, wires each trigger type to a target
 * state and starts the machine in the uninitialized state. Control calls such as play, pause,
 * seekTo, launchPlayback and the skip calls, and player callbacks such as onPrepared, onCompletion
 * and onError, become triggers passed through doTrigger, which handles one trigger at a time under
 * a single mutex. The ad plan, listeners, transitioner, URI proxy and shared executor live in the
 * context handed to every state. initialize must run before any trigger is sent, and shutdown
 * fires SHUTDOWN before releasing reporters and the ad executor.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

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
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.ActiveState;
import com.amazon.avod.media.ads.internal.state.AdBreakErrorState;
import com.amazon.avod.media.ads.internal.state.AdBreakState;
import com.amazon.avod.media.ads.internal.state.AdClipState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerTriggerType;
import com.amazon.avod.media.ads.internal.state.AdPauseState;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.ClipErrorState;
import com.amazon.avod.media.ads.internal.state.ClipErrorTrigger;
import com.amazon.avod.media.ads.internal.state.PausedState;
import com.amazon.avod.media.ads.internal.state.PlayClipState;
import com.amazon.avod.media.ads.internal.state.PostPrimaryContentState;
import com.amazon.avod.media.ads.internal.state.PreparingClipState;
import com.amazon.avod.media.ads.internal.state.SeekState;
import com.amazon.avod.media.ads.internal.state.ShutdownState;
import com.amazon.avod.media.ads.internal.state.TransitionState;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAdIdentifierReporter;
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

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * <p>Implementation of the media playback state machine used for ad enabled playback sessions.</p>
 * <p>This implementation strives to satisfy two goals:</p>
 * <li>To simplify the task of monitoring playback and handling errors as much as possible by
 * centralizing and encapsulating the details of media playback</li>
 * <li>To provide support to clients who need finer grained control of ad playback</li>
 */
public class AdEnabledPlaybackStateMachine extends AdPlaybackStateMachine {
    /**
     * Lock held by doTrigger so that one trigger at a time is applied, and the "from" and "to"
     * states it logs belong to that same trigger. Java monitors are reentrant, so a trigger raised
     * on the same thread during a transition does not deadlock here.
     */
    private final Object mStateChangeMutex = new Object();

    /**
     * The {@link AdPlaybackStateMachineContext} used by {@link AdEnabledPlaybackStateMachine} objects.
     */
    private final AdPlaybackStateMachineContext mContext;

    /**
     * The {@link TimelineMonitor} used to track the playhead position within the primary content.
     */
    private final TimelineMonitor mTimelineMonitor;

    /**
     * The {@link AdBreakSelector} used to select {@link AdBreak}s.
     */
    private final AdBreakSelector mBreakSelector;

    /**
     * The {@link VolumeManager} used to change the play session volume for playing ads.
     */
    private final VolumeManager mVolumeManager;

    /**
     * The {@link AdsConfig} supplying configuration settings.
     */
    private final AdsConfig mConfig;

    /**
     * The {@link DiagnosticsOverlayToggler} used to enable diagnostics.
     */
    private final DiagnosticsOverlayToggler mDiagnosticsToggler;

    /**
     * The {@link PlaybackEventTransport} used to send playback events.
     */
    private final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * The {@link PlaybackMediaEventReporters} used to report media events to Aloysius.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReporters;

    /**
     * The {@link AloysiusAdIdentifierReporter} for logging ad id.
     */
    private final AloysiusAdIdentifierReporter mAloysiusAdIdentifierReporter;

    /**
     * The {@link AdEventTransport} used to send ad events.
     */
    @Nonnull
    private final AdEventTransport mAdEventTransport;

    /**
     * The {@link VideoPlayerLifecyleEventHandler} used to send player lifecycle events.
     */
    @Nonnull
    private final VideoPlayerLifecyleEventHandler mVideoPlayerLifecycleEventHandler;

    /**
     * Flag that indicates whether VideoPlayerLifecycleEventHandler.onStarted has been invoked.
     */
    private volatile boolean mOnStartedInvoked = false;

    /**
     * The primary player.
     */
    private AdEnabledVideoPlayer mAdEnabledVideoPlayer;

    /**
     * The ad executor for sending basic ad tracking beacons, like 1x1 imps and ad id logging.
     */
    private final ExecutorService mAdExecutor;

    /**
     * Keep track of whether the ad player has been prepared.
     */
    private boolean mIsAdPlayerPrepared;

    /**
     * AdvertisingIdCollector to get ad id.
     */
    private final AdvertisingIdCollector mAdvertisingIdCollector;

    /**
     * Initialized at the start of initialize and terminated in shutdown, before the ad executor is
     * stopped.
     */
    private final PmetAcquisitionEventListener mPmetAcquisitionEventListener;

    /**
     * Constructor.
     * @param advertisingIdCollector Collector for ad id.
     * @param context The {@link AdPlaybackStateMachineContext} object used by {@link AdEnabledPlaybackStateMachine}
     * @param breakSelector The {@link AdBreakSelector} to select {@link AdBreak}s
     * @param volumeManager The {@link VolumeManager} used to control volume
     * @param diagnosticsToggler The {@link DiagnosticsOverlayToggler} used to enable diagnostics
     * @param primaryPlayer The {@link AdEnabledVideoPlayer} used for primary video content
     */
    public AdEnabledPlaybackStateMachine(@Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final AdBreakSelector breakSelector,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final AdsConfig config,
            @Nonnull final DiagnosticsOverlayToggler diagnosticsToggler,
            @Nonnull final PlaybackSession playbackSession,
            @Nonnull final AdEnabledVideoPlayer primaryPlayer) {
        // Takes the timeline monitor, both event transports, the ad media event reporters, the
        // lifecycle handler and the pmet listener from the session's resources. The reporters, the
        // ad event bus and the pmet listener are not checked here but are null-checked by the
        // delegated constructor. A null playbackSession fails on getResources before any check
        // runs.
        this(Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector"),
                Preconditions.checkNotNull(context, "context"),
                Preconditions.checkNotNull(playbackSession.getResources().getTimelineMonitor(), "timelineMonitor"),
                Preconditions.checkNotNull(breakSelector, "breakSelector"),
                Preconditions.checkNotNull(volumeManager, "volumeManager"),
                Preconditions.checkNotNull(config, "config"),
                Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler"),
                Preconditions.checkNotNull(playbackSession.getResources().getPlaybackEventTransport(),
                        "playbackEventTransport"),
                playbackSession.getResources().getMediaEventReportersAd(),
                playbackSession.getResources().getAdEventBus(),
                Preconditions.checkNotNull(playbackSession.getResources().getVideoPlayerLifecyleEventHandler(),
                        "videoPlayerLifecyleEventHandler"),
                primaryPlayer,
                playbackSession.getResources().getPmetAcquisitionEventListener());
    }

    /**
     * Constructor.
     * @param advertisingIdCollector Collector for ad id.
     * @param context The {@link AdPlaybackStateMachineContext} object used by {@link AdEnabledPlaybackStateMachine}
     * @param timelineMonitor The {@link TimelineMonitor} used to track the position of playback within the primary
     *                        content
     * @param breakSelector The {@link AdBreakSelector} to select {@link AdBreak}s
     * @param volumeManager The {@link VolumeManager} used to control volume
     * @param config The {@link AdsConfig} used to supply configuration settings
     * @param diagnosticsToggler The {@link DiagnosticsOverlayToggler} used to enable diagnostics
     * @param playbackEventTransport The {@link PlaybackEventTransport} used to send playback events.
     * @param reporters The {@link PlaybackMediaEventReporters} used to report ad media events to Aloysius.
     * @param adEventTransport The {@link AdEventTransport} used to send ad events.
     * @param videoPlayerLifecycleEventHandler The {@link VideoPlayerLifecyleEventHandler} used to send
     *           player lifecyle events.
     * @param primaryPlayer The primary player used for playing primary content.
     * @param pmetAcquisitionEventListener pmet acquisition matrics listener.
     */
    public AdEnabledPlaybackStateMachine(@Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final AdBreakSelector breakSelector,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final AdsConfig config,
            @Nonnull final DiagnosticsOverlayToggler diagnosticsToggler,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final PlaybackMediaEventReporters reporters,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecycleEventHandler,
            @Nonnull final AdEnabledVideoPlayer primaryPlayer,
            @Nonnull final PmetAcquisitionEventListener pmetAcquisitionEventListener) {
        // Passes the name of this state machine to the base class.
        super("AdEnabledPlayback");

        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        mContext = Preconditions.checkNotNull(context, "context");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
        mVolumeManager = Preconditions.checkNotNull(volumeManager, "volumeManager");
        mConfig = Preconditions.checkNotNull(config, "config");
        mDiagnosticsToggler = Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsToggler");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPlaybackMediaEventReporters = Preconditions.checkNotNull(reporters, "playbackMediaEventReporters");
        // Runs after the reporters check on the line above, so a null reporters argument fails
        // with its own message instead of a NullPointerException here.
        mAloysiusAdIdentifierReporter = mPlaybackMediaEventReporters.getAloysiusAdIdentifierReporter();
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mVideoPlayerLifecycleEventHandler = Preconditions.checkNotNull(videoPlayerLifecycleEventHandler,
                "videoPlayerLifecyleEventHandler");
        mAdEnabledVideoPlayer = Preconditions.checkNotNull(primaryPlayer, "adEnabledVideoPlayer");
        // Each instance gets its own pool, which is shared with the LiveAdTrackingManager built in
        // initialize and stopped in shutdown.
        mAdExecutor = createAdExecutor();
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(pmetAcquisitionEventListener,
                "pmetAcquisitionEventListener");
    }

    /**
     * Builds a fixed-size pool for beacon and ad-id tasks. Its size comes from the AdsConfig
     * singleton's beacon thread count, not from the injected mConfig. DiscardPolicy silently drops
     * any task the pool rejects, for example one submitted after shutdown, instead of throwing
     * RejectedExecutionException to the caller.
     */
    private ExecutorService createAdExecutor() {
        final ThreadPoolExecutor.DiscardPolicy rejectedExecutionHandler = new ThreadPoolExecutor.DiscardPolicy();
        return ScheduledExecutorBuilder.newBuilderFor(LiveAdTrackingManager.class)
                      .withFixedThreadPoolSize(AdsConfig.getInstance().getBeaconThreadCount())
                      .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                      .withRejectedExecutionHandler(rejectedExecutionHandler).build();
    }

    /**
     * Finds the clip whose player is the given player by scanning every clip of every break in the
     * context's current plan. Players are compared by reference, and the first match wins. It
     * returns null when no clip owns the player, as with the primary player, and callers use that
     * null to tell ad playback from primary playback.
     */
    private AdManagerBasedAdClip findScheduledClip(final VideoPlayer player) {
        for (final AdBreak adBreak : mContext.getPlan().getBreaks()) {
            Iterator<AdClip> clipIterator = adBreak.getClips().iterator();
            while (clipIterator.hasNext()) {
                final AdClip adClip = clipIterator.next();
                if (adClip.getPlayer() == player) {
                    return CastUtils.castTo(adClip, AdManagerBasedAdClip.class);
                }
            }
        }
        return null;
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        // Rejects a null listener before it can reach the context's listener collection.
        Preconditions.checkNotNull(listener, "listener");
        return mContext.addAdPlanUpdateListener(listener);
    }

    /**
     * Records the state before delegating so the log can show both ends of a transition. It
     * returns false, and logs that the trigger was ignored, when the current state and the states
     * it is nested under register no transition for the trigger.
     */
    @Override
    public boolean doTrigger(final Trigger<PlayerTriggerType> trigger) {
        synchronized (mStateChangeMutex) {
            final State<PlayerStateType, PlayerTriggerType> previousState = getCurrentState();
            final boolean handled = super.doTrigger(trigger);
            if (handled) {
                DLog.logf("Trigger %s caused transition from %s to %s.", trigger, previousState, getCurrentState());
            } else {
                DLog.logf("Trigger %s was ignored based on the current state (%s).", trigger, previousState);
            }
            return handled;
        }
    }

    @Nonnull
    @Override
    public AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    /**
     * Not supported here; the plan is reached through getContext().getPlan(), as findScheduledClip
     * does.
     */
    @Deprecated
    @Nonnull
    @Override
    public AdPlan getPlan() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by this state machine; calling it always throws.
     */
    @Nonnull
    @Override
    public PlaybackEventReporter getPrimaryPlayerEventReporter() {
        throw new UnsupportedOperationException();
    }

    /**
     * <p>Constructs the {@link AdPlaybackStateMachine} instance's set of {@link State}s and registers
     * {@link Transition}s defining the state machine structure.</p>
     */
    @Override
    public void initialize() {
        // Initialize PlaybackMediaEventReporters.
        mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null, false);
        // The reporters and the pmet listener are set up before any state exists, so events from
        // the first transitions can be reported.
        mPmetAcquisitionEventListener.initialize();

        // Every state is created before any is wired, because registerTransition needs the target
        // objects to exist. The same state object serves as target from several places, for
        // example transitionInAfterBreakState is reached from five states.
        final State<PlayerStateType, PlayerTriggerType> activeState = new ActiveState(mContext);
        final State<PlayerStateType, PlayerTriggerType> shuttingDown = new ShutdownState(mContext);
        final State<PlayerStateType, PlayerTriggerType> uninitializedState =
                new AdEnabledPlaybackState(StandardPlayerStateType.UNINITIALIZED, mContext);
        final State<PlayerStateType, PlayerTriggerType> preparedState =
                new AdEnabledPlaybackState(StandardPlayerStateType.PREPARED, mContext);
        final State<PlayerStateType, PlayerTriggerType> checkPrerollState =
                new CheckPrerollState(mContext, mBreakSelector);
        final State<PlayerStateType, PlayerTriggerType> primaryContentState =
                new PrimaryContentState(mContext, mPlaybackEventTransport);
        // The live ad tracking manager built here shares mAdExecutor, so its beacon tasks stop
        // when shutdown stops that executor.
        final State<PlayerStateType, PlayerTriggerType> monitoringPrimaryState =
                new MonitoringPrimaryState(mContext, mTimelineMonitor, mBreakSelector, new LiveAdTrackingManager(
                        mPlaybackEventTransport, mAloysiusAdIdentifierReporter, mTimelineMonitor, mContext, mAdExecutor, mAdvertisingIdCollector));
        final State<PlayerStateType, PlayerTriggerType> seekState = new SeekState(mContext, mBreakSelector);
        final State<PlayerStateType, PlayerTriggerType> errorState =
                new AdEnabledPlaybackState(StandardPlayerStateType.ERROR, mContext);
        final State<PlayerStateType, PlayerTriggerType> adBreakState =
                new AdBreakState(mContext, mPlaybackEventTransport);
        final State<PlayerStateType, PlayerTriggerType> adBreakErrorState =
                new AdBreakErrorState(mContext);
        final State<PlayerStateType, PlayerTriggerType> adClipState =
                new AdClipState(mContext,
                                mDiagnosticsToggler,
                                mAdEventTransport);
        final State<PlayerStateType, PlayerTriggerType> playClipState =
                new PlayClipState(mContext,
                                  mConfig,
                                  mTimelineMonitor,
                                  mVolumeManager,
                                  mPlaybackEventTransport);
        final State<PlayerStateType, PlayerTriggerType> clipErrorState =
                new ClipErrorState(mContext);
        // The clip prepare timeout comes from the injected config and is passed to the preparing
        // state.
        final State<PlayerStateType, PlayerTriggerType> preparingClipState =
                new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());
        final State<PlayerStateType, PlayerTriggerType> postPrimaryContentState =
                new PostPrimaryContentState(mContext, mBreakSelector);
        final State<PlayerStateType, PlayerTriggerType> completedState =
                new AdEnabledPlaybackState(StandardPlayerStateType.COMPLETED, mContext);
        final State<PlayerStateType, PlayerTriggerType> pausedState =
                new PausedState(mContext);
        // Three transition states use the configured out and in times. transitionInState and
        // transitionInAfterBreakState are separate objects of the same TRANSITION_IN type, so each
        // can lead to a different next state.
        final State<PlayerStateType, PlayerTriggerType> transitionOutFromClipState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_OUT_FROM_CLIP, mConfig.getAdTransitionOutTime());
        final State<PlayerStateType, PlayerTriggerType> transitionInState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final State<PlayerStateType, PlayerTriggerType> transitionOutFromPrimaryState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        final State<PlayerStateType, PlayerTriggerType> transitionInAfterBreakState = new TransitionState(mContext, TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final State<PlayerStateType, PlayerTriggerType> adPauseState = new AdPauseState(mContext);
        /*
         * If adding new states, they MUST be initialized in the code above this point.
         */

        setupState(shuttingDown);

        // activeState is the root. SHUTDOWN and ERROR are registered only here and reach every
        // state nested under it. This is how the comment in onError sends non-clip errors to
        // errorState.
        setupState(activeState)
                .registerTransition(StandardPlayerTriggerType.SHUTDOWN, shuttingDown)
                .registerTransition(StandardPlayerTriggerType.ERROR, errorState);

        // Playback can start from here directly: PLAY_PRE_ROLLS is accepted even before PREPARED
        // has arrived.
        setupState(uninitializedState, activeState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, preparedState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, checkPrerollState);

        setupState(preparedState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, checkPrerollState);

        // After the preroll check, PLAY goes straight to primary content, while BEGIN_AD_BREAK
        // enters a break first.
        setupState(checkPrerollState, activeState)
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // Entering an ad clip passes through transitionOutFromPrimaryState. Ending the break, by
        // running out of ads, skipping or a clip error, passes through
        // transitionInAfterBreakState.
        setupState(adBreakState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, transitionOutFromPrimaryState)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitionInAfterBreakState);

        // Registers no transitions of its own, so every trigger in this state is resolved by
        // adBreakState and the states above it.
        setupState(adBreakErrorState, adBreakState);

        // The same trigger type is used twice to finish a transition. A first PLAY_AD in
        // adBreakState enters this state, and a second PLAY_AD moves on to adClipState.
        setupState(transitionOutFromPrimaryState, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClipState);

        // Same two-step pattern: for example NO_MORE_ADS in adBreakState moves here, and a second
        // NO_MORE_ADS reaches primaryContentState.
        setupState(transitionInAfterBreakState, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, primaryContentState);

        // COMPLETED is a self-transition that re-enters adClipState. An AD_CLIP_ERROR here goes to
        // clipErrorState instead of ending the break as it does in adBreakState.
        setupState(adClipState, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD, preparingClipState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // Completing, skipping or failing a clip while it plays all pass through
        // transitionOutFromClipState. Skipping the whole break goes straight to
        // transitionInAfterBreakState.
        setupState(playClipState, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitionOutFromClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, transitionOutFromClipState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, transitionOutFromClipState)
                .registerTransition(StandardPlayerTriggerType.PAUSE, adPauseState);

        // PLAY resumes the clip. Every other trigger falls through to playClipState's transitions,
        // so for example SKIP_CURRENT_AD_CLIP still works while the ad is paused.
        setupState(adPauseState, playClipState)
                .registerTransition(StandardPlayerTriggerType.PLAY, playClipState);

        // After the out-transition, COMPLETED or SKIP_CURRENT_AD_CLIP return to adClipState. An
        // AD_CLIP_ERROR raised during the transition is routed to clipErrorState.
        setupState(transitionOutFromClipState, playClipState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // onPrepared fires PREPARED. The first PREPARED moves from here into transitionInState,
        // and a second one moves on to playClipState.
        setupState(preparingClipState, adClipState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, transitionInState)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInAfterBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // Only a second PREPARED advances this state. Other triggers fall through to adClipState.
        setupState(transitionInState, adClipState)
                .registerTransition(StandardPlayerTriggerType.PREPARED, playClipState);

        // Nested under adClipState; a further AD_CLIP_ERROR escalates from clip-level handling to
        // adBreakErrorState.
        setupState(clipErrorState, adClipState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakErrorState);

        // From primary content a break can begin, monitoring can start, a seek can be made, or
        // COMPLETED moves on to postPrimaryContentState.
        setupState(primaryContentState, activeState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
                .registerTransition(StandardPlayerTriggerType.SEEK, seekState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, postPrimaryContentState);

        // Nested under primaryContentState, so a SEEK during a seek and COMPLETED are resolved by
        // the parent's transitions.
        setupState(seekState, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // AD_PLAN_READY is a self-transition that re-enters monitoring. PLAY returns to
        // primaryContentState.
        setupState(monitoringPrimaryState, primaryContentState)
                .registerTransition(StandardPlayerTriggerType.PAUSE, pausedState)
                .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentState)
                .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, monitoringPrimaryState);

        // Registers no transitions of its own. PLAY is resolved through monitoringPrimaryState's
        // PLAY, so resuming lands in primaryContentState.
        setupState(pausedState, monitoringPrimaryState);

        // Another ad break can still begin after primary content completes; a further COMPLETED
        // ends in completedState.
        setupState(postPrimaryContentState, activeState)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, completedState)
                .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // Terminal: only the SHUTDOWN and ERROR transitions inherited from activeState apply here.
        setupState(errorState, activeState);

        // Terminal like errorState; only SHUTDOWN or ERROR from activeState can leave it.
        setupState(completedState, activeState);

        // Must come after every setupState call, since the machine begins processing from
        // uninitializedState with the structure built so far.
        start(uninitializedState);
    }

    /**
     * Set to true by onPrepared; nothing in this class sets it back to false.
     */
    @Override
    public boolean isAdPlayerPrepared() {
        return mIsAdPlayerPrepared;
    }

    @Override
    public void launchPlayback() {
        // Accepted only in uninitializedState or preparedState; any other state ignores it and
        // doTrigger returns false.
        doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS));
    }

    @Override
    public void onCompletion(final VideoPresentation videoPresentation) {
        // One COMPLETED trigger serves every presentation, and its effect depends on the current
        // state. In playClipState it starts the out-transition, in primaryContentState it moves to
        // postPrimaryContentState, and in postPrimaryContentState it moves to completedState.
        doTrigger(PlayerTriggers.COMPLETED);
    }

    @Override
    public void onError(final VideoPresentation videoPresentation, final MediaErrorCode errorCode) {
        // Errors from an ad clip's player become a ClipErrorTrigger, so they are handled inside
        // the break states instead of taking the whole machine to ERROR. Errors from any other
        // player go to errorState through activeState. The clip's player calls this holding its
        // event proxy's lock, which a transition ending the clip on another thread waits for
        // (terminate) while it holds this machine's lock; so the clip's trigger is raised on the
        // shared executor, as the transitioner raises its triggers.
        AdManagerBasedAdClip adClip = findScheduledClip(videoPresentation.getPlayer());
        if (adClip != null) {
            // The error code is formatted with %s, so its toString text appears in the message
            // carried by the clip error trigger.
            String playbackError = String.format("Ad playback error %s occured", errorCode);
            mContext.getSharedExecutorService().execute(
                    () -> doTrigger(new ClipErrorTrigger(adClip, AdError.PLAYBACK_ERROR, playbackError)));
        } else {
            // The primary player's errors are handled on the caller's thread; activeState's
            // transition moves the machine to errorState.
            doTrigger(new ErrorTrigger(errorCode));
        }
    }

    @Override
    public void onPrepared(final VideoPresentation videoPresentation,
                           final PlaybackDataSource playbackDataSource) {
        // The clip is told it is prepared before PREPARED is fired, so its state is updated by the
        // time preparingClipState reacts to the trigger.
        AdManagerBasedAdClip adClip = findScheduledClip(videoPresentation.getPlayer());
        if (adClip != null) {
            adClip.onPrepared();
        }

        // Set for any prepared presentation, primary or ad, because it does not depend on whether
        // a clip was found.
        mIsAdPlayerPrepared = true;
        doTrigger(PlayerTriggers.PREPARED);
    }

    @Override
    public void onStarted(@Nonnull final VideoPresentation videoPresentation,
                          @Nonnull final PlaybackDataSource playbackDataSource) {
        // Only the first onStarted is forwarded to the lifecycle handler. Later starts, for
        // example of ad clips or of resumed primary content, are ignored.
        if (!mOnStartedInvoked) {
            mOnStartedInvoked = true;
            mVideoPlayerLifecycleEventHandler.onStarted(
                    Preconditions.checkNotNull(playbackDataSource, "playbackDataSource"));
        }
    }

    /**
     * Intentionally empty; termination needs no transition here.
     */
    @Override
    public void onTerminated() {
    }

    @Override
    public void pause() {
        // Accepted in playClipState, going to adPauseState, and in monitoringPrimaryState, going
        // to pausedState; elsewhere it is ignored.
        doTrigger(PlayerTriggers.PAUSE);
    }

    @Override
    public void play() {
        // Resumes from adPauseState, leaves checkPrerollState for primary content, and returns
        // monitoringPrimaryState or pausedState to primaryContentState.
        doTrigger(PlayerTriggers.PLAY);
    }

    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        return mContext.removeAdPlanUpdateListener(listener);
    }

    /**
     * Seeks to a location in the timeline by firing a {@link SeekTrigger}.
     *
     * @param position The time point to seek to.
     */
    @Override
    public void seekTo(final TimeSpan position) {
        // SEEK is registered only on primaryContentState, so seeks are accepted only there and in
        // states nested under it. During an ad break they are ignored.
        doTrigger(new SeekTrigger(position));
    }

    @Override
    public void setAdEventListener(final AdEnabledVideoEventListener adVideoEventListener) {
        // The listener is stored on the shared context, where every state can reach it.
        mContext.setListener(adVideoEventListener);
    }

    @Override
    public void setCyclicReportingPaused(boolean paused) {
        mPlaybackMediaEventReporters.setCyclicReportingPaused(paused);
    }

    /**
     * @deprecated This method is not supported for {@link AdEnabledVideoPlayer} presentations.
     */
    @Deprecated
    @Override
    public void setPresentationEventListener(final VideoPresentation presentation,
                                             final VideoPresentationEventListener presentationEventListener) {
        throw new UnsupportedOperationException("setPresentationEventListener not implemented in DA");
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings) {
        // The transitioner is given the parent view before the settings are stored, so it is ready
        // before any state reads the new settings from the context.
        mContext.getAdTransitioner().initialize(videoRenderingSettings.getParentView());
        mContext.setRenderingSettings(videoRenderingSettings);
    }

    /**
     * The two-argument form is accepted but does nothing; only the single-argument form affects
     * rendering.
     */
    @Override
    public void setRenderingSettings(final VideoRenderingSettings arg1,
                                     final VideoRenderingSettings arg2) {
        // Do nothing
    }

    @Override
    public void setRenderingSettingsOnPrimaryPlayer(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        // Not supported; rendering settings are applied through setRenderingSettings instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdown(final boolean force) {
        // The URI proxy is cleaned up first, before the SHUTDOWN trigger runs the shutdown state.
        mContext.getUriProxy().cleanup();
        // Recorded so that the base shutdown runs only if the current state accepted SHUTDOWN.
        boolean triggerShutdown = doTrigger(PlayerTriggers.SHUTDOWN);

        // Terminate the reporters and listeners before stopping the ad executor.
        mPlaybackMediaEventReporters.terminate();
        // Reporters and the pmet listener are terminated before the executor stops, as the comment
        // above requires.
        mPmetAcquisitionEventListener.terminate();
        if (null != mAdExecutor) {
            DLog.devf("Ad Enabled playback State machine terminated");
            // shutdown lets tasks already queued finish; anything submitted later is rejected and
            // dropped by the DiscardPolicy.
            mAdExecutor.shutdown();
        }

        if (triggerShutdown) {
            // Skipped when SHUTDOWN was ignored, for example if the machine was never started, so
            // the base class is not shut down from a state that has no shutdown transition.
            super.shutdown();
        }
    }

    @Override
    public void skipCurrentAdBreak() {
        // Accepted in adBreakState and in the clip states nested under it, each of which sends it
        // to transitionInAfterBreakState.
        doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK));
    }

    @Override
    public void skipCurrentAdClip() {
        // Registered only on playClipState and transitionOutFromClipState; adPauseState inherits
        // it from playClipState, and every other state ignores it.
        doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP));
    }
}
