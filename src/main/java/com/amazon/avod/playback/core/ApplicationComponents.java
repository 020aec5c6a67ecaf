package com.amazon.avod.playback.core;

import amazon.android.config.ConfigRegistry;
import amazon.android.di.AppInitializationTracker;

import android.app.Application;
import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.config.FrameworkDebugConfig;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.PlaybackLocalization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.Profiler.TraceLevel;
import com.amazon.avod.playback.perf.TraceKey;
import com.amazon.avod.playback.perf.internal.QASettings;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.SystemMonitor;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.PlaybackActivityTracker;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.amazon.bolthttp.HttpInterceptor;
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
 * Process-wide registry of start-up work. Expected order: preInitializeWithValidContext, then the
 * add*InitializationCall registrations, then one startFullInitializationAsync, then
 * waitForFullInitialization to block until the blocking calls are done.
 */
public class ApplicationComponents {
    /**
     * This interface models a step involved in initializing application components. It defines the
     * initialization step as some logic that may throw an {@link InitializationException}.
     */
    public interface InitializationTask {
        /**
         * Method that encapsulates a step, that may fail, in initializing application components.
         *
         * @throws InitializationException If there is an exception while initializing a component.
         */
        void initialize() throws InitializationException;
    }

    /**
     * We use this object to group together all the device specific data
     * that needs to be initialized at startup time.
     *
     */
    public static class InitParams {
        private final Context mContext;
        private final String mScreenWidthBucket;
        private final String mScreenDensityBucket;
        private final boolean mCompressedTextureSupported;
        private final TokenCache mTokenCache;
        private final String mDeviceId;
        private final String mDeviceTypeId;
        private final String mTerminatorId;
        private final HttpInterceptor mCustomHttpInterceptor;

        public InitParams(@Nonnull final Context context,
                          @Nonnull final String screenWidthBucket,
                          @Nonnull final String screenDensityBucket,
                          final boolean compressedTextureSupported,
                          @Nonnull final TokenCache tokenCache,
                          @Nonnull final String deviceId,
                          @Nonnull final String deviceTypeId,
                          @Nonnull final String terminatorId,
                          @Nonnull final HttpInterceptor customHttpInterceptor) {
            mContext = Preconditions.checkNotNull(context, "context");
            mScreenWidthBucket = Preconditions.checkNotNull(screenWidthBucket, "screenWidthBucket");
            mScreenDensityBucket = Preconditions.checkNotNull(screenDensityBucket, "screenDensityBucket");
            mCompressedTextureSupported = compressedTextureSupported;
            mTokenCache = Preconditions.checkNotNull(tokenCache, "tokenCache");
            mDeviceId = Preconditions.checkNotNull(deviceId, "deviceId");
            mDeviceTypeId = Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");
            mTerminatorId = Preconditions.checkNotNull(terminatorId, "terminatorId");
            mCustomHttpInterceptor = Preconditions.checkNotNull(customHttpInterceptor, "httpInterceptor");
        }

        public @Nonnull Context getContext() {
            return mContext;
        }

        public HttpInterceptor getCustomHttpInterceptor() {
            return mCustomHttpInterceptor;
        }

        public @Nonnull String getDeviceId() {
            return mDeviceId;
        }

        public @Nonnull String getDeviceTypeId() {
            return mDeviceTypeId;
        }

        public @Nonnull String getScreenDensityBucket() {
            return mScreenDensityBucket;
        }

        public @Nonnull String getScreenWidthBucket() {
            return mScreenWidthBucket;
        }

        public @Nonnull String getTerminatorId() {
            return mTerminatorId;
        }

        public @Nonnull TokenCache getTokenCache() {
            return mTokenCache;
        }

        public @Nonnull boolean isCompressedTextureSupported() {
            return mCompressedTextureSupported;
        }
    }

