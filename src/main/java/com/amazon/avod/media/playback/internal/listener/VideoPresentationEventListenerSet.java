/*
 * Relays each presentation event, completion, error, prepared, started and terminated, to the
 * listeners in the set, and being a VideoPresentationEventListener itself it can stand in wherever
 * one is expected. Each method fetches the set, locks it for the loop and hands every listener the
 * same arguments it received.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Listener set and dispatcher for {@link VideoPresentationEventListener} instances. Each callback reaches every
 * listener in the order they were added, on the caller's thread, with the set's lock held.
 */
@ThreadSafe
public class VideoPresentationEventListenerSet extends EventListenerSet<VideoPresentationEventListener>
    implements VideoPresentationEventListener {

    @Override
    public void onCompletion(final VideoPresentation presentation) {
        final Set<VideoPresentationEventListener> listeners = getListeners();
        // The lock is the set object itself, so the loop holds off any other code synchronized on
        // it; an exception from one listener ends the loop and the rest get nothing.
        synchronized (listeners) {
            for (final VideoPresentationEventListener listener : listeners) {
                listener.onCompletion(presentation);
            }
        }
    }

    @Override
    public void onError(final VideoPresentation presentation, final MediaErrorCode errorCode) {
        final Set<VideoPresentationEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final VideoPresentationEventListener listener : listeners) {
                listener.onError(presentation, errorCode);
            }
        }
    }

    @Override
    public void onPrepared(final VideoPresentation presentation, final PlaybackDataSource dataSource) {
        final Set<VideoPresentationEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final VideoPresentationEventListener listener : listeners) {
                // Both arguments are passed on as received; nothing here checks them for null.
                listener.onPrepared(presentation, dataSource);
            }
        }
    }

    @Override
    public void onStarted(final VideoPresentation presentation, final PlaybackDataSource dataSource) {
        final Set<VideoPresentationEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final VideoPresentationEventListener listener : listeners) {
                listener.onStarted(presentation, dataSource);
            }
        }
    }

    @Override
    public void onTerminated() {
        // Unlike the other four callbacks, termination carries no presentation, so listeners are
        // not told which one ended.
        final Set<VideoPresentationEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final VideoPresentationEventListener listener : listeners) {
                listener.onTerminated();
            }
        }
    }
}
