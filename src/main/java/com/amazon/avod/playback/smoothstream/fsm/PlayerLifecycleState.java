package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.fsm.StateBase;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.WhisperCacheErrorEvent;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;

import javax.annotation.Nonnull;

/** Base class for the player lifecycle states. */
@Deprecated
abstract class PlayerLifecycleState extends StateBase<PlayerLifecycleState.Type, Triggers.Type> {

    /** The type of this state. */
    private final PlayerLifecycleState.Type mType;

    /** Playback resources used during the lifetime of the session. */
    protected final PlaybackSessionResources mPlaybackSessionResources;

    /** A representation of the state of the current playback session. */
    protected final PlaybackSessionContext mPlaybackSessionContext;

    protected PlayerLifecycleState(@Nonnull final PlayerLifecycleStateMachine stateMachine,
                                   @Nonnull final Type type,
                                   @Nonnull final PlaybackSessionResources playbackSessionResources,
                                   @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(stateMachine);
        mType = type;
        mPlaybackSessionResources = playbackSessionResources;
        mPlaybackSessionContext = playbackSessionContext;
    }

    /**
     * Enter the state.
     * @param trigger - The trigger passed when entering the state.
     */
    protected abstract void doEnter(@Nonnull final Trigger<Triggers.Type> trigger) throws MediaException;

    @Override
    public void enter(final Trigger<Triggers.Type> trigger) {
        // Start and stop share one key built from the concrete subclass name, so each state is
        // timed under its own entry. Stop runs after any handleError, so posting the error and
        // triggering teardown count toward this state's enter time.
        mPlaybackSessionResources.getProfiler().start(getClass().getSimpleName() + ".onEnter()");

        try {
            doEnter(trigger);
        } catch (MediaException e) {
            handleError(e);
        }

        mPlaybackSessionResources.getProfiler().stop(getClass().getSimpleName() + ".onEnter()");
    }

    @Override
    public void exit(final Trigger<Triggers.Type> trigger) {
        // Do nothing.
    }

    @Override
    public Type getType() {
        return mType;
    }

    /** Whenever an error occurs, we always post an error event and then transition to tear-down. */
    protected void handleError(final MediaException e) {
        final ContentSession session = mPlaybackSessionContext.getContentSession();
        // Stays null when there is no content session or the session has no consumption id yet.
        // The error is still reported, just without one.
        String consumptionId = null;
        if (session != null) {
            try {
                consumptionId = session.getConsumptionId();
            } catch (IllegalStateException e1) {
                // No consumption id available; report without it.
            }
        }

        // Content errors raised while pre-caching are posted as WhisperCacheErrorEvent rather than
        // as a fatal error. Both content cases carry the status code, which other MediaExceptions
        // do not supply.
        if (e instanceof ContentException) {
            if (((ContentException)e).isPreCache()) {
                mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new WhisperCacheErrorEvent(
                        TimeSpan.ZERO, e, null,((ContentException) e).getStatusCode(), consumptionId));
            } else {
                mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new FatalPlaybackErrorEvent(
                        TimeSpan.ZERO, e, null, ((ContentException) e).getStatusCode(), consumptionId));
            }
        } else {
            mPlaybackSessionResources.getPlaybackEventTransport().postEvent(new FatalPlaybackErrorEvent(
                    TimeSpan.ZERO, e, consumptionId));
        }

        // Teardown is requested on every path, and only after the error event has been posted.
        doTrigger(new Triggers.TearDown(false));
    }

    /** The possible states for PlayerLifecycleState. */
    public enum Type {
        IDLE,
        PREPARING,
        ACTIVE,
        TEARDOWN
    }

}