    /**
     * List of blocking initialization calls registered via
     * {@link #addBlockingInitializationCall(InitializationTask, String)}.
     * <p/>
     * By default, init calls can be performed in parallel. However, there may be
     * semantic dependencies between initialize() method, which implies ordering.
     * </p>
     * For example, say B.initialize() depends on A being initialized so we add
     * A to mBlockingCalls -before- adding B.
     */
    private final List<InitializationTask> mBlockingCalls;
    /**
     * Background calls, each wrapped in a ProfiledInitializationTask. No latch counts them, so
     * waitForFullInitialization does not wait for them.
     */
    private final List<InitializationTask> mNonBlockingCalls;

    /**
     * Whether async initialization has started; no calls can be added afterwards.
     */
    private final AtomicBoolean mInitializationStarted;

    /**
     * Latch that will be released when the async initialization procedure has finished setting up.
     * This latch is used to wait on async initialization in its entirety.
     * It waits for {@code mNonBlockingCalls} to be setup but does not wait for them to
     * finish running. This is why there's another latch, {@link #mBlockingInitializationCallsFinished},
     * to track the completion of {@code mBlockingCalls}.
     */
    private final CountDownLatch mWaitForAsyncInitializationToStart;

    /**
     * Latch which tracks the completion of all of the InitializationRunnables in
     * {@link #mBlockingCalls}.
     */
    @Nullable
    private CountDownLatch mBlockingInitializationCallsFinished;

    /**
     * The lists are plain linked lists. Registration goes through the mInitializationStarted
     * check, which stops any more additions once startFullInitializationAsync has set the flag.
     */
    private ApplicationComponents() {
        mBlockingCalls = Lists.newLinkedList();
        mNonBlockingCalls = Lists.newLinkedList();
        mInitializationStarted = new AtomicBoolean(false);
        mWaitForAsyncInitializationToStart = new CountDownLatch(1);
    }

    public static ApplicationComponents getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialization call, will be profiled with the specified component name
     * ("ApplicationComponents-BackgroundInit:componentName"). This call can be performed in the
     * background.
     * <p />
     * By default, init calls can be performed in parallel. However, there may be semantic
     * dependencies between initialize() method, which implies ordering.
     * </p>
     * For example, say B.initialize() depends on A being initialized so we add A
     * -before- adding B.
     *
     * @param nonBlockingCall A call that can be made later (e.g. for warming up caches, pre-reading
     *            data, etc)
     * @param componentName Name of the component to be associated with trace.
     */
    public void addBackgroundInitializationCall(@Nonnull final InitializationTask nonBlockingCall,
            @Nonnull final String componentName) {
        Preconditions.checkNotNull(nonBlockingCall, "nonBlockingCall");
        Preconditions.checkNotNull(componentName, "componentName");
        // Once initialization has started the lists are being submitted, so adding here throws
        // rather than silently dropping the call.
        if (mInitializationStarted.get()) {
            throw new IllegalStateException(
                    "Can't add new calls after initialization has started");
        }
        // The wrapper opens a trace named "type:name", for example
        // "ApplicationComponents-BackgroundInit:Foo" for componentName "Foo".
        mNonBlockingCalls.add(new ProfiledInitializationTask(nonBlockingCall,
                "ApplicationComponents-BackgroundInit", componentName));
    }

    /**
     * Initialization call, will be profiled with the specified component name
     * ("ApplicationComponents-BlockingInit:componentName"). This call can not be performed during
     * background
     * <p />
     * By default, init calls can be performed in parallel. However, there may be semantic
     * dependencies between initialize() method, which implies ordering.
     * </p>
     * For example, say B.initialize() depends on A being initialized so we add A
     * -before- adding B.
     *
     * @param blockingCall A call that can not be made later (e.g. because initializing your
     *            component depend on this call)
     * @param componentName Name of the component to be associated with trace.
     */
    public void addBlockingInitializationCall(@Nonnull final InitializationTask blockingCall,
            @Nonnull final String componentName) {
        Preconditions.checkNotNull(blockingCall, "blockingCall");
        Preconditions.checkNotNull(componentName, "componentName");
        if (mInitializationStarted.get()) {
            throw new IllegalStateException(
                    "Can't add new calls after initialization has started");
        }
        // List order is the order in which these calls are submitted to the pool.
        mBlockingCalls.add(new ProfiledInitializationTask(blockingCall,
                "ApplicationComponents-BlockingInit", componentName));
    }

