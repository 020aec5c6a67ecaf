package com.amazon.avod.listeners;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Holds a set of listeners for a subclass that passes each callback on to them. Listeners may be
 * added and removed from any thread, also while a callback is being passed on.
 *
 * @param <T> the listener type
 */
public class SetListenerProxy<T> {
    private final Set<T> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Adds a listener; adding one that is registered already changes nothing.
     */
    public void addListener(@Nonnull final T listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void removeListener(@Nonnull final T listener) {
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * @return the listeners registered now, in the order they were added
     */
    @Nonnull
    protected Set<T> getListeners() {
        return ImmutableSet.copyOf(mListeners);
    }
}
