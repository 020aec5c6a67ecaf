package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackSessionBufferEventListener} instances.
 *
 * <em>Warning:</em> Listeners in {@link Set}s must:
 *   <lu>
 *     <li>Implement and override {@link Object#hashCode()} and {@link Object#equals(Object)}</li>
 *     <li>Hold a reference <em>weakly</em>, or risk a reference cycle with the session and resources leaking.</li>
 *   </lu>
 */
@ThreadSafe
public class PlaybackSessionBufferEventListenerSet extends EventListenerSet<PlaybackSessionBufferEventListener>
    implements PlaybackSessionBufferEventListener {

    /**
     * Listeners run in the set's iteration order on the caller's thread with the set's lock held.
     * An unchecked exception from one listener skips the rest.
     */
    @Override
    public void onBufferEnd(final PlaybackBufferEventType type, final PlaybackEventContext eventContext) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackSessionBufferEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackSessionBufferEventListener listener : listeners) {
                listener.onBufferEnd(type, eventContext);
            }
        }
    }

    /**
     * The method is deprecated but still forwarded, so listeners that still implement it keep
     * receiving progress.
     */
    @Override
    @Deprecated
    public void onBufferProgress(final float percent) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackSessionBufferEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackSessionBufferEventListener listener : listeners) {
                listener.onBufferProgress(percent);
            }
        }
    }

    /**
     * Name may be null and is passed on unchanged, so every listener has to accept null here.
     */
    @Override
    public void onBufferStart(final PlaybackBufferEventType type, final PlaybackEventContext eventContext, @Nullable final String name) {
        /*
         * We synchronize inside the callback, as it is okay for the Set to be modified during iteration as
         * long as a synchronized block isn't currently iterating.
         */
        @SuppressWarnings("checkstyle:AvoidNestedBlocks")
        final Set<PlaybackSessionBufferEventListener> listeners = getListeners();
        // Same locking rule as onBufferEnd.
        synchronized (listeners) {
            for (final PlaybackSessionBufferEventListener listener : listeners) {
                listener.onBufferStart(type, eventContext, name);
            }
        }
    }
}
