package com.amazon.avod.playback.player;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * The queue of {@link Action}s for the playback state machine. Any thread may enqueue; the state machine's
 * worker thread takes them in order, or waits for one.
 */
@ThreadSafe
public class PlaybackActionQueue {
    private final Deque<Action> mActions = new ArrayDeque<>();

    /**
     * Adds an action at the end of the queue.
     */
    public void enqueueAction(@Nonnull final Action action) {
        Preconditions.checkNotNull(action, "action");
        synchronized (mActions) {
            mActions.addLast(action);
            mActions.notifyAll();
        }
    }

    /**
     * Adds an action ahead of every queued one.
     */
    public void enqueueActionToHead(@Nonnull final Action action) {
        Preconditions.checkNotNull(action, "action");
        synchronized (mActions) {
            mActions.addFirst(action);
            mActions.notifyAll();
        }
    }

    /**
     * Takes the next action without waiting.
     *
     * @return the next action, or null if none is queued.
     */
    @Nullable
    public Action getNextAction() {
        synchronized (mActions) {
            return mActions.pollFirst();
        }
    }

    /**
     * Blocks until an action is queued; the action stays queued for {@link #getNextAction()}.
     */
    public void waitForNextAction() {
        synchronized (mActions) {
            while (mActions.isEmpty()) {
                try {
                    mActions.wait();
                } catch (final InterruptedException e) {
                    DLog.exceptionf(e, "Interrupted while waiting for the next playback action");
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
