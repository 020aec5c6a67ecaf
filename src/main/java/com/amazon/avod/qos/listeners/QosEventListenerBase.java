package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Base of the QoS listeners: registers the listener's event handlers on one {@link EventDispatcher}
 * while bound, and unregisters them on {@link #release()}.
 */
public abstract class QosEventListenerBase {
    private EventDispatcher mEventDispatcher;

    /**
     * Registers this listener on the dispatcher, leaving any dispatcher it was bound to before.
     */
    protected void bind(@Nonnull final EventDispatcher eventDispatcher) {
        Preconditions.checkNotNull(eventDispatcher, "eventDispatcher");
        synchronized (this) {
            if (mEventDispatcher != null && mEventDispatcher != eventDispatcher) {
                mEventDispatcher.unregisterEventBusHandler(this);
            }
            mEventDispatcher = eventDispatcher;
        }
        eventDispatcher.registerEventBusHandler(this);
    }

    /**
     * Unregisters this listener from its dispatcher; no-op when not bound.
     */
    public void release() {
        final EventDispatcher eventDispatcher;
        synchronized (this) {
            eventDispatcher = mEventDispatcher;
            mEventDispatcher = null;
        }
        if (eventDispatcher != null) {
            eventDispatcher.unregisterEventBusHandler(this);
        }
    }
}
