package com.amazon.avod.history;

import com.amazon.avod.cms.LauncherItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Used to track and notify listeners of items added to the user activity history.
 */
public class UserActivityWatcher {

    /**
     * Nested class responsible for lazy loading of UserActivityWatcher.
     */
    private static class SingletonHolder {
        /**
         * Single instance of UserActivityWatcher.
         */
        public static final UserActivityWatcher INSTANCE = new UserActivityWatcher();
    }

    /**
     * {@link Set} object containing all registered listeners to notify when an item is added.
     */
    private Set<UserActivityListener> mListeners = Collections.synchronizedSet(new HashSet<UserActivityListener>());

    /**
     * @return static instance of {@link UserActivityWatcher}.
     */
    public static final UserActivityWatcher getInstance() {
        // The holder class is initialized on the first call, and JVM class initialization makes
        // that one instance safe to create across threads.
        return UserActivityWatcher.SingletonHolder.INSTANCE;
    }

    /**
     * Add new {@link UserActivityWatcher.UserActivityListener} object to listeners {@link Set}.
     * @param listener {@link UserActivityWatcher.UserActivityListener} object to be notified whenever {@link UserActivityWatcher} notified.
     */
    public void addListener(@Nonnull final UserActivityListener listener) {
        Preconditions.checkNotNull(listener);
        // Adding a listener that is already registered does nothing, because listeners live in a
        // set.
        mListeners.add(listener);
    }

    /**
     * Remove input {@link UserActivityWatcher.UserActivityListener} object from listeners {@link Set}.
     * @param listener {@link UserActivityWatcher.UserActivityListener} object to be removed from listener {@link Set}.
     */
    public void removeListener(@Nonnull final UserActivityListener listener) {
        Preconditions.checkNotNull(listener);
        // Removing a listener that is not registered does nothing.
        mListeners.remove(listener);
    }

    /**
     * Notifies all registered {@link UserActivityWatcher.UserActivityListener} objects when a new {@link LauncherItem}
     * is added.
     *
     * @param launcherItem {@link LauncherItem} that was added.
     */
    void reportItemAdded(@Nonnull final LauncherItem launcherItem) {
        // Holding this monitor makes notifications run one report at a time, so every listener
        // sees items in the order they were reported.
        synchronized (this) {
            Preconditions.checkNotNull(launcherItem);
            final ImmutableSet<UserActivityListener> listenersCopy;
            // Iterating a synchronized set requires holding its monitor. Copying under that
            // monitor lets listeners add or remove listeners during a callback without a
            // ConcurrentModificationException. A listener added after the copy misses this item.
            synchronized (mListeners) {
                listenersCopy = ImmutableSet.copyOf(mListeners);
            }
            for (UserActivityListener listener : listenersCopy) {
                // An exception thrown by one listener propagates out, and the remaining listeners
                // are not notified of this item.
                listener.onItemAdded(launcherItem);
            }
        }
    }

    /**
     * Interface to be registered and notified when an item is added to the user activity history.
     */
    public interface UserActivityListener {
        /**
         * Called when a new {@link com.amazon.avod.cms.LauncherItem} is added. Provides
         * {@link com.amazon.avod.cms.LauncherItem} that was added.
         *
         * @param launcherItem {@link com.amazon.avod.cms.LauncherItem} that was added.
         */
        void onItemAdded(@Nonnull final LauncherItem launcherItem);
    }
}
