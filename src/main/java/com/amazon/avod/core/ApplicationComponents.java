/*
 * Starts the app's singleton components in three phases. The private constructor runs
 * synchronously and sets up the profiler, watchdog and system monitor.
 * preInitializeWithValidContext then initializes the context-dependent components and stores the
 * Application. startFullInitializationAsync next runs nine core tasks plus any registered blocking
 * calls on a four-thread pool, each counting down one shared latch. Non-blocking and deferrable
 * calls are wrapped so they run only after that latch reaches zero and after later app stages;
 * tasks order themselves by calling waitOn methods of other singletons, not by submission order.
 * Calls must be registered before the async start, and callers block on the matching waitFor
 * method.
 */
package com.amazon.avod.core;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.di.AppInitializationTracker;

import android.app.Application;
import android.content.Context;

import com.amazon.avod.DefaultShutdownRunnable;
import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.acos.BackgroundApplicationInstanceKiller;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.capabilities.DeviceCapabilities;
import com.amazon.avod.config.FrameworkDebugConfig;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.experiments.MobileWeblabManager;
import com.amazon.avod.feedback.LogReporter;
import com.amazon.avod.feedback.LogReporterHolder;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.Identity.RefreshSource;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.identity.ProfileChangeApplicationKiller;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.AndroidLocalization.LocaleListProvider;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.pinpoint.internal.PinpointManagerHolder;
import com.amazon.avod.pinpoint.metrics.PinpointEventFactory;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.servicetypes.ServiceTypesProxy.ServiceTypesProxyDelegate;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.session.perf.SessionMetrics;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncScheduler;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.SystemMonitor;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.AppVersionHelper;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.PlaybackActivityTracker;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manages initialization of application singleton components. Core components are initialized asynchronously on a
 * thread pool; registered non-blocking and deferrable calls run after the core components have finished.
 */
public class ApplicationComponents {

    /**
     * Initialization parameters.
     */
    public static class InitParams {
        /**
         * Values kept for the core tasks. InitializeDeviceProperties copies all five into
         * DeviceProperties.InitParams, and the Context is also handed to every other core task.
         */
        private final Context mContext;
        private final String mScreenWidthBucket;
        private final String mScreenDensityBucket;
        private final boolean mCompressedTextureSupported;
        private final String mTopLevelClient;

        /**
         * Rejects a null context, bucket or client string with NullPointerException, so each
         * String getter below returns non-null even where it is not annotated.
         */
        public InitParams(@Nonnull final Context context, @Nonnull final String screenWidthBucket,
                @Nonnull final String screenDensityBucket, final boolean compressedTextureSupported,
                @Nonnull final String topLevelClient) {
            mContext = Preconditions.checkNotNull(context, "context");
            mScreenWidthBucket = Preconditions.checkNotNull(screenWidthBucket, "screenWidthBucket");
            mScreenDensityBucket = Preconditions.checkNotNull(screenDensityBucket, "screenDensityBucket");
            mCompressedTextureSupported = compressedTextureSupported;
            mTopLevelClient = Preconditions.checkNotNull(topLevelClient, "topLevelClient");
        }

        @Nonnull
        public Context getContext() {
            return mContext;
        }

        @Nonnull
        public String getScreenDensityBucket() {
            return mScreenDensityBucket;
        }

        @Nonnull
        public String getScreenWidthBucket() {
            return mScreenWidthBucket;
        }

        /**
         * Not annotated, but the constructor's null check means this is never null.
         */
        public String getTopLevelClient() {
            return mTopLevelClient;
        }

        public boolean isCompressedTextureSupported() {
            return mCompressedTextureSupported;
        }

    }

    /**
     * Adapts the ServiceTypesProxy delegate interface onto the framework's Profiler and DLog.
     * preInitializeWithValidContext installs it. The trace keys it hands out are plain Objects, so
     * they come back through endTrace untyped.
     */
    public static class ServiceTypesFrameworkProxy implements ServiceTypesProxyDelegate {
        @Override
        public Object beginTrace(@Nullable final String message) {
            // Every trace begun through this proxy uses DEBUG level, whatever the caller's
            // context.
            return Profiler.beginTrace(TraceLevel.DEBUG, message);
        }

        @Override
        public Object beginTrace(@Nullable final String message,
                                 @Nullable final Object arg1) {
            return Profiler.beginTrace(TraceLevel.DEBUG, message, arg1);
        }

        @Override
        public Object beginTrace(@Nullable final String message,
                                 @Nullable final Object arg1,
                                 @Nullable final Object arg2) {
            return Profiler.beginTrace(TraceLevel.DEBUG, message, arg1, arg2);
        }

        @Override
        public void endTrace(@Nullable Object traceKey) {
            // Ignores null and any object that is not a TraceKey, so a key from elsewhere is
            // dropped silently instead of failing the cast.
            if (traceKey instanceof TraceKey) {
                Profiler.endTrace((TraceKey)traceKey);
            }
        }

        @Override
        public void exception(@Nonnull final Throwable throwable,
                              @Nullable final String message,
                              @Nullable final Object... formatArgs) {
            // Forwards the throwable with a format string and its arguments to DLog's exception
            // logging.
            DLog.exceptionf(throwable, message, formatArgs);
        }
    }

