package com.amazon.avod.util;

import android.content.Context;

import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Singleton which allows debug settings to be enabled using an arbitrary
 * trigger.
 * <p>
 * Callbacks can be registered which will be invoked when the trigger occurs.
 * </p>
 */
@ThreadSafe
public class DebugSettingsEnabler {

    /**
     * Callback to be invoked when the trigger occurs.
     */
    public static interface Callback {
        public void onTrigger(@Nonnull final Context context);
    }

    /** Singleton holder class - instantiated on first reference. */
    private static class SingletonHolder {
        /**
         * Created on the first getInstance() call, with class initialization making creation
         * thread-safe.
         */
        private static final DebugSettingsEnabler INSTANCE = new DebugSettingsEnabler();
    }

    /**
     * Copy-on-write lets trigger iterate while another thread registers. A callback added during a
     * trigger runs only from the next trigger on.
     */
    private final List<Callback> mCallbacks = Lists.newCopyOnWriteArrayList();

    private DebugSettingsEnabler() {
    }

    public static DebugSettingsEnabler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void register(@Nonnull final Callback callback) {
        // Duplicates are kept, so registering the same callback twice runs it twice.
        mCallbacks.add(callback);
    }

    public void trigger(@Nonnull final Context context) {
        // Callbacks run on the caller's thread in registration order. An exception from one stops
        // the remaining callbacks.
        for (final Callback callback : mCallbacks) {
            callback.onTrigger(context);
        }
    }
}
