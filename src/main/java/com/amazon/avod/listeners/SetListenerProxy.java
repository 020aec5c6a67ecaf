package com.amazon.avod.listeners;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Base of listener proxies that pass each call on to a set of listeners. A listener is held once
 * however often it is added; listeners may be added and removed while calls are passed on.
 *
 * @param <T> the listener type
 */
public abstract class SetListenerProxy<T> {
    private final Set<T> mListeners = new CopyOnWriteArraySet<>();

    public void addListener(@Nonnull final T listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void removeListener(@Nonnull final T listener) {
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * @return the listeners as they are now, in the order they were added; later changes don't
     *     affect the returned set.
     */
    @Nonnull
    protected Set<T> getListeners() {
        return ImmutableSet.copyOf(mListeners);
    }
}