    /**
     * Defines initialization tasks that has to be executed in a certain order based on their dependencies with
     * other tasks.
     */
    public interface InitializationTask {
        /**
         * A task signals failure by throwing InitializationException. InitializeRunnable catches
         * it and reports it to AppInitializationTracker instead of letting it escape the pool
         * thread.
         */
        void initialize() throws InitializationException;
    }

    /**
     * Non-deferrable tasks that are critical to starting the application and need to be blocked on by the app.
     */
    static class InitializeBackgroundProfileChecker implements InitializationTask {
        /**
         * Context handed to the profile killer at startup.
         */
        private final Context mContext;

        public InitializeBackgroundProfileChecker(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // Registers the profile-change killer with a default shutdown action before the
            // background-user check below. If the process survives that check, profile changes are
            // still handled.
            ProfileChangeApplicationKiller.getInstance().initialize(mContext, new DefaultShutdownRunnable());

            // Don't run the application when running as a background user.
            BackgroundApplicationInstanceKiller.killApplicationIfBackgroundUser();
        }
    }

    /**
     * Core task that stores the current app version in preferences, inside a CRITICAL trace. It
     * has no waits, so it can run as soon as a pool thread is free.
     */
    static class InitializeCacheComponent implements InitializationTask {
        private final Context mContext;

        public InitializeCacheComponent(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeCacheComponent");

            // Record the current app version
            final AppVersionHelper appVersionHelper = new AppVersionHelper(mContext);
            // Reads the current version from one helper and writes it through a second helper
            // built on the same Context.
            new AppVersionHelper(mContext).writeCurrentAppVersionToPreference(appVersionHelper.getCurrentAppVersion());

            Profiler.endTrace(t);
            DLog.devf("AppInit: CacheComponents initialized");
        }
    }

    /**
     * {@link InitializationTask} for initializing DeviceProperties.
     */
    class InitializeDeviceProperties implements InitializationTask {
        private final InitParams mInitParams;

        public InitializeDeviceProperties(final InitParams initParams) {
            mInitParams = initParams;
        }

        @Override
        public void initialize() throws InitializationException {
            // The first core task that others wait on. InitializeIdentity,
            // InitializeServiceClient, InitializeMobileWeblab and others call
            // DeviceProperties.waitOnInitialized before using it.
            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeDeviceProperties");

            // Initialize DeviceProperties
            try {
                final DeviceProperties.InitParams devicePropertiesInitParams =
                        new DeviceProperties.InitParams(mInitParams.getContext(), mInitParams.getScreenWidthBucket(),
                                mInitParams.getScreenDensityBucket(), mInitParams.isCompressedTextureSupported(),
                                mInitParams.getTopLevelClient());
                DeviceProperties.getInstance().initialize(devicePropertiesInitParams);
            } catch (final InitializationException e) {
                // The log reporter is optional. When none is registered, the failure goes only to
                // Pinpoint.
                final LogReporter reporter = LogReporterHolder.getInstance().getLogReporter();
                if (reporter != null) {
                    final String deviceId = "";
                    final String exceptionStackTrace = e.toString();
                    reporter.onDevicePropertiesFailedToInitialize(mInitParams.getContext(), deviceId, exceptionStackTrace);
                }

                // Builds the reported reason as the error code's class simple name, an underscore
                // and its constant name. For example, a constant TIMEOUT of a type named ErrorKind
                // gives ErrorKind_TIMEOUT.
                PinpointEventFactory.getInstance().reportDevicePropertiesFailedToInitialize(
                    e.getErrorCode().getClass().getSimpleName() + "_" + e.getErrorCode().name(),
                    mInitParams.getContext(),
                    DeviceProperties.getInstance());

                // Rethrown so InitializeRunnable reports it to AppInitializationTracker. In that
                // case the core latch is not counted down for this task, and DeviceCapabilities
                // below is not initialized.
                throw e;
            }

            // Initialize DeviceCapabilities
            DeviceCapabilities.getInstance().initialize(mApplication);
            Profiler.endTrace(t);
            DLog.devf("AppInit: DeviceProperties initialized");
        }

    }

    /**
     * Initializes the Identity component.
     */
    static class InitializeIdentity implements InitializationTask {

        private final Context mContext;

        public InitializeIdentity(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() {
            // Blocks until the MAP connection that InitializeMap starts is ready, before any
            // Identity work. The wait sits outside the trace so the trace measures only this
            // task's own work.
            Identity.getInstance().waitOnInitMapConnectionUninterruptibly();

            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeIdentity");

            // The listener is registered before initializeFull, so identity changes raised during
            // full initialization already reset experiments and refresh DeviceProperties.
            Identity.getInstance().getIdentityChangeBroadcaster().addListener(new AppCompsIdentityChangeListener(mContext));
            DeviceProperties.getInstance().waitOnInitialized();

            // Stop here if the full Identity initialization fails
            try {
                // initializeFull needs DeviceProperties, which the wait just above ensures.
                Identity.getInstance().initializeFull(mContext);
            } catch (final InitializationException e) {
                // A failed full initialization is reported to the tracker here and the method
                // returns normally. So, unlike other failing tasks, this one still counts down the
                // core latch in InitializeRunnable, and AVODMAPInit is not started.
                AppInitializationTracker.getInstance().notifyInitializationError(e);
                Profiler.endTrace(t);
                return;
            }

            // Started only after Identity is fully initialized. It runs asynchronously, so this
            // task does not wait for it.
            AVODMAPInit.getInstance().startInitializationAsync();

            DLog.devf("AppInit: Identity initialized");
            Profiler.endTrace(t);
        }
    }

