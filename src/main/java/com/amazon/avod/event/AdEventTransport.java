package com.amazon.avod.event;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.google.common.eventbus.EventBus;

/**
 * Carries the events of ad breaks and ad clips to the handlers registered for them, on the posting
 * thread. Events posted while no handler is registered are dropped.
 */
public class AdEventTransport extends EventDispatcher {
    public AdEventTransport() {
        super(new EventBus("AdEventTransport"));
    }
}
