package com.amazon.avod.events;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Default implementation of
 * {@link com.amazon.avod.events.EventModelFactory}
 * Wraps individual {@link com.amazon.avod.events.EventModelFactory}
 * instances and delegates {@code createEvent} calls to the factory registered
 * to the respective {@link com.amazon.avod.events.EventType}
 */
@ThreadSafe
public class CompositeEventModelFactory implements EventModelFactory {

    //Used for concurrent access
    private final Map<EventType, EventModelFactory> mMap = Maps.newConcurrentMap();

    /**
     * {@inheritDoc}
     * Delegates to the {@link com.amazon.avod.events.EventModelFactory}
     * registered with the {@link com.amazon.avod.events.EventType} from the
     * {@link com.amazon.avod.events.EventData}
     */
    @Override
    public Event createEvent(@Nonnull final EventData data) {
        // The concurrent map lets createEvent and registerEventType run from different threads
        // without external locking.
        Preconditions.checkNotNull(data);

        final EventModelFactory eventFactory = mMap.get(data.getType());
        // DEPRECATED events always become a DeprecatedEvent, whether or not a factory is
        // registered. Other unregistered types return null.
        return (data.getType() == EventType.DEPRECATED) ?
                new DeprecatedEvent(data) : eventFactory != null ?
                eventFactory.createEvent(data) : null;
    }

    /**
     * Associates a {@link com.amazon.avod.events.EventModelFactory} instance
     * with the given {@link com.amazon.avod.events.EventType}
     * @param type {@code EventType} to associate with the given factory
     * @param factory {@code EventModelFactory} to associate with the given type
     * @throws IllegalStateException if {@code type} was previously registered
     */
    public void registerEventType(@Nonnull final EventType type,
                                  @Nonnull final EventModelFactory factory) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(factory);

        // The put happens before the check, so on a duplicate the new factory is already stored
        // when IllegalStateException is thrown.
        final EventModelFactory old = mMap.put(type, factory);

        Preconditions.checkState(
                old == null,
                "Event type %s was already registered.",
                type);
    }
}
