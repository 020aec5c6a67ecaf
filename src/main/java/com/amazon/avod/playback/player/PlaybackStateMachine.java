package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;
import android.os.Process;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackNeedsTerminationEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.InitializeAction;
import com.amazon.avod.playback.player.actions.ShutdownAction;
import com.amazon.avod.playback.player.states.PlaybackEngineState;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.player.states.PlaybackStateFactory;
import com.amazon.avod.playback.threading.ProfiledThread;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * The main workhorse for processing {@link Action}s and attempting to advance the current 
 * playback state to a new state by asking the current state for the next state given the
 * incoming action.
 * 
 * Upon persuading a transition to a new state, this state machine is responsible for:
 * - Creating the new state
 * - Calling onEnter for the new state(so it can initialize, etc)
 * - Firing onExecute for the current state  (main state 'singleton' driver)
 * The thread looks like this: (presuming that every state proceeds according to plan)
 * 
 * CurState(onEnter) -> CurState(onExecute) -> NextState(onEnter) -> NextState(onExecute)...
 */
class PlaybackStateMachine {
    // The default priority for the worker thread when it is in the default state
    private static final int mDefaultThreadPriority = Process.THREAD_PRIORITY_AUDIO;
    // The thread priority for the Playing state.
    private static final int mPlayingThreadPriority = -4;
    // The thread priority for the Paused state.
    private static final int mPausedThreadPriority = Process.THREAD_PRIORITY_DEFAULT;
    
    // The thread that hosts the action processing thread
    private final Thread mWorkerThread = new ProfiledThread(new Runnable() {
        @Override
        public void run() {
            // The main thread that supports the playback state machine.
            Process.setThreadPriority(mDefaultThreadPriority);
            // Runs until the machine has passed through Shutdown. The thread then ends, and that
            // is what shutdown() joins on.
            processStates();
        }
    }, String.format("%s:WorkerThread", this.getClass().getSimpleName()), Profiler.TraceLevel.INFO);
    // The current state
    private PlaybackEngineState mState;
    // The queue containing actions for advancing the state forward
    private final PlaybackActionQueue mActionQueue;
    // The transport for broadcasting events from this state machine 
    private final PlaybackEventTransport mEventTransport;
    // Creates playback states
    private final PlaybackStateFactory mStateFactory;
    // Whether or not the thread priority should change between playing and paused states.
    private final boolean mShouldChangeThreadPriorityBetweenStates;

    /*
     * A thread-safe boolean indicating whether a shutdown action has been enqueued for the state
     * machine. Renderer initialization errors are posted as retriable only when this shutdown
     * action has been queued; otherwise they end up faulting Playback.
     */
    private volatile boolean mIsShutdownEnqueued = false;

    /**
     * Create a state machine which will start in the Uninitialized state. 
     * 
     * WARNING: Do not assume that constructing this state machine instance will cause any renderer,
     * UI, or other associated process to become initialized. Calling
     * {@link #startProcessing(AudioFormat)} is required to initialize those objects. The only thing
     * constructing this state machine does is prepare enough of the machine to be ready to access
     * the {@link PlaybackState} (but will be in 'uninitialized' state).
     */
    public PlaybackStateMachine(final PlaybackEventTransport eventTransport,
            final DecryptionContextFactory decryptionContextFactory,
            final PlaybackConfig playbackConfig,
            final VideoRenderer videoRenderer,
            final VideoPlaybackTimeline timeline,
            final MediaProfiler mediaProfiler,
            final RendererScheme rendererScheme,
            final AloysiusPlaybackReporterInterface aloysiusReporter,
            @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter) {
        this(eventTransport,
                decryptionContextFactory,
                playbackConfig,
                new PlaybackActionQueue(),
                videoRenderer,
                timeline,
                mediaProfiler,
                NetworkConnectionManager.getInstance(),
                rendererScheme,
                PlaybackStateMachineConfig.getInstance(),
                aloysiusReporter,
                aloysiusInteractionReporter);
    }
    
