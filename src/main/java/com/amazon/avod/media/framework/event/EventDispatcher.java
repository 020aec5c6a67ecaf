package com.amazon.avod.media.framework.event;

import com.google.common.eventbus.EventBus;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Base class that posts events to an EventBus while handlers are registered through it.
 */
public abstract class EventDispatcher {
    @Nonnull
    private final EventBus mBus;
    private final Set<Object> mListeners = new HashSet<Object>();

    /**
     * @param eventBus event bus to post events on
     */
    protected EventDispatcher(@Nonnull final EventBus eventBus) {
        mBus = eventBus;
    }

    /**
     * Only posts the event if there's something listening
     */
    public void postEvent(final Object event) {
        // With no listeners, the event is dropped before it reaches the bus. The bus is posted to
        // outside the lock: a handler may wait on a lock whose holder is unregistering here.
        final boolean hasListeners;
        synchronized (mListeners) {
            hasListeners = !mListeners.isEmpty();
        }
        if (hasListeners) {
            mBus.post(event);
        }
    }

    public void registerEventBusHandler(final Object listener) {
        synchronized (mListeners) {
            // The set makes registering the same listener twice a no-op. Only listeners registered
            // through this dispatcher are tracked.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
                mBus.register(listener);
            }
        }
    }

    public void shutdown() {
        synchronized (mListeners) {
            // Unregisters only listeners added through this dispatcher. Others on the shared bus
            // stay registered.
            for (final Object listener : mListeners) {
                mBus.unregister(listener);
            }
            mListeners.clear();
        }
    }

    public void unregisterEventBusHandler(final Object listener) {
        synchronized (mListeners) {
            // Unknown listeners are ignored, so EventBus.unregister, which throws
            // IllegalArgumentException for an unregistered object, is never reached.
            if(mListeners.contains(listener)) {
                mListeners.remove(listener);
                mBus.unregister(listener);
            }
        }
    }
}