    /**
     * {@link InitializationTask} for initializing Insights.
     */
    static class InitializeInsights implements InitializationTask {

        private final Context mContext;

        InitializeInsights(@Nonnull final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override
        public void initialize() throws InitializationException {
            // Insights is deferrable and waits on Identity, DeviceProperties, full Localization
            // and the session before it starts, so the reporter sees fully set-up state.
            Identity.getInstance().waitOnInitializationUninterruptibly();
            DeviceProperties.getInstance().waitOnInitialized();
            Localization.getInstance().waitOnFullInitialization();
            SessionManager.getInstance().waitOnInitialized();
            InsightsEventReporter.getInstance().initialize(mContext);
        }
    }

    /**
     * Initializes the MAP component.
     */
    static class InitializeMap implements InitializationTask {

        private final Context mContext;

        public InitializeMap(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // Starts MAP through Identity. InitializeIdentity and InitializeServiceClient block on
            // the MAP connection this creates.
            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeMap");

            // Initialize MAP
            Identity.getInstance().initializeMap(mContext);
            Profiler.endTrace(t);
            DLog.devf("AppInit: MAP initialized");
        }
    }

    /**
     * Initializes the MobileWeblab component.
     */
    static class InitializeMobileWeblab implements InitializationTask {
        private final Context mContext;

        public InitializeMobileWeblab(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // Weblab setup needs a fully initialized Identity and DeviceProperties, so this task
            // can sit on a pool thread until both are done.
            Identity.getInstance().waitOnInitializationUninterruptibly();
            DeviceProperties.getInstance().waitOnInitialized();

            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeMobileWeblab");
            // Initialize MobileWeblabManager
            MobileWeblabManager.getInstance().initialize(mContext, ActiveWeblabs.getClientSdkWeblabs());
            Profiler.endTrace(t);
            DLog.devf("AppInit: MobileWeblabManager initialized");
        }
    }

    /**
     * {@link InitializationTask} for initializing pinpoint metrics tracking.
     */
    class InitializePinpoint implements InitializationTask {

        private final Context mContext;

        InitializePinpoint(final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // The manager holder is initialized before the waits below, so it is available while
            // Identity, Localization and DeviceProperties are still initializing.
            final PinpointManagerHolder pinpointManager = PinpointManagerHolder.getInstance();
            pinpointManager.initialize(mContext);
            DLog.devf("AppInit: PinpointManager initialized");

            // The event factory reads these singletons at setup, so all three must be ready first.
            Identity.getInstance().waitOnInitializationUninterruptibly();
            Localization.getInstance().waitOnFullInitialization();
            DeviceProperties.getInstance().waitOnInitialized();

            // A non-static inner class, so it reads the outer instance's mApplication. That field
            // is set by preInitializeWithValidContext, which therefore must run before
            // startFullInitializationAsync.
            PinpointEventFactory.getInstance().initialize(mApplication,
                DeviceProperties.getInstance(), Identity.getInstance(),
                Localization.getInstance(),
                NetworkConnectionManager.getInstance(),
                pinpointManager,
                TerritoryConfig.getInstance());
            DLog.devf("AppInit: PinpointEventFactory initialized");
        }
    }

    /**
     * Used to decorate initialization tasks with a count down on a latch after they complete.
     */
    static final class InitializeRunnable implements Runnable {

        /**
         * The wrapped task and the latch to count down once it succeeds. Every caller in this
         * class passes a present latch.
         */
        private final InitializationTask mInitializationTask;
        private final Optional<CountDownLatch> mOnInitializationComplete;

        public InitializeRunnable(@Nonnull final InitializationTask initializationTask,
                @Nonnull final Optional<CountDownLatch> onInitializationComplete) {
            mInitializationTask = initializationTask;
            mOnInitializationComplete = onInitializationComplete;
        }

        @Override
        public void run() {
            try {
                // The latch is counted down only when initialize returns normally. An
                // InitializationException is reported to AppInitializationTracker instead, so
                // waiters on that latch keep waiting for this task.
                mInitializationTask.initialize();

                if (mOnInitializationComplete.isPresent()) {
                    mOnInitializationComplete.get().countDown();
                }
            } catch (final InitializationException ex) {
                AppInitializationTracker.getInstance().notifyInitializationError(ex);
            }
        }

    }

    /**
     * Core task that sets up ServiceClient and the metrics debugger at once, then waits on its
     * dependencies before building the shared service client components.
     */
    static class InitializeServiceClient implements InitializationTask {
        private final Context mContext;

