package com.amazon.avod.media.framework.event;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A set of listeners of one type. Subclasses implement the listener interface and pass each
 * callback to every listener, iterating {@link #getListeners()} while holding its lock.
 *
 * @param <T> the listener type
 */
@ThreadSafe
public class EventListenerSet<T> {
    /**
     * Synchronized and ordered by insertion; its own lock guards iteration.
     */
    private final Set<T> mListeners = Collections.synchronizedSet(new LinkedHashSet<T>());

    /**
     * Adds a listener. Adding one that is already present has no effect.
     */
    public void addListener(@Nonnull final T listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Removes a listener added before; one not present is ignored.
     */
    public void removeListener(@Nonnull final T listener) {
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    /**
     * Removes all listeners.
     */
    public void clear() {
        mListeners.clear();
    }

    /**
     * @return the live, synchronized set of listeners; hold its lock while iterating it
     */
    @Nonnull
    protected Set<T> getListeners() {
        return mListeners;
    }
}
