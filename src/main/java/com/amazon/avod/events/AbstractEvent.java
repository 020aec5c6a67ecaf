package com.amazon.avod.events;

import com.amazon.avod.events.data.ForwardingEventData;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Base of events: holds the event's data, to which every {@link EventData} call goes, and its
 * policy, which also stores the event when it is queued.
 */
public abstract class AbstractEvent extends ForwardingEventData implements Event {
    private final EventPolicy mPolicy;

    protected AbstractEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData);
        mPolicy = Preconditions.checkNotNull(policy, "policy");
    }

    @Nonnull
    @Override
    public EventPolicy getPolicy() {
        return mPolicy;
    }

    @Override
    public boolean queue(final EventPersistance persistence) {
        return mPolicy.persistEvent(this, persistence);
    }
}
