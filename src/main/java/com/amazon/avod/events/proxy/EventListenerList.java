/*
 * Thread-safe list of listeners built on a synchronized list. Add and remove lock only for the
 * call, while invokeOnEach holds the list lock for the whole pass. A change from another thread
 * waits until the pass ends. Duplicates are allowed, and remove drops only the first match.
 */
package com.amazon.avod.events.proxy;

import android.os.Handler;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class EventListenerList<T> {

    private final List<T> mListeners = Collections.synchronizedList(newArrayList());

    private List<T> newArrayList() {
        return Lists.newArrayList();
    }

    public void add(final T listener) {
        mListeners.add(listener);
    }

    public void clear() {
        mListeners.clear();
    }

    public void invokeOnEach(final EventInvocation invocation, final Handler handler) {
        // A synchronized list does not lock iteration by itself, so this explicit lock keeps the
        // loop from seeing a concurrent change.
        synchronized(mListeners) {
            for (T listener : mListeners) {
                // Every listener gets the same invocation and handler; how the call reaches the
                // listener is up to EventInvocation.invoke.
                invocation.invoke(listener, handler);
            }
        }
    }

    public void remove(final T listener) {
        mListeners.remove(listener);
    }
}
