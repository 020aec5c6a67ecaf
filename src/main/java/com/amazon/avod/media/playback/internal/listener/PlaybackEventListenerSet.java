/*
 * Fans out the five playback lifecycle callbacks, completion, error, prepared, started and
 * terminated, to the registered listeners, so the whole set can be registered wherever one
 * PlaybackEventListener is expected. Every method takes the set from getListeners, iterates it
 * while synchronized on that same object, and passes its argument through unchanged.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.playback.PlaybackEventListener;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link PlaybackEventListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class PlaybackEventListenerSet extends EventListenerSet<PlaybackEventListener>
    implements PlaybackEventListener {

    @Override
    public void onCompletion() {
        final Set<PlaybackEventListener> listeners = getListeners();
        // The set's monitor is held for the whole loop, so a slow listener delays any other thread
        // that locks the set; a listener that throws ends the loop, and the listeners after it
        // miss that event.
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onCompletion();
            }
        }
    }

    @Override
    public void onError(final MediaErrorCode errorCode) {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                // The error code is forwarded as given, null included, since nothing here checks
                // it.
                listener.onError(errorCode);
            }
        }
    }

    @Override
    public void onPrepared(final PlaybackDataSource dataSource) {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onPrepared(dataSource);
            }
        }
    }

    @Override
    public void onStarted(@Nonnull final PlaybackDataSource dataSource) {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onStarted(dataSource);
            }
        }
    }

    @Override
    public void onTerminated() {
        final Set<PlaybackEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackEventListener listener : listeners) {
                listener.onTerminated();
            }
        }
    }
}
