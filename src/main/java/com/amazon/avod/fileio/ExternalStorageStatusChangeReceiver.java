/*
 * Relays external storage mount and unmount broadcasts to a set of listeners. After register is
 * called on a context, onReceive calls onExternalStorageMounted on each listener for
 * ACTION_MEDIA_MOUNTED and onExternalStorageUnmounted for ACTION_MEDIA_UNMOUNTED, and ignores any
 * other action. Listeners live in a copy-on-write set, so they can be added or removed while a
 * broadcast is being handed out.
 */
package com.amazon.avod.fileio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.common.base.Preconditions;

import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * Allows subscriptions to external storage status changes.
 *
 * The receiver should be registered with {@link #register(Context)} before use.
 *
 */
public class ExternalStorageStatusChangeReceiver extends BroadcastReceiver {

    /** List of registered listeners for external storage status changes. */
    CopyOnWriteArraySet<ExternalStorageStatusChangeListener> mListeners
        = new CopyOnWriteArraySet<ExternalStorageStatusChangeListener>();

    private IntentFilter getIntentFilterForActions(final String... actions) {
        final IntentFilter intentFilter = new IntentFilter();
        for (final String  action : actions) {
            intentFilter.addAction(action);
            // Media broadcasts carry a file URI as their data, and a filter with no data scheme
            // would not match them, so the file scheme is needed here.
            intentFilter.addDataScheme("file");
        }
        return intentFilter;
    }

    /** Registers the listener for changes in external storage status. */
    public void addExternalStorageStatusChangeListener(@Nonnull final ExternalStorageStatusChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        // A listener that is already in the set is not added a second time, so it is notified only
        // once.
        mListeners.add(listener);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // This loop walks a snapshot of the set, so a listener removed during delivery may
            // still get this call.
            for (ExternalStorageStatusChangeListener currentExternalStorageStatusChangeListener : mListeners) {
                currentExternalStorageStatusChangeListener.onExternalStorageMounted();
            }
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            for (ExternalStorageStatusChangeListener currentExternalStorageStatusChangeListener : mListeners) {
                currentExternalStorageStatusChangeListener.onExternalStorageUnmounted();
            }
        }
    }

    public void register(final Context context) {
        context.registerReceiver(
                this,
                getIntentFilterForActions(Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED));
    }

    /** Unregisters the listener for changes in external storage status. */
    public void removeExternalStorageStatusChangeListener(@Nonnull final ExternalStorageStatusChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        // Removing a listener that was never added does nothing.
        mListeners.remove(listener);
    }
}
