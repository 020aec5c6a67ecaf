package com.amazon.avod.events;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link EventModelFactory} that creates its delegate factory on first use, once, so that
 * registering an event type costs nothing until an event of it is met.
 */
public class MemoizingEventModelFactory implements EventModelFactory {
    private final Supplier<EventModelFactory> mDelegate;

    public MemoizingEventModelFactory(@Nonnull final Supplier<? extends EventModelFactory> delegateSupplier) {
        Preconditions.checkNotNull(delegateSupplier, "delegateSupplier");
        mDelegate = Suppliers.memoize(delegateSupplier::get);
    }

    @Nullable
    @Override
    public Event createEvent(@Nonnull final EventData data) {
        return mDelegate.get().createEvent(data);
    }
}