    /**
     * Initializes the profiler, the watchdog and the system monitor.
     */
    public void initializeProfilerAndMonitors() {
        Profiler.initialize();
        registerMetrics();
        Watchdog.getInstance().initialize();
        SystemMonitor.getInstance().initialize();
    }

    private void registerMetrics() {
    }

    /**
     * This performs initialization work that requires a valid Android Context.
     *
     * @param application The application instance
     * @param localeListProvider A class to get the list of weighted languages from Android.
     */
    public void preInitializeWithValidContext(@Nonnull final Application application,
            @Nonnull final AndroidLocalization.LocaleListProvider localeListProvider) {
        // These two run before the trace begins, so their time is not counted in it.
        CacheComponent.getInstance().initialize(application);

        ConfigurationCache.getInstance().initialize(application);

        TraceKey traceKey = Profiler.beginTrace(TraceLevel.CRITICAL,
                "ApplicationComponents:preInitializeWithValidContext");

        // The listener is registered here, before startFullInitializationAsync can begin identity
        // initialization, so identity changes raised during full initialization reach it.
        PlaybackIdentity.getInstance().getIdentityChangeBroadcaster()
                      .addListener(new AppCompsIdentityChangeListener());

        ConfigRegistry.getInstance().initialize(application);

        SessionManager.getInstance().initialize(application);

        NetworkConnectionManager.getInstance().initialize(application);

        ServiceTypesProxy.getInstance().initialize(new ServiceTypesFrameworkProxy());

        final ActiveActivities activeActivities = ActiveActivities.getInstance();
        PlaybackLocalization.getInstance().initialize(application, activeActivities,
                localeListProvider);

        PlaybackActivityTracker.getInstance().attachActivityLifecycleTracker(application);

        Profiler.endTrace(traceKey);
    }

    /**
     * Starts initialization of platform dependent components in the background and returns
     * immediately. You should NOT use this method until
     * {@link #preInitializeWithValidContext(Application, AndroidLocalization.LocaleListProvider)} has completed.
     *
     * @param initParams the platform specific configuration for initializing ATV specific components.
     */
    public void startFullInitializationAsync(@Nonnull final InitParams initParams) {
        Preconditions.checkNotNull(initParams, "initParams");
        // getAndSet makes the once-only check atomic: even between concurrent callers, only the
        // first sees false. From here on the add* methods throw.
        if (mInitializationStarted.getAndSet(true)) {
            throw new IllegalStateException("Async initialization can only be called once");
        }
        final Context context = initParams.mContext;
        // Platform-agnostic components for initialization our device + platform specific components
        // can depend.
        final List<InitializationTask> platformDependencies = ImmutableList.<InitializationTask> of(
                new InitializeDeviceProperties(initParams),
                new InitializeCacheComponent(context),
                new InitializeTokenCache(initParams),
                new InitializeSession(),
                new InitializeExperimentManager(context),
                new InitializeServiceClient(context, initParams.mCustomHttpInterceptor),
                new InitializeIdentity(context, initParams.getTerminatorId()) );

        /*
         * Latch released once every platform dependency has initialized, letting the calls
         * waiting on core initialization continue.
         */
        final int coreLatchSize = platformDependencies.size();
        // One count per platform dependency, seven here. InitializeRunnable counts down only when
        // a task returns without an InitializationException, so a dependency that throws keeps the
        // latch closed. The blocking and background calls waiting on it then never start.
        final CountDownLatch coreLatch = new CountDownLatch(coreLatchSize);
        // We're just using standard Fixed thread pool.
        final ExecutorService executor;
        // Four threads serve both the seven core tasks and every WaitOnCore wrapper. A wrapper
        // holds its thread while it waits on coreLatch. The core tasks are submitted first so they
        // are queued ahead of the wrappers.
        executor = ExecutorBuilder.newBuilderFor(this).withFixedThreadPoolSize(4).withoutTracing()
                .build();
        
        /*
         * Submits the following tasks to the thread pool with a latch count of the size of
         * components constructed during the initialize method calls.
         */
        try {
            for (final InitializationTask runnable : platformDependencies) {
                // Each core task counts down coreLatch on success.
                executor.execute(new InitializeRunnable(runnable, Optional.of(coreLatch)));
            }
            
        // Submit the blocking and background calls, which wait on the core latch.
        startFullInitializationAsyncInner(executor, coreLatch);
        } finally {
            // End the thread pool executor lifecycle, don't reject any items before we are able to
            // submit the Wait runnables
            executor.shutdown();
            // Released in finally so waitForFullInitialization is freed even if submission throws.
            // The inner method also counts down, but a latch of one ignores the second countDown.
            // shutdown only refuses new work; tasks already submitted still run.
            mWaitForAsyncInitializationToStart.countDown();
        }
    }
    
