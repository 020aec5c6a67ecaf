package com.amazon.avod.media.playback.internal;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Holds the state of a simple video player and tells a listener of each change.
 */
@ThreadSafe
public class GenericVideoPlayerStateTracker {
    /**
     * Told of each change of state.
     */
    public interface StateChangeListener {
        void onStateChange(GenericVideoPlayerState oldState, GenericVideoPlayerState newState);
    }

    /**
     * A listener that passes each change on to another listener on an executor, so that the
     * player's thread does not run the listener.
     */
    public static class AsynchronousStateChangeListenerDelegate implements StateChangeListener {
        private final Executor mExecutor;
        private final StateChangeListener mDelegate;

        public AsynchronousStateChangeListenerDelegate(@Nonnull final Executor executor,
                                                       @Nonnull final StateChangeListener delegate) {
            mExecutor = Preconditions.checkNotNull(executor, "executor");
            mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        }

        @Override
        public void onStateChange(final GenericVideoPlayerState oldState, final GenericVideoPlayerState newState) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mDelegate.onStateChange(oldState, newState);
                }
            });
        }
    }

    private GenericVideoPlayerState mState = GenericVideoPlayerState.UNINITIALIZED;
    private StateChangeListener mListener;

    @Nonnull
    public synchronized GenericVideoPlayerState getState() {
        return mState;
    }

    /**
     * Sets the listener told of later changes; null removes it.
     */
    public synchronized void setListener(@Nullable final StateChangeListener listener) {
        mListener = listener;
    }

    /**
     * Moves to a new state and tells the listener, also when the state stays the same.
     */
    public void changeState(@Nonnull final GenericVideoPlayerState newState) {
        Preconditions.checkNotNull(newState, "newState");
        final GenericVideoPlayerState oldState;
        final StateChangeListener listener;
        synchronized (this) {
            oldState = mState;
            mState = newState;
            listener = mListener;
        }
        DLog.devf("Player state change: %s -> %s", oldState, newState);
        if (listener != null) {
            listener.onStateChange(oldState, newState);
        }
    }
}