    private PlaybackStateMachine(final PlaybackEventTransport eventTransport,
            final DecryptionContextFactory decryptionContextFactory,
            final PlaybackConfig playbackConfig,
            final PlaybackActionQueue playbackActionQueue,
            final VideoRenderer videoRenderer,
            final VideoPlaybackTimeline timeline,
            final MediaProfiler mediaProfiler, 
            final NetworkConnectionManager networkConnectionManager,
            final RendererScheme rendererScheme,
            @Nonnull final PlaybackStateMachineConfig stateMachineConfig,
            @Nonnull final AloysiusPlaybackReporterInterface aloysiusReporter,
            @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter) {
        // The same action queue goes to the state factory and to the machine, so the states the
        // factory builds and this loop work on one queue.
        this(eventTransport,
                playbackActionQueue, 
                new PlaybackStateFactory(playbackActionQueue, 
                        videoRenderer, 
                        eventTransport, 
                        timeline,
                        mediaProfiler, 
                        networkConnectionManager, 
                        decryptionContextFactory, 
                        playbackConfig, 
                        rendererScheme,
                        aloysiusReporter,
                        aloysiusInteractionReporter),
                stateMachineConfig);
    }

    /** used for testing to create a fully-specified PlaybackStateMachine */
    @VisibleForTesting
    PlaybackStateMachine(@Nonnull final PlaybackEventTransport eventTransport,
            @Nonnull final PlaybackActionQueue playbackActionQueue,
            @Nonnull final PlaybackStateFactory stateFactory,
            @Nonnull final PlaybackStateMachineConfig stateMachineConfig) {
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mActionQueue = Preconditions.checkNotNull(playbackActionQueue, "actionQueue");
        mStateFactory = Preconditions.checkNotNull(stateFactory, "stateFactory");
        // The machine starts in Uninitialized, and startProcessing checks for exactly that state.
        mState = mStateFactory.getState(PlaybackState.Uninitialized);
        Preconditions.checkNotNull(stateMachineConfig, "playbackStateMachineConfig");
        // Read once here, so later config changes do not affect an existing machine.
        mShouldChangeThreadPriorityBetweenStates = stateMachineConfig.shouldChangeThreadPriorityBetweenStates();
    }

    /**
     * Dequeue an action from the action queue (waits until successful) and attempt to advance
     * the current playback state.
     */
    private void processStates() {
        // The next state for the machine. 
        PlaybackEngineState nextState = mStateFactory.getState(PlaybackState.Uninitialized);
        // Times each state from just before its onEnter to its onExit.
        final Stopwatch stTransitionStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());
        // The action that caused the last transition, handed to the next state's onEnter. It is
        // null for the first state. After an error it is whatever action was last dequeued.
        Action lastNextStateAction = null;

