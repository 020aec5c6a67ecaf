package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackPerformanceReport;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackPerformanceEventListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class PlaybackPerformanceEventListenerSet extends EventListenerSet<PlaybackPerformanceEventListener>
    implements PlaybackPerformanceEventListener {

    @Override
    public void onLowPerformance(final PlaybackPerformanceReport report) {
        final Set<PlaybackPerformanceEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackPerformanceEventListener listener : listeners) {
                listener.onLowPerformance(report);
            }
        }
    }
}
