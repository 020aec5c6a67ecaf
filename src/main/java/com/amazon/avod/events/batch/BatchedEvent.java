package com.amazon.avod.events.batch;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An event that carries a batch of stored child events and is processed for all of them at once.
 */
public interface BatchedEvent extends Event {
    /**
     * @return the stored child events of the batch
     */
    List<EventData> getChildEvents(@Nonnull EventPersistance database);

    /**
     * @return the child events that have not expired yet
     */
    List<EventData> getUnexpiredChildEvents(@Nonnull EventPersistance database);
}