        // Exits only after the Shutdown state has been entered, executed and exited.
        while (mState.getState() != PlaybackState.Shutdown) {
            // Only MediaException is caught here. Any other exception leaves the loop and ends the
            // worker thread.
            try {
                stTransitionStopwatch.reset();
                stTransitionStopwatch.start();

                /* onEnter for the next state.
                 * The state we create below is the state we will call onEnter for upon
                 * instantiating the state & setting the current state to it
                 */
                DLog.logf("Entering playback state: %s", nextState.getClass().getSimpleName());
                // If onEnter throws, mState keeps the previous state, which has already been
                // exited, and the failed state never gets onExit.
                nextState.onEnter(lastNextStateAction);
                mState = nextState;
                // Cleared so the loop below waits for a fresh transition instead of reusing the
                // one just entered.
                nextState = null;

                if (mShouldChangeThreadPriorityBetweenStates) {
                    int newPriority;
                    // Android priorities are niceness values, where lower means more CPU. Playing
                    // (-4) sits between the audio priority (-16) used for every other state and
                    // Paused (0).
                    switch (mState.getState()) {
                        case Paused:
                            newPriority = mPausedThreadPriority;
                            break;
                        case Playing:
                            newPriority = mPlayingThreadPriority;
                            break;
                        default:
                            newPriority = mDefaultThreadPriority;
                    }
    
                    // The thread priority is set from within the worker thread on every state change.
                    Process.setThreadPriority(newPriority);
                }
                
                // The current state is exited once it has been executed, even when executing it fails.
                try {
                    // The state executes again after each action. An action that yields no
                    // transition is consumed and dropped, and execution resumes in the same state.
                    do {
                        mState.onExecute();
                        lastNextStateAction = mActionQueue.getNextAction();
                        if (lastNextStateAction != null) {
                            // An action in the queue will possibly advance the state machine into
                            // a new state, check now:
                            final PlaybackState peekNextState = mState.getNextState(lastNextStateAction);
                            // If the peeked state refers to a valid state... advance to it!
                            if (peekNextState != null) {
                                nextState = mStateFactory.getState(peekNextState);
                            }
                            // A Shutdown action must always yield a state. If it were ignored,
                            // this loop would never end and the join in shutdown() would never
                            // return.
                            if (lastNextStateAction.getActionType() == ActionType.Shutdown && nextState == null) {
                                throw new PlaybackException(PlaybackException.PlaybackError.UNHANDLED_SHUTDOWN_ACTION, "" +
                                        "Unhandled shutdown action. this should not happen!!");
                            }
                            if (nextState != null) {
                                DLog.logf("Current state: %s, next: %s, action: %s",
                                        mState.getState(), nextState.getState(), lastNextStateAction.getActionType());
                            }
                        }
                    // Stay put until a next state has been found, or shutting down.
                    } while (mState.getState() != PlaybackState.Shutdown && nextState == null);
                } finally {
                    DLog.logf("Spent %s in playback state: %s", 
                            TimeSpan.fromMicroseconds(stTransitionStopwatch.stop().elapsed(TimeUnit.MICROSECONDS)),
                            mState.getClass().getSimpleName());
                    // Runs after both normal transitions and exceptions, so each state that was
                    // entered is exited once.
                    mState.onExit();
                }
            } catch (final MediaException e) {
                DLog.exceptionf(e, "Transitioning playback states");

                // getPlaybackState() is the last state whose onEnter succeeded, which may not be
                // the state that failed.
                final long playbackTime = getPlaybackState().getPlaybackTimeInNanoseconds();
                // Maps the error code to a retriable, termination, restart or fatal event. Any
                // code not listed is fatal.
                final MediaInternalErrorCode errorCode = e.getErrorCode();

                // The following checks are scenarios that should be treated as 'retry-able' errors.
                if (mIsShutdownEnqueued
                && (errorCode.equals(PlaybackError.RENDERER_INITIALIZE_TIMEOUT)
                        || errorCode.equals(PlaybackError.RENDERER_INITIALIZE_FAILED)
                        || errorCode.equals(PlaybackError.RENDERER_INITIALIZE_FAILED_CODEC_CONFIG)
                        || errorCode.equals(PlaybackError.RENDERER_INITIALIZE_NULL_SURFACE))) {
                            // Renderer start-up failures count as retriable only while a shutdown
                            // is pending. The flag is volatile because shutdown() sets it from
                            // another thread.
                            mEventTransport.postEvent(new RetriablePlaybackErrorEvent(
                                    new TimeSpan(playbackTime), e));
                } else if (errorCode.equals(PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION)
                    || errorCode.equals(PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED)
                    || errorCode.equals(PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED)) {
                    // Connectivity errors are retriable whether or not a shutdown is pending.
                    mEventTransport.postEvent(new RetriablePlaybackErrorEvent(
                        new TimeSpan(playbackTime), e));
                } else if (errorCode.equals(PlaybackError.RENDERER_CONFIGURE_WITH_INVALID_SURFACE)) {
                    mEventTransport.postEvent(new PlaybackNeedsTerminationEvent(e));
                } else if (errorCode.equals(PlaybackError.RENDERER_AUDIOTRACK_DIED_RESTART_PLAYER)) {
                    mEventTransport.postEvent(PlaybackRestartEvent.
                            newAudioTrackDiedRestartPlayerEvent(playbackTime, e.getMessage()));
                } else if (errorCode.equals(PlaybackError.RENDERER_DECODER_STALLED)) {
                    mEventTransport.postEvent(PlaybackRestartEvent.
                            newRendererDecoderStalledRestartEvent(playbackTime));
                } else if (errorCode.equals(PlaybackError.CORRUPT_FRAGMENT_ERROR)) {
                    mEventTransport.postEvent(PlaybackRestartEvent.
                            newPlayerCorruptedFragmentRestartEvent(e.getMessage()));
                } else {
                    mEventTransport.postEvent(new FatalPlaybackErrorEvent(new TimeSpan(playbackTime), 
                            e, getPlaybackState().getConsumptionId()));
                }
                // Every caught error moves the machine into Error on the next pass, after its
                // event has been posted.
                nextState = mStateFactory.getState(PlaybackState.Error);
            }
        }
    }

    public void enqueueAction(final Action action) {
        mActionQueue.enqueueAction(action);
    }

    public PlaybackEngineState getPlaybackState() {
        return mState;
    }
    
    @Nonnull
    public PlaybackStateFactory getStateFactory() {
        return mStateFactory;
    }

    /**
     * Wait for the worker thread to join.
     * 
     * This is preceded by a Shutdown action being enqueued which will 
     * asynchronously move us into a shutdown state which we'll wait for.
     * @param forceShutdown passed on to the enqueued {@link ShutdownAction}
     */
    public void shutdown(final boolean forceShutdown) {
        // Indicate to the State Machine that a shutdown has been queued
        mIsShutdownEnqueued = true;
        // Kick off the stopwatch
        final Stopwatch shutdownStopWatch = Stopwatch.createStarted(Tickers.androidTicker());
        DLog.logf("Starting shutdown, joining threads.");

        try {
            // The flag was set before this action is queued, so errors raised during teardown
            // already see the pending shutdown.
            enqueueAction(new ShutdownAction(forceShutdown));
            // If we join here, then shutdown will block and this means the caller thread will be blocked.
            mWorkerThread.join();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, and the worker may still be running when this
            // returns.
            DLog.exceptionf(e);
        }
        DLog.logf("Shutdown complete in %s.", new TimeSpan(shutdownStopWatch.stop()));
    }

    /**
     * Starts the playback statemachine thread (only after this point will onEnter for the current
     * state be invoked).
     */
    public void startProcessing(final AudioFormat audioFormat) {
        synchronized (this) {
            // Meant to be called once. A repeat call fails here, or in Thread.start() if the state
            // has not moved on yet.
            Preconditions.checkState(getPlaybackState().getState() == PlaybackState.Uninitialized);
            mWorkerThread.setName("AIV.Player.PlaybackStateMachine");
            // Started before Initialize is queued. The action waits in the queue until the loop
            // dequeues it after the Uninitialized state's first execution.
            mWorkerThread.start();
            // Sequence the initialization to be executed by the worker thread
            enqueueAction(new InitializeAction(audioFormat));
        }

    }

    /**
     * A singleton configuration for the playback state machine.
     */
    @VisibleForTesting
    static class PlaybackStateMachineConfig extends MediaConfigBase {
        /**
         * Defaults to true, so priority switching stays on unless it is configured off.
         */
        private final ConfigurationValue<Boolean> mShouldChangeThreadPriorityBetweenStates =
                newBooleanConfigValue("playback_shouldChangeThreadPriorityBetweenStates", true);

        @SuppressWarnings("unused")
        private PlaybackStateMachineConfig() {
        }

        @Nonnull
        public static PlaybackStateMachineConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        public boolean shouldChangeThreadPriorityBetweenStates() {
            // When enabled, the worker thread priority follows the Playing and Paused states.
            return mShouldChangeThreadPriorityBetweenStates.getValue();
        }

        /**
         * Holder class: the JVM creates the instance on the first getInstance() call, and class
         * initialization guards it across threads.
         */
        private static final class SingletonHolder {
            public static final PlaybackStateMachineConfig INSTANCE = new PlaybackStateMachineConfig();
        }
    }
}
