/*
 * Runs the one-time MAP setup for the app through a replaceable singleton built on
 * ReentrantInitializer. setInitializationDependencies supplies the context and preinitialization
 * task and completes the dependencies latch. initialize then runs the task followed by
 * MAPInit.initialize, recording each stage on an InitializationLatch that callers block on through
 * initializeAndWaitUninterruptibly.
 */
package com.amazon.avod.identity;

import android.content.Context;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.identity.auth.device.api.MAPInit;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Singleton for handling map initialization.
 * Before Init is called {@link #setInitializationDependencies} must be called with the context
 * and the {@link MAPPreinitializationTask} to run first.
 */
public class AVODMAPInit extends ReentrantInitializer
{
    public interface MAPPreinitializationTask {
        /**
         * Code to execute in the beginning of {@link AVODMAPInit#initialize()}.
         */
        void preinitialize();
    }

    /**
     * Shared between the thread running initialize and any threads waiting in
     * initializeAndWaitUninterruptibly.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private Context mContext;

    private MAPPreinitializationTask mMapPreinitializationTask;

    private AVODMAPInit() { }

    /**
     * Obtain instance of MAPInit singleton
     * @return AVODMAPInit
     */
    public static AVODMAPInit getInstance() {
        return SingletonHolder.sInstance;
    }

    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.sInstance = new AVODMAPInit();
    }

    @OnlyForTesting
    public static void setInstance(@Nonnull final AVODMAPInit mapInit) {
        SingletonHolder.sInstance = mapInit;
    }

    private void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    @Override
    protected void initialize() throws InitializationException {
        // Started with 30 seconds as its time argument before any work; complete is reached only
        // if both stages return without throwing.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        mInitializationLatch.updateProgress("PreinitializationTask");
        // Runs before MAPInit so whatever the supplied task prepares is in place when MAP
        // initializes.
        mMapPreinitializationTask.preinitialize();

        mInitializationLatch.updateProgress("MAPInit");
        MAPInit.getInstance(mContext).initialize();

        mInitializationLatch.complete();
    }

    /**
     * Starts initialization through the superclass, then blocks the calling thread on this latch,
     * ignoring interrupts, until initialize marks it complete.
     */
    public void initializeAndWaitUninterruptibly() {
        startInitializationAsync();
        waitOnInitializationUninterruptibly();
    }

    public void setInitializationDependencies(@Nonnull final Context context,
            @Nonnull final MAPPreinitializationTask mapPreinitializationTask) {
        // mDependenciesLatch comes from the superclass; it is completed only after both fields are
        // assigned, so a null argument throws before completion.
        mDependenciesLatch.start(30, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mMapPreinitializationTask = Preconditions.checkNotNull(mapPreinitializationTask,
                "mapPreinitializationTask");
        mDependenciesLatch.complete();
    }

    private static class SingletonHolder {
        /**
         * Volatile, so an instance swapped in by setInstance or resetInstance is seen by other
         * threads calling getInstance; the holder class delays creation until first use.
         */
        private static volatile AVODMAPInit sInstance =
                new AVODMAPInit();

    }

}