        public InitializeServiceClient(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() {
            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeServiceClient");

            ServiceClient.getInstance().initialize(mContext);
            // Debug flag read from config after ServiceClient is set up; it decides whether
            // MetricsDebugger tracks network calls.
            final boolean networkCallDebuggingEnabled =
                    FrameworkDebugConfig.getInstance().isNetworkCallDebuggingEnabled();
            MetricsDebugger.getInstance().initialize(networkCallDebuggingEnabled);

            // Wait on the components the shared service client components depend on
            DeviceProperties.getInstance().waitOnInitialized();
            // Only the MAP connection is awaited, not full Identity initialization; the shared
            // components receive Identity possibly before initializeFull finishes.
            Identity.getInstance().waitOnInitMapConnectionUninterruptibly();
            SessionManager.getInstance().waitOnInitialized();

            // Localization is passed without a wait here. Its basic setup happens synchronously in
            // preInitializeWithValidContext.
            ServiceClientSharedComponents.getInstance().initialize(Identity.getInstance(),
                                                                   DeviceProperties.getInstance(),
                                                                   SessionManager.getInstance(),
                                                                   Localization.getInstance());
            DLog.devf("AppInit: ServiceClient initialized");
            Profiler.endTrace(t);
        }
    }

    /**
     * Core task with no dependencies. It registers session metrics first, so the session id
     * retrieval that follows can be measured.
     */
    static class InitializeSession implements InitializationTask {

        @Override
        public void initialize() {
            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:RetrieveSessionId");
            SessionMetrics.getInstance().registerMetricsIfNeeded();
            SessionManager.getInstance().retrieveSessionId();
            DLog.devf("AppInit: SessionId initialized");
            Profiler.endTrace(t);
        }
    }

    /**
     * {@link InitializationTask} for initializing SyncScheduler.
     */
    static class InitializeSyncScheduler implements InitializationTask {

        private final Context mContext;

        public InitializeSyncScheduler(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // Scheduler setup waits for full Identity and DeviceProperties. The deferrable
            // InitiateSyncAtStartup relies on this scheduler being ready, which holds because
            // deferrable calls start only after the core latch reaches zero.
            Identity.getInstance().waitOnInitializationUninterruptibly();
            DeviceProperties.getInstance().waitOnInitialized();

            final TraceKey t = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeSyncScheduler");
            SyncScheduler.getInstance().initialize(mContext);
            Profiler.endTrace(t);
            DLog.devf("AppInit: SyncScheduler initialized");
        }
    }

    /**
     * Requests periodic sync of data.
     */
    static class InitiateSyncAtStartup implements InitializationTask {

        private final Context mContext;

        public InitiateSyncAtStartup(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // Sets the periodic schedule before launching the one-off startup sync below.
            SyncScheduler.getInstance().configurePeriodicSyncSchedule();

            // Requests an expedited, manual sync tagged with the STARTUP trigger.
            RequestSyncServiceLauncher.newLauncher(mContext)
                    .withExpeditedFlag()
                    .withManualFlag()
                    .withTrigger(SyncTrigger.STARTUP)
                    .launch();

            DLog.devf("AppInit: Startup sync requested");
        }
    }

    /**
     * Used to wrap an {@link InitializationTask} with profiling on its {@link InitializationTask#initialize()} method.
     */
    private static class ProfiledInitializationTask implements InitializationTask {

        /**
         * The wrapped task plus the type and name that form its trace label.
         */
        private final InitializationTask mInitializationTask;
        private final String mType;
        private final String mName;

        ProfiledInitializationTask(@Nonnull final InitializationTask initializationTask,
                @Nonnull final String type,
                @Nonnull final String name) {
            mInitializationTask = Preconditions.checkNotNull(initializationTask, "initializationTask");
            mType = Preconditions.checkNotNull(type, "type");
            mName = Preconditions.checkNotNull(name, "name");
        }

