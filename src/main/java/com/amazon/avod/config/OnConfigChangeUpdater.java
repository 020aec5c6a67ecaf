/*
 * Relays a config-change notification to every registered listener; being a listener itself, it
 * can be registered with another updater to forward changes. Listeners are held weakly, so one
 * that nothing else references can disappear without being deregistered. Null arguments to
 * register and deregister are ignored.
 */
package com.amazon.avod.config;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.concurrent.GuardedBy;

/**
 * Default implementation for onConfigChanged listeners.
 */
public class OnConfigChangeUpdater implements OnConfigChangeListener {
    private final Object mListenerLock = new Object();

    /**
     * The set is backed by a WeakHashMap, so a listener equal to one already present is stored
     * once.
     */
    @GuardedBy("mListenerLock")
    private final Set<OnConfigChangeListener> mOnConfigChangeListeners = Collections.newSetFromMap(new WeakHashMap<>());

    public void deregisterOnConfigChangeListener(final OnConfigChangeListener listener) {
        if (listener != null) {
            synchronized (mListenerLock) {
                mOnConfigChangeListeners.remove(listener);
            }
        }
    }

    @Override
    public void onConfigChanged() {
        final Set<OnConfigChangeListener> listeners;
        synchronized (mListenerLock) {
            // The snapshot is copied under the lock so callbacks run outside it, and a listener
            // that registers or deregisters during a callback changes only later rounds.
            listeners = Sets.newHashSet(mOnConfigChangeListeners);
        }

        for (final OnConfigChangeListener listener : listeners) {
            listener.onConfigChanged();
        }
    }

    public void registerOnConfigChangeListener(OnConfigChangeListener listener) {
        if (listener != null) {
            synchronized (mListenerLock) {
                mOnConfigChangeListeners.add(listener);
            }
        }
    }
}
