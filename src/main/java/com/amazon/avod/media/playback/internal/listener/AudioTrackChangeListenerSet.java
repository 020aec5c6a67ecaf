package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.google.common.base.Optional;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link AudioTrackChangeListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class AudioTrackChangeListenerSet extends EventListenerSet<AudioTrackChangeListener>
    implements AudioTrackChangeListener {

    @Override
    public void onAudioTrackChangeCompleted(@Nonnull final AudioTrackChangeListener.Status status) {
        final Set<AudioTrackChangeListener> listeners = getListeners();
        synchronized (listeners) {
            for (final AudioTrackChangeListener listener : listeners) {
                listener.onAudioTrackChangeCompleted(status);
            }
        }
    }

    @Override
    public void onAudioTrackChangeStarted(@Nonnull final Optional<String> fromTrackId, @Nonnull final Optional<String> toTrackId) {
        final Set<AudioTrackChangeListener> listeners = getListeners();
        synchronized (listeners) {
            for (final AudioTrackChangeListener listener : listeners) {
                listener.onAudioTrackChangeStarted(fromTrackId, toTrackId);
            }
        }
    }
}
