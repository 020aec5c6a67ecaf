package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackTimeDataEventListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class PlaybackTimeDataChangeEventListenerSet extends EventListenerSet<PlaybackTimeDataEventListener>
    implements PlaybackTimeDataEventListener {

    @Override
    public void onTimeDataChange(final long nowPlayingTime) {
        final Set<PlaybackTimeDataEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackTimeDataEventListener listener : listeners) {
                listener.onTimeDataChange(nowPlayingTime);
            }
        }
    }
}
