package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.LiveTimeWindowEventListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link LiveTimeWindowEventListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class LiveTimeWindowEventListenerSet extends EventListenerSet<LiveTimeWindowEventListener>
    implements LiveTimeWindowEventListener {

    @Override
    public void onTimeWindowRestricted(final long durationMillis) {
        final Set<LiveTimeWindowEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final LiveTimeWindowEventListener listener : listeners) {
                listener.onTimeWindowRestricted(durationMillis);
            }
        }
    }
}
