package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackStateEventListener} instances.
 *
 * <em>Warning:</em> Listeners in {@link Set}s must:
 *   <lu>
 *     <li>Implement and override {@link Object#hashCode()} and {@link Object#equals(Object)}</li>
 *     <li>Hold a reference <em>weakly</em>, or risk a reference cycle with the session and resources leaking.</li>
 *   </lu>
 */
@ThreadSafe
public class PlaybackStateEventListenerSet extends EventListenerSet<PlaybackStateEventListener>
    implements PlaybackStateEventListener {

    /**
     * Every listener receives the same eventContext instance. Listeners are called in the set's
     * iteration order on the caller's thread, with the set's lock held until all of them return.
     */
    @Override
    public void onPause(final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackStateEventListener> listeners = getListeners();
        // Changes to the set made under the same lock wait until this loop ends. An unchecked
        // exception from a listener ends the loop early.
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onPause(eventContext);
            }
        }
    }

    /**
     * Same locking and ordering rules as onPause.
     */
    @Override
    public void onResume(final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onResume(eventContext);
            }
        }
    }

    /**
     * Same locking and ordering rules as onPause.
     */
    @Override
    public void onSeekEnd(final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onSeekEnd(eventContext);
            }
        }
    }

    /**
     * seekTargetTime is forwarded as given; listeners receive the position being seeked to, not
     * the one seeked from.
     */
    @Override
    public void onSeekStart(final TimeSpan seekTargetTime, final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackStateEventListener> listeners = getListeners();
        // Same locking rule as onPause.
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onSeekStart(seekTargetTime, eventContext);
            }
        }
    }

    /**
     * Same locking and ordering rules as onPause.
     */
    @Override
    public void onStart(final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onStart(eventContext);
            }
        }
    }

    /**
     * Same locking and ordering rules as onPause.
     */
    @Override
    public void onStop(final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackStateEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackStateEventListener listener : listeners) {
                listener.onStop(eventContext);
            }
        }
    }
}
