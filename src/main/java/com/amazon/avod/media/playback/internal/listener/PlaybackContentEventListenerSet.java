package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackContentEventListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackContentEventListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class PlaybackContentEventListenerSet extends EventListenerSet<PlaybackContentEventListener>
    implements PlaybackContentEventListener {

    @Override
    public void onContentDownloaded() {
        final Set<PlaybackContentEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackContentEventListener listener : listeners) {
                listener.onContentDownloaded();
            }
        }
    }

    @Override
    public void onContentMetadataAvailable(final VideoResolution[] availableResolutions, final double maxRate) {
        final Set<PlaybackContentEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackContentEventListener listener : listeners) {
                listener.onContentMetadataAvailable(availableResolutions, maxRate);
            }
        }
    }
}
