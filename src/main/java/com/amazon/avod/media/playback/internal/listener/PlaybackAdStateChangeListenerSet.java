package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackAdStateChangeListener} instances.
 *
 * <em>Warning:</em> Listeners in {@link Set}s must:
 *   <lu>
 *     <li>Implement and override {@link Object#hashCode()} and {@link Object#equals(Object)}</li>
 *     <li>Hold a reference <em>weakly</em>, or risk a reference cycle with the session and resources leaking.</li>
 *   </lu>
 */
@ThreadSafe
public class PlaybackAdStateChangeListenerSet extends EventListenerSet<PlaybackAdStateChangeListener>
    implements PlaybackAdStateChangeListener {

    /**
     * Each dispatch runs on the caller's thread while holding the set's lock, so a slow listener
     * delays the remaining listeners and any other thread trying to take that lock. Listeners are
     * called in the set's iteration order. An unchecked exception from one listener leaves the
     * loop and skips the rest.
     */
    @Override
    public void onAdPlaybackCompleted() {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        // Holding the set's own monitor keeps the iteration from overlapping changes made under
        // that same lock.
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackCompleted();
            }
        }
    }

    @Override
    public void onAdPlaybackLoaded() {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        // Same locking rule as onAdPlaybackCompleted; listeners after one that throws are not
        // notified.
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackLoaded();
            }
        }
    }

    @Override
    public void onAdPlaybackPaused() {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        // Same locking rule as onAdPlaybackCompleted.
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackPaused();
            }
        }
    }

    @Override
    public void onAdPlaybackPlaying() {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackAdStateChangeListener> listeners = getListeners();
        // Same locking rule as onAdPlaybackCompleted.
        synchronized (listeners) {
            for (final PlaybackAdStateChangeListener listener : listeners) {
                listener.onAdPlaybackPlaying();
            }
        }
    }
}
