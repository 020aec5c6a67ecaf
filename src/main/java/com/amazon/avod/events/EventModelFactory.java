package com.amazon.avod.events;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns stored {@link EventData} into the {@link Event} that processes it.
 */
public interface EventModelFactory {
    /**
     * @return the event for the data, or null if this factory doesn't know its type
     */
    @Nullable
    Event createEvent(@Nonnull EventData data);
}