    /**
     * Split out so tests can supply their own executor and core latch.
     */
    @VisibleForTesting
    void startFullInitializationAsyncInner(final @Nonnull ExecutorService executor,
            final @Nonnull CountDownLatch coreLatch) {
        // The blocking latch is created before mWaitForAsyncInitializationToStart is released in
        // finally, so a waiter that gets past the start latch finds it assigned. With no blocking
        // calls its count is 0 and the wait returns at once.
        try {
            // Submit all the blocking and background initialization runnables to hold until
            // coreLatch has been flipped as well.
            mBlockingInitializationCallsFinished = new CountDownLatch(mBlockingCalls.size());
            for (final InitializationTask runnable : mBlockingCalls) {
                // Blocking calls wait only on coreLatch (false), then count down the blocking
                // latch on success.
                executor.execute(new WaitOnCore(coreLatch, new InitializeRunnable(runnable,
                        Optional.of(mBlockingInitializationCallsFinished)), AppInitializationTracker
                        .getInstance(), false));
            }
            for (final InitializationTask runnable : mNonBlockingCalls) {
                // Background calls also wait for application initialization to finish (true). They
                // count nothing down.
                executor.execute(new WaitOnCore(coreLatch, new InitializeRunnable(runnable, Optional
                        .<CountDownLatch> absent()), AppInitializationTracker.getInstance(), true));
            }
        } finally {
            // End the thread pool executor lifecycle, don't reject any items
            executor.shutdown();
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    /**
     * Blocks until all methods registered via {@link #addBlockingInitializationCall(InitializationTask, String)} have completed
     * and then returns.
     */
    public void waitForFullInitialization() {
        // Note that because we await the start and then proceed, both of these latches will continue
        // to act as latches (with no waiting) once this is finished.
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        // Returns only after every blocking call has returned without an InitializationException.
        // A failing call is reported to AppInitializationTracker instead of counting down.
        Uninterruptibles.awaitUninterruptibly(mBlockingInitializationCallsFinished);
    }

    /**
     * Holds a pool thread until coreLatch opens and, if asked, until application initialization
     * has finished, then runs the delegate on that same thread.
     */
    @VisibleForTesting
    static class WaitOnCore implements Runnable {
        private final Runnable mDelegate;

        private final CountDownLatch mWaitOnCore;

        private final AppInitializationTracker mAppInitializationTracker;

        private final boolean mShouldWaitOnAppInit;

        WaitOnCore(@Nonnull final CountDownLatch waitOnCore, @Nonnull final Runnable runnable,
                @Nonnull final AppInitializationTracker appInitializationTracker,
                final boolean shouldWaitOnAppInit) {
            mDelegate = Preconditions.checkNotNull(runnable, "runnable");
            mWaitOnCore = Preconditions.checkNotNull(waitOnCore, "waitOnCore");
            mAppInitializationTracker = Preconditions.checkNotNull(appInitializationTracker,
                    "appInitializationTracker");
            mShouldWaitOnAppInit = shouldWaitOnAppInit;
        }

        @com.google.common.annotations.VisibleForTesting
        static final boolean WAIT_ON_APP_INIT = true;

        @Override
        public void run() {
            final TraceKey waitingOnCore = Profiler.beginTrace(TraceLevel.INFO, "WaitOnCore");
            try {
                // Interruption restores the thread's flag and skips the delegate, so any latch the
                // delegate would count down stays as it is.
                mWaitOnCore.await();

                if (mShouldWaitOnAppInit) {
                    mAppInitializationTracker
                            .waitUntilAfterApplicationInitializationUninterruptibly("ApplicationComponents");
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                // The trace covers only the waiting, not the delegate's work.
                Profiler.endTrace(waitingOnCore);
            }
            // Outside the try, so an exception from the delegate is not caught here.
            mDelegate.run();
        }
    }

    /**
     * Runs an initialization task and counts down the optional latch when it succeeds.
     */
    static final class InitializeRunnable implements Runnable {

        /**
         * Task to initialize asynchronously.
         */
        private final InitializationTask mInitializationTask;

        /**
         * Latch that we should count down after the execution of a runnable.
         */
        private final Optional<CountDownLatch> mOnInitializationComplete;

        /**
         * No null checks here. An absent Optional means there is nothing to count down.
         */
        public InitializeRunnable(@Nonnull final InitializationTask inializationTask,
                @Nonnull final Optional<CountDownLatch> onInitializationComplete) {
            mInitializationTask = inializationTask;
            mOnInitializationComplete = onInitializationComplete;
        }

        @Override
        public void run() {
            // Only InitializationException is caught. A runtime exception skips the countDown and
            // propagates to the pool thread.
            try {
                mInitializationTask.initialize();
                if (mOnInitializationComplete.isPresent()) {
                    mOnInitializationComplete.get().countDown();
                }
            } catch (final InitializationException e) {
                // The failure goes to the tracker, and this runnable's latch is left uncounted.
                AppInitializationTracker.getInstance().notifyInitializationError(e);
            }
        }
    }

    static class InitializeDeviceProperties implements InitializationTask {
        private final InitParams mInitParams;
        public InitializeDeviceProperties(@Nonnull final InitParams initParams) {
            mInitParams = initParams;
        }

        @Override
        public void initialize() throws InitializationException {
            try {
                AndroidDeviceIdentity.getInstance().initialize(mInitParams);
            } catch (final InitializationException e) {
                throw e;
            }
            DLog.devf("DeviceProperties initialized");
        }
    }

    static class InitializeCacheComponent implements InitializationTask {
        private final Context mContext;

        public InitializeCacheComponent(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            final CacheComponent cacheComponent = CacheComponent.getInstance();

            // If enabled in QA Settings, trigger a FORCE_SYNC to clear out all Service-related cached
            // items from the FW Cache.
            if (QASettings.getInstance().isForceColdStartEnabled()) {
                cacheComponent.getRefreshTriggerer().trigger(TriggerableExpiryEvent.FORCE_SYNC);
            }
            DLog.devf("CacheComponents initialized");
        }
    }

    static class InitializeSession implements InitializationTask {
        @Override
        public void initialize() {
            final TraceKey retrieveSessionIdTrace = Profiler.beginTrace(TraceLevel.CRITICAL,
                    "ApplicationComponents:RetrieveSessionId");

            final SessionManager sessionManager = SessionManager.getInstance();
            sessionManager.retrieveSessionId();
            DLog.logf("SessionId initialized");
            Profiler.endTrace(retrieveSessionIdTrace);
        }
    }

    static class InitializeTokenCache implements InitializationTask {
        private final InitParams mInitParams;

        public InitializeTokenCache(@Nonnull final InitParams initParams) {
            mInitParams = initParams;
        }

        @Override
        public void initialize() throws InitializationException {
            PlaybackIdentity.getInstance().initializeTokenCache(mInitParams.getTokenCache());
            DLog.devf("MAP initialized");
        }
    }

    static class InitializeServiceClient implements InitializationTask {

        private final Context mContext;

        private final HttpInterceptor mCustomHttpInterceptor;

        /**
         * The interceptor is marked nullable here, but InitParams rejects null, so the one built
         * in startFullInitializationAsync is always set.
         */
        public InitializeServiceClient(@Nonnull final Context context,  @Nullable final HttpInterceptor customHttpInterceptor) {
            mContext = context;
            mCustomHttpInterceptor = customHttpInterceptor;
        }

        @Override
        public void initialize() {
            final TraceKey initializeSCTrace = Profiler.beginTrace(TraceLevel.CRITICAL,
                    "ApplicationComponents:InitializeServiceClient");

            ServiceClient.getInstance().initialize(mContext);
            boolean networkCallDebuggingEnabled = FrameworkDebugConfig.getInstance()
                    .isNetworkCallDebuggingEnabled();
            MetricsDebugger.getInstance().initialize(networkCallDebuggingEnabled);

            // Wait until the AndroidDeviceIdentity and the token connection have been initialized.
            AndroidDeviceIdentity.getInstance().waitOnInitialized();
            PlaybackIdentity.getInstance().waitOnInitTokenConnectionUninterruptibly();

            // Also wait for the SessionId to be initialized, so the correct one can be sent in
            // future requests
            SessionManager.getInstance().waitOnInitialized();

            final ServiceClientSharedComponents serviceClientSharedComponents =
                    ServiceClientSharedComponents.getInstance();
            // Runs only after the waits above, so the shared client is built from initialized
            // identity and session objects.
            serviceClientSharedComponents.initializeServiceClient(PlaybackIdentity.getInstance(),
                    AndroidDeviceIdentity.getInstance(), SessionManager.getInstance(),
                    PlaybackLocalization.getInstance(), mCustomHttpInterceptor);
            DLog.logf("ServiceClient initialized");
            Profiler.endTrace(initializeSCTrace);
        }
    }

    static class InitializeExperimentManager implements InitializationTask {
        private final Context mContext;

        public InitializeExperimentManager(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            DLog.logf("Configuring weblabs %s", ActiveWeblabs.WEBLABS);

            // Dependencies are set before startInitializationAsync. The weblab list is passed as a
            // method reference, so it is read when the manager asks for it.
            ExperimentManager.getInstance().setInitializationDependencies(
                    mContext,
                    ActiveWeblabs::getWeblabs);
            ExperimentManager.getInstance().startInitializationAsync();
        }
    }

    static class InitializeIdentity implements InitializationTask {
        private final Context mContext;
        private final String mTerminatorId;

        InitializeIdentity(@Nonnull final Context context, @Nullable final String terminatorId) {
            mContext = context;
            mTerminatorId = terminatorId;
        }

        @Override
        public void initialize() {
            final TraceKey initIdentityTrace = Profiler.beginTrace(TraceLevel.CRITICAL,
                    "ApplicationComponents:InitializeIdentity");

            // Waits for the shared service client and the cache. This task is listed last among
            // the platform dependencies, so the tasks it waits on were submitted before it.
            ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();
            CacheComponent.getInstance().waitOnInitialized(); // Ensures cache is ready before proceeding with identity initialization

            try {
                PlaybackIdentity.getInstance().initializeFull(mContext, mTerminatorId);
            } catch (final InitializationException e) {
                AppInitializationTracker.getInstance().notifyInitializationError(e);
                Profiler.endTrace(initIdentityTrace);
                return;
            }
            DLog.logf("Identity initialized");
            Profiler.endTrace(initIdentityTrace);
        }
    }

    /**
     * A wrapper around asynchronous call to take care of adding Profiler trace around it.
     */
    private static class ProfiledInitializationTask implements InitializationTask {

        private final InitializationTask mInitializationTask;
        private final String mType;
        private final String mName;

        ProfiledInitializationTask(@Nonnull final InitializationTask initializationTask,
                                   @Nonnull final String type, @Nonnull final String name) {
            mInitializationTask = Preconditions
                    .checkNotNull(initializationTask, "initializationTask");
            mType = Preconditions.checkNotNull(type, "type");
            mName = Preconditions.checkNotNull(name, "name");
        }

        @Override
        public void initialize() throws InitializationException {
            // Trace name is "type:name", matching the prefixes set in the add* methods.
            final TraceKey traceKey = Profiler.beginTrace(TraceLevel.INFO, "%s:%s", mType, mName);
            try {
                mInitializationTask.initialize();
            } finally {
                // Ends the trace whether the wrapped task returns or throws. The exception still
                // propagates.
                Profiler.endTrace(traceKey);
            }
        }
    }

    /**
     * Routes ServiceTypes tracing to the Profiler at DEBUG level and its exceptions to DLog.
     */
    public static class ServiceTypesFrameworkProxy implements ServiceTypesProxy.ServiceTypesProxyDelegate {
        @Override
        public Object beginTrace(@Nullable final String eventName) {
            return Profiler.beginTrace(TraceLevel.DEBUG, eventName);
        }

        @Override
        public void exception(@Nonnull final Throwable throwable, @Nullable final String text, @Nullable final Object... args) {
            DLog.exceptionf(throwable, text, args);
        }

        @Override
        public Object beginTrace(@Nullable final String eventName, @Nullable final Object key) {
            return Profiler.beginTrace(TraceLevel.DEBUG, eventName, key);
        }

        @Override
        public Object beginTrace(@Nullable final String eventName, @Nullable final Object key, @Nullable final Object value) {
            return Profiler.beginTrace(TraceLevel.DEBUG, eventName, key, value);
        }

        @Override
        public void endTrace(@Nullable final Object traceKeyObj) {
            // Keys of any other type, and null, are ignored, since only a TraceKey can be ended.
            if (traceKeyObj instanceof TraceKey) {
                Profiler.endTrace((TraceKey) traceKeyObj);
            }
        }
    }

    /*
     * Whenever identity indicates that this device serves a different user, we need to clear the
     * experiments that should be generated for the next user.
     */
    private static class AppCompsIdentityChangeListener extends
            IdentityChangeListener {
        @Override
        public void onNewUserAcquired(@Nonnull final HouseholdInfo newHouseholdInfo) {
            resetExperimentManager();
        }

        @Override
        public void onAvMarketplaceUpdated(
                @Nonnull final Optional<String> previousAvMarketplace,
                @Nonnull final HouseholdInfo newHouseholdInfo) {
            resetExperimentManager();
        }

        @Override
        public void onUserInvalidated(@Nonnull final String directedId) {
            resetExperimentManager();
        }

        /**
         * Blocks the calling thread until the experiment manager has initialized, so clearAll()
         * acts on an initialized manager. This applies to all three identity events.
         */
        private void resetExperimentManager() {
            ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
            ExperimentManager.getInstance().clearAll();
        }
    }

    /**
     * Holder idiom: the instance is built on the first getInstance() call, and only once.
     */
    private static final class SingletonHolder {
        /**
         * The singleton instance of this class.
         */
        public static final ApplicationComponents INSTANCE =
                new ApplicationComponents();
    }
    
}
