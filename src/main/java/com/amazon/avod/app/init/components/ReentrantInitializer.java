package com.amazon.avod.app.init.components;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.core.InitializationException;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.InitializationLatch;

/**
 * <p>Utility class which allows components to easily initialize themselves as soon as their
 * dependencies have been initialized.  Must be thread safe in order to guarantee that
 * startInitializationAsync() does not pass initialization off to background threads multiple times. </p>
 */
public abstract class ReentrantInitializer {
    protected final InitializationLatch mDependenciesLatch;
    private final Object mStartInitializationLock = new Object();
    // guarded by mStartInitializationLock
    private boolean mHasInitializationStarted;

    /**
     * Initialize the ReentrantInitializer object.
     */
    public ReentrantInitializer() {
        mHasInitializationStarted = false;
        mDependenciesLatch = new InitializationLatch(String.format("%s:%s", getClass().getSimpleName(), "Dependencies"));
    }

    protected abstract void initialize() throws InitializationException;

    /**
     * Start the component's initialization in a separate thread.
     */
    public void startInitializationAsync() {
        synchronized (mStartInitializationLock) {
            // Checked and set under one lock, so concurrent callers start at most one thread and
            // every later call returns here.
            if (mHasInitializationStarted) {
                return;
            }

            ProfiledThread.startFor(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Blocks the worker thread, not the caller, until the dependency latch
                            // completes; interrupts do not end the wait.
                            mDependenciesLatch.waitOnInitializationUninterruptibly();

                            try {
                                initialize();
                            } catch (InitializationException e) {
                                // run() cannot throw a checked exception, so the failure goes to
                                // the app-wide tracker instead.
                                AppInitializationTracker
                                        .getInstance()
                                        .notifyInitializationError(e);
                            }
                        }
                    },
                    String.format("%s:%s", "Initialize", getClass().getSimpleName()));
            // Set only after the thread has started; if startFor throws, the flag stays false and
            // a later call tries again.
            mHasInitializationStarted = true;
        }
    }
}
