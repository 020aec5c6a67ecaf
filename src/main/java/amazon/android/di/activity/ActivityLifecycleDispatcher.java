/*
 * Fans activity lifecycle callbacks out to listeners kept in an insertion-ordered set. Each
 * callback copies that set into an immutable list before it loops, so the set can change during
 * the loop without a ConcurrentModificationException. The dispatcher is itself an
 * ActivityLifecycleListener, so it can be used wherever a single listener is expected. It has no
 * locking, so register, unregister and the callbacks must all run on one thread.
 */
package amazon.android.di.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Passes each activity lifecycle callback on to the registered listeners, in the order they were
 * registered. A listener may register or unregister listeners while being called; that takes
 * effect from the next callback. Used on the main thread.
 */
public class ActivityLifecycleDispatcher implements ActivityLifecycleListener {
    /**
     * A LinkedHashSet keeps registration order and drops duplicates; adding an existing listener
     * again leaves it in its first position.
     */
    private final Set<ActivityLifecycleListener> mListeners = new LinkedHashSet<>();

    /**
     * Adds a listener; adding one that is registered already changes nothing.
     */
    public void register(@Nonnull final ActivityLifecycleListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    public void unregister(@Nonnull final ActivityLifecycleListener listener) {
        // Removing a listener that was never registered does nothing; a null listener fails the
        // check first.
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    @Nonnull
    private ImmutableList<ActivityLifecycleListener> getListeners() {
        // The snapshot is taken once per callback. A listener unregistered during the loop still
        // receives the current callback if it appears later in the snapshot, and a listener
        // registered during the loop does not receive it.
        return ImmutableList.copyOf(mListeners);
    }

    @Override
    public void onActivityResult(@Nonnull final Activity activity, final int requestCode, final int resultCode, @Nullable final Intent data) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            // An exception thrown by a listener leaves this loop, so the listeners after it miss
            // this callback.
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            // The same snapshot-then-loop pattern is used by every callback below; the arguments,
            // including a null savedInstanceState, are passed on unchanged.
            listener.onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onDestroy(@Nonnull final Activity activity) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onDestroy(activity);
        }
    }

    @Override
    public void onNewIntent(@Nonnull final Activity activity, @Nullable final Intent intent) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onNewIntent(activity, intent);
        }
    }

    @Override
    public void onPause(@Nonnull final Activity activity) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onPause(activity);
        }
    }

    @Override
    public void onPostCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            // Runs in registration order like onCreate, with no ordering between the two callbacks
            // beyond what the activity imposes.
            listener.onPostCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onRestart(@Nonnull final Activity activity) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onRestart(activity);
        }
    }

    @Override
    public void onRestoreInstanceState(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onRestoreInstanceState(activity, savedInstanceState);
        }
    }

    @Override
    public void onResume(@Nonnull final Activity activity) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onSaveInstanceState(@Nonnull final Activity activity, @Nullable final Bundle outState) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onStart(@Nonnull final Activity activity) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            listener.onStart(activity);
        }
    }

    @Override
    public void onStop(@Nonnull final Activity activity) {
        for (final ActivityLifecycleListener listener : getListeners()) {
            // An empty listener set makes this, like every callback here, a no-op.
            listener.onStop(activity);
        }
    }
}
