package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.LiveEventStateListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link LiveEventStateListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class LiveEventStateListenerSet extends EventListenerSet<LiveEventStateListener>
    implements LiveEventStateListener {

    @Override
    public void onEventEnd() {
        final Set<LiveEventStateListener> listeners = getListeners();
        synchronized (listeners) {
            for (final LiveEventStateListener listener : listeners) {
                listener.onEventEnd();
            }
        }
    }
}
