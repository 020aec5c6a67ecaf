package com.amazon.avod.content.event;

import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * The event bus of a content session. Handlers register with their {@code @Subscribe} methods and
 * receive, on the posting thread, every event of the matching type posted until they unregister or
 * the bus is shut down. A bus registered as a handler on another bus passes on every event posted
 * there to its own handlers.
 */
public class ContentManagementEventBus extends EventDispatcher {
    private volatile boolean mIsShutdown = false;

    public ContentManagementEventBus() {
        super(new EventBus("ContentManagementEventBus"));
    }

    /**
     * Delivers the event to the handlers registered for its type.
     */
    @Override
    public void postEvent(@Nonnull final Object event) {
        Preconditions.checkNotNull(event, "event");
        if (mIsShutdown) {
            DLog.warnf("ContentManagementEventBus is shut down, dropping %s", event.getClass().getSimpleName());
            return;
        }
        super.postEvent(event);
    }

    /**
     * Stops delivery: the handlers are unregistered and events posted afterwards are dropped.
     */
    @Override
    public void shutdown() {
        mIsShutdown = true;
        super.shutdown();
    }

    /**
     * Passes on the events of a bus this one is registered with.
     */
    @Subscribe
    public void handleForwardedEvent(@Nonnull final Object event) {
        postEvent(event);
    }
}
