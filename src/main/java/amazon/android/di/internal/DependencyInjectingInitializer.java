package amazon.android.di.internal;

import amazon.android.di.AppInitializationTracker;

import android.app.Activity;
import android.app.Application;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A class which handles background initialization for a class using dependency injection.
 */
public class DependencyInjectingInitializer {
    private final AppInitializationTracker mAppInitTracker;
    private final ExecutorService mTaskExecutor;

    /**
     * True if the component being initialized is an application.
     */
    private final boolean mIsApplication;

    /**
     * True if the component being initialized is an activity.
     */
    private final boolean mIsActivity;

    @VisibleForTesting
    DependencyInjectingInitializer(@Nonnull final AppInitializationTracker appInitTracker,
                                      @Nonnull final ExecutorService taskExecutor,
                                      final boolean isApplication,
                                      final boolean isActivity) {

        mAppInitTracker = Preconditions.checkNotNull(appInitTracker, "appInitTracker");
        mTaskExecutor = Preconditions.checkNotNull(taskExecutor, "taskExecutor");
        mIsApplication = isApplication;
        mIsActivity = isActivity;
    }

    private DependencyInjectingInitializer(@Nonnull final String componentName,
                                          final boolean isApplication,
                                          final boolean isActivity) {
        // Each initializer gets its own single-thread executor named after the component.
        // startInjection shuts it down after submitting.
        this(
                AppInitializationTracker.getInstance(),
                ExecutorBuilder
                        .newBuilderFor(DependencyInjectingInitializer.class, componentName)
                        .withFixedThreadPoolSize(1)
                        .build(),
                isApplication,
                isActivity);
    }

    /**
     * The kind flags come from the runtime class. A component that is neither an Application nor
     * an Activity gets both false, so it waits on the application but releases no latch.
     */
    public static <T extends InitializingAndroidComponent> DependencyInjectingInitializer forComponent(
            @Nonnull final T component) {
                final Class componentClass = component.getClass();
                return new DependencyInjectingInitializer(
                        componentClass.getSimpleName(),
                        Application.class.isAssignableFrom(componentClass),
                        Activity.class.isAssignableFrom(componentClass));
    }

    /**
     * Performs initialization of the given component in a background task.
     */
    public void startInjection(final InitializingAndroidComponent component) {
        final DependencyInjectingInitializerTask injectionTask =
                new DependencyInjectingInitializerTask(component);

        // If the application is already initialized, we don't need to wait for anything. Therefore,
        // we can proceed immediately on this thread.
        if (mAppInitTracker.isInitialized()) {
            // Both steps run on the calling thread, so onInitializationComplete has run before
            // startInjection returns.
            injectionTask.doInBackground();
            injectionTask.onPostExecute(component);

        // Otherwise the task may need to wait for application initialization, so it runs on the
        // task executor instead of blocking this thread.
        } else {
            injectionTask.executeOnExecutor(mTaskExecutor);
        }

        // The executor only ever runs this one task, so it can be shut down right away; an already
        // submitted task still completes.
        mTaskExecutor.shutdown();
    }

    private class DependencyInjectingInitializerTask
            extends ATVAndroidAsyncTask<Void, Void, InitializingAndroidComponent> {
        private final InitializingAndroidComponent mComponent;
        private final String mComponentName;

        public DependencyInjectingInitializerTask(final InitializingAndroidComponent component) {
            mComponent = component;
            mComponentName = mComponent.getClass().getSimpleName();
        }

        /**
         * Begins a Profiler trace for a step of the component's initialization.
         *
         * @param traceLevel The level to assign the profiler trace.
         * @param stepName Name of this step, for uniqueness in the trace name.
         * @return TraceKey for ending this trace later.
         */
        private TraceKey beginTraceForStep(@Nonnull final Profiler.TraceLevel traceLevel, @Nonnull final String stepName) {
            return Profiler.beginTrace(traceLevel, "DI:initComponent:%s:%s", mComponentName, stepName);
        }

        /**
         * Releases one latch chosen by component kind. It runs only after post-injection
         * initialization has finished.
         */
        private void initializationComplete() {
            if (mIsApplication) {
                mAppInitTracker.releaseApplicationInitializationLatch();
            } else if (mIsActivity) {
                mAppInitTracker.releaseActivityInitializationLatch();
            }
        }

        /**
         * Order matters. A non-application component waits for application injection before its
         * own pre-injection step, and for application initialization before its post-injection
         * step. The application itself never waits here. It releases its injection latch between
         * inject and post-inject, which unblocks those waiters.
         */
        private void injectAndInitialize() {
            if (!mIsApplication) {
                // Wait for the application to be injected before injecting.
                mAppInitTracker.waitUntilAfterApplicationInjectionUninterruptibly(mComponentName);
            }

            final InitializationLatch latch = new InitializationLatch("DI:" + mComponentName);
            // Bounded at two minutes. Each updateProgress call names the step currently running
            // for this latch.
            latch.start(2L, TimeUnit.MINUTES);

            // Pre-injection initialization
            latch.updateProgress("PreInjectInit");
            mComponent.preInjectionInitializeInBackground();

            // Perform injection
            latch.updateProgress("Inject");
            mComponent.injectInBackground();

            // Released before post-injection work, so other components can start injecting while
            // the application is still initializing.
            injectionComplete();

            if (!mIsApplication) {
                latch.updateProgress("WaitForInitialization");
                mAppInitTracker.waitUntilAfterApplicationInitializationUninterruptibly(mComponentName);
            }

            // Perform post-injection initialization
            latch.updateProgress("PostInjectInit");
            mComponent.postInjectionInitializeInBackground();

            latch.complete();

            // Called after latch.complete(), so components waiting on these latches resume only
            // after this component's post-injection initialization.
            initializationComplete();
        }

        private void injectionComplete() {
            if (mIsApplication) {
                mAppInitTracker.releaseApplicationInjectionLatch();
            }
        }

        /**
         * Returns the component so that onPostExecute receives it.
         */
        @Override
        public InitializingAndroidComponent doInBackground(final Void... params) {
            TraceKey trace = beginTraceForStep(Profiler.TraceLevel.INFO, "injectAndInitialize");
            injectAndInitialize();
            Profiler.endTrace(trace);

            return mComponent;
        }

        @Override
        public void onPostExecute(final InitializingAndroidComponent component) {
            TraceKey trace = beginTraceForStep(Profiler.TraceLevel.INFO, "onInitializationComplete");
            component.onInitializationComplete();
            Profiler.endTrace(trace);
        }
    }
}
