package com.amazon.avod.playback.player.actions;

/**
 * An {@link Action} to shut the player down.
 */
public class ShutdownAction extends Action {
    /** Whether everything goes, including the renderer parts that could serve the next playback. */
    private final boolean mForceShutdown;

    /**
     * @param forceShutdown true to release the reusable renderer components too.
     */
    public ShutdownAction(final boolean forceShutdown) {
        mForceShutdown = forceShutdown;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Shutdown;
    }

    /**
     * @return whether the renderer keeps the components that the next playback can reuse.
     */
    public boolean shouldRetainReusableComponents() {
        return !mForceShutdown;
    }
}
