package com.amazon.avod.media.ads.internal.state;

/**
 * A state machine used to track whether a playback session has stopped.
 */
public class PrimaryPlayerStateTracker {

    /**
     * All states in the state machine.
     */
    private enum PlayerState {
        /**
         *  The initial state of this state machine.  No start events have occurred yet.
         */
        UNINITIALIZED,

        /**
         * The playback session has started and is playing.  The user is actively viewing the content.
         */
        STARTED,

        /**
         * The playback session has been requested to be restarted and has not finished.  This state may revert back to STARTED or move to STOP_WHILE_RESTARTING.
         */
        RESTARTING,

        /**
         * A stop has occurred while restarting. This is a pass through state that will revert to either STOPPED or back to STARTED depending on the next transition.
         */
        STOP_WHILE_RESTARTING,

        /**
         * The playback session has ended.
         */
        STOPPED
    }

    /**
     * Read and written only inside the synchronized block of isSessionTransition.
     */
    private PlayerState mPlayerCurrentState;

    /**
     * Default constructor
     */
    public PrimaryPlayerStateTracker() {

        mPlayerCurrentState = PlayerState.UNINITIALIZED;
    }

    /**
     * A list of all state transitions
     */
    public enum PlayerStateTransitions {

        /**
         * The player starts movie playback.
         */
        STARTING,

        /**
         * The player is restarting movie playback.
         */
        RESTARTING,

        /**
         * The player stops movie playback.
         */
        STOPPING
    }

    /**
     * Determines if a transition should start a new ad session. If this method is invoked while a transition is
     * being evaluated the thread will wait until the transition completes.
     *
     * Returns {@code true} only if starting playback; will return {@code true} the first time but will return
     * {@code false} if starting playback from within a seek operation where the playback session is already started; returns true
     * if stop playback requested
     *
     * @param transition {@link PlayerStateTransitions} the transition event from the play to be evaluated
     * @return {@code true} if the transition is valid and a new ad session should be started, and false if
     *         the event should be ignored.
     */
    public boolean isSessionTransition(final PlayerStateTransitions transition) {
        // Example sequence: STARTING returns true; RESTARTING returns false; STARTING again
        // returns false, because a seek restart is not a new session; STOPPING returns true.
        // Transitions that do not fit the current state are ignored and return false. STOPPED is
        // terminal, so everything after it returns false.
        boolean returnValue = false;
        synchronized (this) {
            switch (mPlayerCurrentState) {
                case UNINITIALIZED:
                    switch (transition) {
                        case STARTING:
                            mPlayerCurrentState = PlayerState.STARTED;
                            returnValue = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case STARTED:
                    switch (transition) {
                        case RESTARTING:
                            mPlayerCurrentState = PlayerState.RESTARTING;
                            break;
                        case STOPPING:
                            mPlayerCurrentState = PlayerState.STOPPED;
                            returnValue = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case RESTARTING:
                    switch (transition) {
                        case STARTING:
                            mPlayerCurrentState = PlayerState.STARTED;
                            returnValue = false;
                            break;
                        case STOPPING:
                            // A stop during a restart is not reported yet. A following STARTING
                            // resumes silently, and a second STOPPING ends the session and returns
                            // true.
                            mPlayerCurrentState = PlayerState.STOP_WHILE_RESTARTING;
                            break;
                        default:
                            break;
                    }
                    break;
                case STOP_WHILE_RESTARTING:
                    switch (transition) {
                        case STARTING:
                            mPlayerCurrentState = PlayerState.STARTED;
                            returnValue = false;
                            break;
                        case STOPPING:
                            mPlayerCurrentState = PlayerState.STOPPED;
                            returnValue = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        return returnValue;
    }
}