        @Override
        public void initialize() throws InitializationException {
            // The label is type:name. For example, a blocking call named Foo is traced as
            // ApplicationComponents-BlockingInit:Foo.
            final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:%s", mType, mName);
            try {
                mInitializationTask.initialize();
            } finally {
                // Ends the trace in finally, so a task that throws still closes its trace before
                // the exception reaches InitializeRunnable.
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Refresh DeviceProperties with data from MAP.
     */
    static class RefreshDevicePropertiesFromMAP implements InitializationTask {

        /**
         * Context used for the MAP refresh.
         */
        private final Context mContext;

        public RefreshDevicePropertiesFromMAP(@Nonnull final Context context) {
            this.mContext = context;
        }

        @Override
        public void initialize() {
            // Deferrable, but it still waits on DeviceProperties, since a refresh before the first
            // initialization would have nothing to update.
            DeviceProperties.getInstance().waitOnInitialized();

            DeviceProperties.getInstance().refreshDataFromMAP(mContext);
        }
    }

    /**
     * Asynchronously refreshes the Identity with the latest data from MAP.
     */
    static class RefreshIdentityFromMAP implements InitializationTask {

        @Override
        public void initialize() throws InitializationException {
            // The refresh is started asynchronously after Identity is fully initialized; this task
            // returns without waiting for the refresh result.
            Identity.getInstance().waitOnInitializationUninterruptibly();

            Identity.getInstance().refreshIdentityAsync(RefreshSource.LOCAL);
        }
    }

    /**
     * Runs a delegate after:
     * <ul>
     *     <li>the core initialization has completed</li>
     *     <li>application initialization has completed, if requested</li>
     *     <li>activity initialization has completed, if requested</li>
     * </ul>
     */
    @VisibleForTesting
    static class WaitOnCore implements Runnable {

        /**
         * Named true constants so call sites can pass readable flags. Non-blocking calls pass
         * WAIT_ON_APP_INIT and a literal false, while deferrable calls pass both constants.
         */
        @VisibleForTesting
        static final boolean WAIT_ON_ACTIVITY_INIT = true;
        @VisibleForTesting
        static final boolean WAIT_ON_APP_INIT = true;

        /**
         * The delegate is the InitializeRunnable to gate. mWaitOnCore is the core latch shared by
         * all blocking tasks; the two flags choose the extra tracker stages to wait for.
         */
        private final Runnable mDelegate;
        private final CountDownLatch mWaitOnCore;
        private final AppInitializationTracker mAppInitializationTracker;
        private final boolean mShouldWaitOnAppInit;
        private final boolean mShouldWaitOnActivityInit;

        WaitOnCore(@Nonnull final CountDownLatch waitOnCore, @Nonnull final Runnable runnable,
                @Nonnull final AppInitializationTracker appInitializationTracker,
                final boolean shouldWaitOnAppInit, final boolean shouldWaitOnActivityInit) {
            mDelegate = Preconditions.checkNotNull(runnable, "runnable");
            mWaitOnCore = Preconditions.checkNotNull(waitOnCore, "waitOnCore");
            mAppInitializationTracker = Preconditions.checkNotNull(appInitializationTracker, "appInitializationTracker");
            mShouldWaitOnAppInit = shouldWaitOnAppInit;
            mShouldWaitOnActivityInit = shouldWaitOnActivityInit;
        }

        @Override
        public void run() {
            final TraceKey traceKey = Profiler.beginTrace(TraceLevel.VERBOSE, "WaitOnCore");
            try {
                // Waits, interruptibly, until all core tasks and registered blocking calls have
                // counted down the latch.
                mWaitOnCore.await();
                if (mShouldWaitOnAppInit) {
                    DLog.devf("AppInit: Waiting for Application Initialization");
                    // App and activity stages are awaited uninterruptibly, so only the core-latch
                    // wait can end through the interrupt branch.
                    mAppInitializationTracker.waitUntilAfterApplicationInitializationUninterruptibly("ApplicationComponents");
                    DLog.devf("AppInit: Finished waiting for Application Initialization");
                }
                // Activity initialization is awaited only for deferrable calls, which start later
                // than non-blocking ones.
                if (mShouldWaitOnActivityInit) {
                    DLog.devf("AppInit: Waiting for Activity Initialization");
                    mAppInitializationTracker.waitUntilAfterActivityInitializationUninterruptibly("ApplicationComponents");
                    DLog.devf("AppInit: Finished waiting for Activity Initialization");
                }
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag and skips the delegate. The delegate's own
                // latch is then not counted down, so its waitFor method keeps waiting.
                Thread.currentThread().interrupt();
                return;
            } finally {
                Profiler.endTrace(traceKey);
            }
            // Runs outside the try, after the trace has ended. The wait time is traced separately
            // from the task's own ProfiledInitializationTask trace.
            mDelegate.run();
        }
    }

    /**
     * Registered by InitializeIdentity. It clears experiment state whenever the marketplace
     * changes, a new user is acquired or the user is invalidated.
     */
    private static class AppCompsIdentityChangeListener extends IdentityChangeListener {
        private final Context mContext;

        private AppCompsIdentityChangeListener(@Nonnull final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        /**
         * Resets the ExperimentManager if the associated {@link Identity} is changed/invalidated.
         */
        private void resetExperimentManager() {
            // Only clears when the ExperimentManager has begun initializing. It waits for that to
            // finish first, so clearAll does not race with experiments still being loaded.
            if (ExperimentManager.getInstance().isInitialized()) {
                ExperimentManager.getInstance().waitOnInitializationUninterruptibly();

                ExperimentManager.getInstance().clearAll();
            }
        }

        @Override
        public void onAvMarketplaceUpdated(@Nonnull final Optional<String> avMarketplace, @Nonnull final
        HouseholdInfo householdInfo) {
            resetExperimentManager();
        }

        @Override
        public void onNewUserAcquired(@Nonnull final HouseholdInfo householdInfo) {
            // A new user also forces DeviceProperties to be rebuilt from MAP, on top of the
            // experiment reset.
            resetExperimentManager();
            // Force device properties to be rebuilt and retrieve data from MAP.
            DeviceProperties.getInstance().forceRefreshDataFromMAP(mContext);
        }

        @Override
        public void onUserInvalidated(@Nonnull final String dmsMarketplace) {
            // Invalidation resets experiments only and leaves DeviceProperties alone.
            resetExperimentManager();
        }
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that construction happen once even with concurrent callers.
     */
    private static final class SingletonHolder {
        public static final ApplicationComponents INSTANCE = new ApplicationComponents();
    }

    /**
     * Calls registered through the three add methods, each wrapped for profiling. They are filled
     * before startFullInitializationAsync and only read afterward.
     */
    private final List<InitializationTask> mBlockingCalls = Lists.newLinkedList();
    private final List<InitializationTask> mNonBlockingCalls = Lists.newLinkedList();
    private final List<InitializationTask> mDeferrableCalls = Lists.newLinkedList();
    /**
     * Set once by startFullInitializationAsync. After that, each add method throws
     * IllegalStateException.
     */
    private final AtomicBoolean mInitializationStarted = new AtomicBoolean(false);
    /**
     * Released in the finally blocks of the start methods. Each waitFor method awaits it first, so
     * the latch fields below have been assigned before they are awaited.
     */
    private final CountDownLatch mWaitForAsyncInitializationToStart = new CountDownLatch(1);

    /**
     * Assigned during startFullInitializationAsync and read only after the start latch opens.
     */
    @Nullable private CountDownLatch mBlockingInitializationCallsFinished;
    @Nullable private CountDownLatch mNonBlockingInitializationCallsFinished;
    @Nullable private CountDownLatch mDeferrableInitializationCallsFinished;

    /**
     * Set in preInitializeWithValidContext and read by InitializeDeviceProperties and
     * InitializePinpoint.
     */
    private Application mApplication;

    /**
     * The profiler is initialized first, so the watchdog and system monitor setups that follow can
     * be traced.
     */
    private ApplicationComponents() {
        // Initialize the Profiler synchronously at startup.
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "Profiler:Initialize");
        Profiler.initialize();
        Profiler.endTrace(traceKey);
        // Initialize the Watchdog.
        final TraceKey watchdogTraceKey = Profiler.beginTrace(TraceLevel.INFO, "Watchdog:Initialize");
        Watchdog.getInstance().initialize();
        Profiler.endTrace(watchdogTraceKey);
        // Initialize the SystemMonitor.
        final TraceKey systemMonitorTraceKey = Profiler.beginTrace(TraceLevel.INFO, "SystemMonitor:Initialize");
        SystemMonitor.getInstance().initialize();
        Profiler.endTrace(systemMonitorTraceKey);
    }

    /**
     * Returns the single instance, creating it on first use.
     */
    public static ApplicationComponents getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Registers a call that runs after the core latch reaches zero and application initialization
     * has finished. It does not wait for activity initialization, and waitForNonBlockingComponents
     * waits on it.
     */
    public void addBackgroundInitializationCall(@Nonnull final InitializationTask nonBlockingCall,
                                       @Nonnull final String componentName) {
        Preconditions.checkNotNull(nonBlockingCall, "nonBlockingCall");
        Preconditions.checkNotNull(componentName, "componentName");
        // Registration is rejected once the async start has begun, because the call lists have
        // already been read and their latches sized.
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        final InitializationTask profiledNonBlockingCall = new ProfiledInitializationTask(nonBlockingCall,
            "ApplicationComponents-BackgroundInit", componentName);
        mNonBlockingCalls.add(profiledNonBlockingCall);
    }

    /**
     * Adds a new application initialization call that runs asynchronously alongside the core components and is
     * waited on by {@link #waitForFullInitialization()}.
     *
     * @param blockingCall Call to be executed on a separate thread asynchronously
     * @param componentName Name of the component being initialized
     */
    public void addBlockingInitializationCall(@Nonnull final InitializationTask blockingCall,
                                              @Nonnull final String componentName) {
        Preconditions.checkNotNull(blockingCall, "blockingCall");
        Preconditions.checkNotNull(componentName, "componentName");
        // Same guard as the other add methods. A call added later would not be counted in the core
        // latch.
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        final InitializationTask profiledBlockingCall = new ProfiledInitializationTask(blockingCall,
                "ApplicationComponents-BlockingInit", componentName);
        mBlockingCalls.add(profiledBlockingCall);
    }

    /**
     * Adds a new application deferrable initialization call. This should only be used if you know that this will not delay
     * critical framework paths (e.g. logging in or starting playback).
     *
     * @param deferrableCall Call to be executed on a separate thread asynchronously
     * @param componentName Name of the component being initialized
     */
    public void addDeferrableBackgroundInitializationCall(@Nonnull final InitializationTask deferrableCall,
                                              @Nonnull final String componentName) {
        Preconditions.checkNotNull(deferrableCall, "deferrableCall");
        Preconditions.checkNotNull(componentName, "componentName");
        // Same guard. Deferrable calls wait for the core latch plus the application and activity
        // initialization stages.
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        final InitializationTask profiledBlockingCall = new ProfiledInitializationTask(deferrableCall,
                "ApplicationComponents-DeferrableBackgroundInit", componentName);
        mDeferrableCalls.add(profiledBlockingCall);
    }

    /**
     * Invalidates the shared service client components and clears the app preferences.
     */
    public void cleanup() {
        // We can only reset after initialization is complete.
        waitForFullInitialization();
        // Waits for full initialization first, so the shared components are not invalidated while
        // a core task is still building them.
        ServiceClientSharedComponents.getInstance().invalidate();

        // Clear all of the app prefs by iterating over each type, except for the persistent and localization ones.
        for (final ConfigType configType : ConfigType.values()) {
            // PERSISTENT and LOCALIZATION preferences survive cleanup, and every other ConfigType
            // is cleared.
            if (configType != ConfigType.PERSISTENT && configType != ConfigType.LOCALIZATION) {
                // commit writes synchronously, so the preferences are empty once cleanup returns.
                ConfigRegistry.getInstance().getConfigEditor(configType).getSharedPreferences().edit().clear().commit();
            }
        }
    }

    /**
     * Pre-initialization for components that require a valid Context.
     *
     * @param application Application to initialize from
     * @param localeListProvider provider of the list of locales to use {@link AndroidLocalization}
     * @param dcmOptOut passed on to DCM initialization
     */
    public void preInitializeWithValidContext(@Nonnull final Application application,
                                              @Nonnull final LocaleListProvider localeListProvider,
                                              final boolean dcmOptOut) {
        // Runs on the calling thread and must finish before startFullInitializationAsync, which
        // relies on mApplication and on the SessionManager, Localization and config setup done
        // here.
        final TraceKey traceKey = Profiler.beginTrace(TraceLevel.CRITICAL,"ApplicationComponents:preInitializeWithValidContext");

        // Initialize DCM metrics first
        TraceKey dcmTraceKey = Profiler.beginTrace(TraceLevel.INFO,"ApplicationComponents:Profiler:InitializeDCM");
        // DCM is started first so the later steps in this method are recorded.
        Profiler.initializeDCM(application, dcmOptOut);
        Profiler.endTrace(dcmTraceKey);

        // Initialize CacheComponent
        CacheComponent.getInstance().initialize(application);

        // Initialize the ConfigurationCache
        ConfigurationCache.getInstance().initialize(application);

        // Used by initialization tasks that need the Application
        mApplication = application;

        // Initialize config registry
        ConfigRegistry.getInstance().initialize(application);

        // Initialize the SessionManager
        SessionManager.getInstance().initialize(application);

        // Initialize the Network Connection Manager
        NetworkConnectionManager.getInstance().initialize(application);

        // Initialize the Service Types Proxy feature
        ServiceTypesProxy.getInstance().initialize(new ServiceTypesFrameworkProxy());

        // Initialize Localization
        Localization.getInstance().initialize(application, ActiveActivities.getInstance(), localeListProvider);
        // Attaches the playback activity tracker to the Application's activity lifecycle events.
        PlaybackActivityTracker.getInstance().attachActivityLifecycleTracker(application);

        // Closes the outer trace opened at the start, after every step above has run.
        Profiler.endTrace(traceKey);
    }

    /**
     * Starts the asynchronous initialization process for the core components and all the added calls.
     *
     * @param initParams Initialization parameters
     */
    @SuppressWarnings("checkstyle:magicnumber")
    public void startFullInitializationAsync(@Nonnull final InitParams initParams) {
        // A null initParams fails here, before any state changes.
        Preconditions.checkNotNull(initParams, "initParams");

        // The five built-in deferrable tasks are added before the started flag is set. On a second
        // call these adds already throw IllegalStateException, so the check below is reached only
        // once.
        addDeferrableBackgroundInitializationCall(new InitializeInsights(initParams.mContext), "Insight");
        addDeferrableBackgroundInitializationCall(new InitializePinpoint(initParams.mContext), "Pinpoint");
        addDeferrableBackgroundInitializationCall(new InitiateSyncAtStartup(initParams.mContext), "SyncAtStartup");
        addDeferrableBackgroundInitializationCall(new RefreshDevicePropertiesFromMAP(initParams.mContext), "RefreshDeviceProperties");
        addDeferrableBackgroundInitializationCall(new RefreshIdentityFromMAP(), "RefreshIdentityFromMAP");

        // getAndSet makes the flag change atomic, so even concurrent callers get exactly one
        // winner.
        if (mInitializationStarted.getAndSet(true)) {
            throw new IllegalStateException("Async initialization can only be called once");
        }

        final Context context = initParams.mContext;
        // Listed in the order they are queued. Tasks do not rely on this order: each one waits on
        // the singletons it needs.
        final List<InitializationTask> initializationTasks = ImmutableList.of(
                new InitializeBackgroundProfileChecker(context),
                new InitializeDeviceProperties(initParams),
                new InitializeCacheComponent(context),
                new InitializeMap(context),
                new InitializeSession(),
                new InitializeIdentity(context),
                new InitializeServiceClient(context),
                new InitializeMobileWeblab(context),
                new InitializeSyncScheduler(context)
        );

        // Core latch size. For example, the nine core tasks plus two registered blocking calls
        // start it at 11.
        final int blockingAsyncTaskCount = initializationTasks.size() + mBlockingCalls.size();

        // The CountDownLatch that represents all the initialization calls that are blocked upon in
        // ApplicationComponents
        final CountDownLatch onCoreComponentsFinished = new CountDownLatch(blockingAsyncTaskCount);

        // Four threads serve the core tasks, the blocking calls and the waiting wrappers. A task
        // that blocks on another singleton holds its thread while it waits.
        final ExecutorService blockingInitialization = ExecutorBuilder.newBuilderFor(this)
                .withFixedThreadPoolSize(4) // pool size
                .withoutTracing()
                .build();

        try {
            // Each core task counts down the shared latch when it finishes without an
            // InitializationException.
            for (final InitializationTask initialization : initializationTasks) {
                blockingInitialization.execute(new InitializeRunnable(initialization,
                        Optional.<CountDownLatch>of(onCoreComponentsFinished)));
            }
            // Published before the extra blocking calls are queued. Waiters cannot read it before
            // the start latch opens in the finally below.
            mBlockingInitializationCallsFinished = onCoreComponentsFinished;

            // Registered blocking calls share the same latch, so waitForFullInitialization also
            // waits for them.
            for (final InitializationTask extraInitialization : mBlockingCalls) {
                blockingInitialization.execute(new InitializeRunnable(extraInitialization,
                        Optional.<CountDownLatch>of(onCoreComponentsFinished)));
            }

            // Queues the non-blocking and deferrable wrappers on the same pool.
            startFullInitializationAsyncInner(blockingInitialization, onCoreComponentsFinished);
        } finally {
            // Make sure we release anything waiting on us to start executing regardless of whether or not this first
            // thread pool executed successfully
            blockingInitialization.shutdown();
            // Release point for the waitFor methods. The inner method also counts it down, and
            // further countDown calls on a latch already at zero have no effect.
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    /**
     * For testing where you need to perform further validation and such on the initialization async process while
     * supplying a mock or spy to interact with prior to it being asynchronously executed.
     * Inner implementation for {@link ApplicationComponents#startFullInitializationAsync}.
     *
     * @param executorService a thread pool to initialize core components
     * @param onCoreComponentsFinished CountDownLatch used to wait on the core components finished initializing
     */
    @VisibleForTesting
    void startFullInitializationAsyncInner(
            @Nonnull final ExecutorService executorService,
            @Nonnull final CountDownLatch onCoreComponentsFinished) {
        try {
            // Sized from the registered call count. With none registered the latch starts at zero,
            // so waitForNonBlockingComponents returns as soon as the start latch opens.
            mNonBlockingInitializationCallsFinished = new CountDownLatch(mNonBlockingCalls.size());
            DLog.devf("AppInit: Initializing nonBlocking background tasks");
            for (final InitializationTask initialization : mNonBlockingCalls) {
                // Each wrapper first waits for the core latch and application initialization, then
                // runs the call and counts down the non-blocking latch.
                executorService.execute(new WaitOnCore(onCoreComponentsFinished,
                        new InitializeRunnable(initialization,
                                Optional.<CountDownLatch>of(mNonBlockingInitializationCallsFinished)),
                        AppInitializationTracker.getInstance(),
                        WaitOnCore.WAIT_ON_APP_INIT, false));
            }
            DLog.devf("AppInit: Initializing deferrable tasks");
            // Same zero-size behavior as the non-blocking latch when nothing is registered.
            mDeferrableInitializationCallsFinished = new CountDownLatch(mDeferrableCalls.size());
            // Deferrable wrappers also wait for activity initialization before running.
            for (final InitializationTask initialization : mDeferrableCalls) {
                executorService.execute(new WaitOnCore(onCoreComponentsFinished,
                        new InitializeRunnable(initialization,
                                Optional.<CountDownLatch>of(mDeferrableInitializationCallsFinished)),
                        AppInitializationTracker.getInstance(),
                        WaitOnCore.WAIT_ON_APP_INIT, WaitOnCore.WAIT_ON_ACTIVITY_INIT));
            }
        } finally {
            // Make sure we release anything waiting on us to start executing regardless of whether or not this first
            // thread pool executed successfully
            executorService.shutdown();

            // Double Check: release anything that is waiting on us no matter what happens.
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    /**
     * Waits for all deferrable components to have finished initializing.
     */
    public void waitForDeferrableComponents() {
        // The start latch is awaited first because the deferrable latch is assigned during start.
        // Both waits ignore interrupts.
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        Uninterruptibles.awaitUninterruptibly(mDeferrableInitializationCallsFinished);
    }

    /**
     * Waits for all blocking components to have finished initializing.
     */
    public void waitForFullInitialization() {
        // Returns once every core task and registered blocking call has counted down the core
        // latch.
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        Uninterruptibles.awaitUninterruptibly(mBlockingInitializationCallsFinished);
    }

    /**
     * Waits for all non-blocking components to have finished initializing.
     */
    public void waitForNonBlockingComponents() {
        // Covers only calls added through addBackgroundInitializationCall.
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        Uninterruptibles.awaitUninterruptibly(mNonBlockingInitializationCallsFinished);
    }
}
