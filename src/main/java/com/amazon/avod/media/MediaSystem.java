/*
 * Holds the process-wide media layer singleton, which is wired in two phases. First, callers hand
 * over the context, identities, DRM persistence and advertising collector through
 * setInitializationDependencies. Then the initialization started by startInitializationAsync runs
 * initialize, which resolves renderer schemes, builds a Dagger component, injects the annotated
 * fields, sets up schemes, media components, DRM and the playback support evaluator, and finally
 * completes an initialization latch. Most getters block on that latch, while identity, device
 * identity, player name and download service return at once. Tests can swap the singleton, the
 * component factory and the load reporter factory.
 */
package com.amazon.avod.media;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.aloysius.AloysiusInitializer;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.MediaSystemLoadReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.CachingPlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.PlayerResourcesAndParams;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.core.ApplicationComponents;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.renderer.RendererSchemeResolver;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger;
import com.amazon.avod.playback.threading.ExecutorBuilder;
import com.amazon.avod.util.AppStartConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import dagger.Component;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * This class contains media-layer components, which are installed one time during application startup.
 * The dependencies must be supplied through {@link #setInitializationDependencies} before the
 * initialization started by {@link #startInitializationAsync} can run.
 */
@Singleton
@MediaApi
public class MediaSystem extends ReentrantInitializer {
    /**
     * Timeout in seconds for the dependencies latch started in setInitializationDependencies.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;
    /**
     * Timeout in seconds for the initialization latch. Initialize starts it only after the
     * first-start dependency waits, so those waits do not count against it.
     */
    private static final long INITIALIZATION_TIMEOUT_SECONDS = 180;
    /**
     * Pause length in milliseconds used by the reporting runnable's waitForReport helper.
     */
    private static final long MILLIS_TO_SLEEP_FOR_REPORT_GENERATION = 500L;

    /**
     * Every latch-guarded getter blocks on this latch until initialize calls complete. The label
     * takes the runtime class name, so for a plain instance it reads "MediaSystem:Initialization".
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(
            String.format("%s:%s", getClass().getSimpleName(), "Initialization"));

    /**
     * Holder is loaded on first access, so the instance is created lazily. The field is volatile
     * and reassigned by resetInstance and setInstance, so a later call may return a different
     * object than an earlier one.
     */
    @Nonnull
    public static MediaSystem getInstance() {
        return Holder.sInstance;
    }

    /**
     * Reports the result of the initialization (the resolved renderer schemes and resolution chain)
     * on a background thread.
     *
     * @param context The application context.
     * @param clientQoSNoteAttributes Optional client QoS note attributes.
     */
    private void handleInitializationResult(@Nonnull final Context context,
            @Nullable final String clientQoSNoteAttributes) {
        // A new executor is built on every call and traced at DEBUG level. Calling shutdown after
        // execute lets the one queued task finish while refusing further work.
        final ExecutorService executorService = ExecutorBuilder
                .newBuilderFor(this, "handleInitializationResult")
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();

        executorService.execute(new Runnable() {
            private void rethrowException(Exception e) {
                if (e != null) {
                    throw new IllegalStateException(e);
                }
            }

            private void waitForReport() {
                try {
                    Thread.sleep(MILLIS_TO_SLEEP_FOR_REPORT_GENERATION);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void run() {
                // The reporter factory comes from injectMediaSystem during initialize. If it is
                // still null, the failure is only logged and no metric is sent.
                if (mEventReporterFactory == null) {
                    DLog.errorf("Failed to load the event reporter");
                } else {
                    // A random UUID suffix gives each report its own id, for example
                    // "MediaSystemInitialization_" followed by a 36-character UUID string.
                    final String id = String.format("MediaSystemInitialization_%s", UUID.randomUUID().toString());

                    MediaSystemLoadReporter mediaSystemReporter =
                            new LoadReporterFactory().newLoadReporter(context, mEventReporterFactory, id);

                    // The scheme list comes from resolveSchemes in initialize. If it is null, the
                    // metric is skipped and an error is logged instead.
                    if (null != mRendererSchemeOrderedList) {
                        mediaSystemReporter.reportLoadMetric(mRendererSchemeOrderedList,
                                mResolutionChain, clientQoSNoteAttributes);
                    } else {
                        DLog.errorf("Failed to load the playback evaluator");
                    }
                }
            }
        });
        executorService.shutdown();
    }

    /**
     * Use this for test purposes only (e.g. in a test's setUp method) so that subsequent tests
     * aren't affected by the current test.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // Replaces the singleton with a fresh, uninitialized instance. References obtained earlier
        // from getInstance still point at the old object.
        Holder.sInstance = new MediaSystem();
    }

    /**
     * Use {@link #resetInstance} instead when possible. Installs a custom MediaSystem instance for tests.
     */
    @OnlyForTesting
    public static void setInstance(@Nonnull final MediaSystem mediaSystem) {
        Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        Holder.sInstance = mediaSystem;
    }

    @Nonnull
    public AloysiusInitializer getAloysiusInitializer() {
        // The initializer is injected by injectMediaSystem, so waiting first keeps callers from
        // reading it before initialize has filled it.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return this.mAloysiusInitializer;
    }

    @Nonnull
    public ClientCacheConfig getClientCacheConfig() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // The component is only assigned inside initialize, so the wait prevents a null
        // dereference here and in the other component-backed getters.
        return mMediaSystemComponent.getClientCacheConfig();
    }

    public @Nonnull ClientStreamPreferences getClientStreamPreferences() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getClientStreamPreferences();
    }

    @Nonnull
    public DeviceIdentity getDeviceIdentity() {
        // Does not wait on any latch. The value is null until setInitializationDependencies has
        // run.
        return mDeviceIdentity;
    }

    @Nonnull
    public DownloadExecutorFactory getDownloadExecutorFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getDownloadExecutorFactory();
    }

    @Nonnull
    public DownloadLicenseManager getDownloadLicenseManager() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getDownloadLicenseManager();
    }

    @SafeBeforeInitialization
    public @Nonnull DownloadService getDownloadService() {
        // Never touches the latch and delegates to the download service's own singleton, so it can
        // be used before initialization.
        return PrioritizingDownloadService.getInstance();
    }

    @Nonnull
    public EventReporterFactory getEventReporterFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getEventReporterFactory();
    }

    @Nonnull
    public AndroidIdentity getIdentity() {
        // Returns without waiting. The value is null before setInitializationDependencies has run.
        return mIdentity;
    }

    @Nonnull
    public MediaSystemSharedContext getMediaSystemSharedContext() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getMediaSystemSharedContext();
    }

    @Nonnull
    public PlayReadyLicensingService getPlayReadyLicensingService() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getPlayReadyLicensingService();
    }

    @Nonnull
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getPlaybackMediaEventReportersFactory();
    }

    @Nonnull
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        // Wait for the media system initialization only when the evaluator depends on it.
        if (requiresMediaSystemInitialization()) {
            // This calls the public wait method, which blocks on the same initialization latch as
            // the other getters.
            waitOnInitializationUninterruptibly();
        }

        // The memoized supplier returns the same evaluator instance on every call.
        return mPlaybackSupportEvaluator.get();
    }

    @Nonnull
    public String getPlayerName() {
        // Set by setInitializationDependencies. The six-argument overload supplies "Android
        // Player".
        return mPlayerName;
    }

    @Nonnull
    public RendererSchemeController getRendererSchemeController() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // The controller is an injected field that is initialized in initialize, so callers must
        // wait for the latch.
        return mRendererSchemeController;
    }

    @Nonnull
    public VideoCacheManager getVideoCacheManager() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getVideoCacheManager();
    }

    @Nonnull
    public VideoPresentationFactory getVideoPresentationFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getVideoPresentationFactory();
    }

    @Override
    @VisibleForTesting
    protected void initialize() {
        // Requires setInitializationDependencies to have stored the context first; otherwise this
        // throws NullPointerException.
        Preconditions.checkNotNull(mContext);
        // Only on first start, initialize blocks on identity, device identity, experiments and
        // events before any media work. Experiment initialization is kicked off here and then
        // waited on after the two identity waits.
        if (AppStartConfig.getInstance().isFirstStart()) {
            TraceKey trace = com.amazon.avod.perf.Profiler.beginTrace(
                    com.amazon.avod.perf.Profiler.TraceLevel.INFO, "MediaSystem:FirstStartWaitForDependencies");
            // On first start, wait for the services the media system initialization depends on.
            ExperimentManager.getInstance().startInitializationAsync();
            mIdentity.waitOnInitializationUninterruptibly();
            mDeviceIdentity.waitOnInitialized();
            ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
            EventManager.getInstance().waitOnInitializationUninterruptibly();
            com.amazon.avod.perf.Profiler.endTrace(trace);
        }

        // Each updateProgress label below names the step that is underway, so a stalled latch can
        // be tied to a stage.
        mInitializationLatch.start(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        final MediaSystemSharedPrefs sharedPrefs = MediaSystemSharedPrefs.getInstance();
        // Shared prefs are initialized here because the renderer scheme controller receives them a
        // few steps later.
        sharedPrefs.initialize(mContext);

        mInitializationLatch.updateProgress("ResolveRendererScheme");
        RendererSchemeResolver rendererSchemeResolver = new RendererSchemeResolver();
        // The order of the resolved list matters, since its first entry later becomes the DRM
        // reset observer. mForceMediaCodecMediaDrm stays false unless the boolean overload of
        // startInitializationAsync set it.
        mRendererSchemeOrderedList = rendererSchemeResolver.resolveSchemes(mContext, mDeviceIdentity,
                mForceMediaCodecMediaDrm);
        // The resolution chain is read right after resolveSchemes and is used only by the load
        // report.
        mResolutionChain = rendererSchemeResolver.getResolutionChain();

        mInitializationLatch.updateProgress("CreateComponent");
        // The component is built here rather than earlier because its module needs the advertising
        // collector, which is only available after setInitializationDependencies.
        mMediaSystemComponent = new MediaSystemComponentFactory().newMediaSystemComponent(mAdvertisingIdCollector);

        mInitializationLatch.updateProgress("InjectMembers");
        mSharedContext = mMediaSystemComponent.getMediaSystemSharedContext();
        mSharedContext.initialize(this.mContext, this.mDeviceIdentity);
        // Injection fills every @Inject field (libraries, component provider, loader, file system,
        // DRM provider, profiler, controller and reporters). All later steps read those fields, so
        // they must not move above this call.
        mMediaSystemComponent.injectMediaSystem(this);

        // This must follow injection because the controller itself is an injected field.
        mRendererSchemeController.initialize(mRendererSchemeOrderedList, sharedPrefs);

        mInitializationLatch.updateProgress("InitializeRendererSchemes");
        for (final RendererScheme rendererScheme : mRendererSchemeOrderedList) {
            // Each scheme receives the shared context initialized above along with the injected
            // profiler, file system and library loader.
            rendererScheme.initialize(mSharedContext, mProfiler, mFileSystem, mLibrariesLoader);
        }

        mInitializationLatch.updateProgress("LoadLibrariesAsync");
        // Using a set means a library needed by several schemes is collected once. Sets.union with
        // the injected libraries is a view that also counts any overlap once, so if two schemes
        // and mLibraries all list the same library, it appears once.
        final Set<LoadableNativeLibrary> combinedLibraries = new HashSet<>();

        for (final RendererScheme rendererScheme : mRendererSchemeOrderedList) {
            combinedLibraries.addAll(rendererScheme.getNativeLibraries());
        }

        // Loading is asynchronous, and initialize does not wait for the libraries before
        // continuing.
        this.mLibrariesLoader.loadLibrariesAsync(Sets.union(mLibraries, combinedLibraries));

        mInitializationLatch.updateProgress("InitializeComponents_GetComponents");
        // The provider defers building the component set until this point. Components are then
        // initialized in the set's iteration order.
        final Set<MediaComponent> mediaComponents = mComponentProvider.get();

        mInitializationLatch.updateProgress("InitializeComponents_MainLoop");
        // Initialize all the media components.
        for (final MediaComponent mediaComponent : mediaComponents) {
            DLog.logf("Initializing media component %s", mediaComponent.getClass().getSimpleName());
            mediaComponent.initialize();
        }

        mAloysiusInitializer.initialize();

        mInitializationLatch.updateProgress("InitializeComponents_advertisingIdCollector");

        // The advertising id fetch runs on AsyncTask's shared executor, so it never delays the
        // latch. Its timeout comes from AdsConfig in milliseconds, and its return value is not
        // used here.
        AsyncTask.execute(new Runnable() {
            @SuppressFBWarnings(
                value = "RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT",
                justification = "https://tracker.example/issues/AIVPLAYERS-14290")
            @Override
            public void run() {
                mAdvertisingIdCollector.get(AdsConfig.getInstance()
                        .getGPAIDFetchTimeOut().getTotalMilliseconds(), false);
            }
        });

        mInitializationLatch.updateProgress("InitializeComponents_DRM");
        // Only the first resolved scheme is registered as a reset observer. get(0) throws
        // IndexOutOfBoundsException if the resolver returned an empty list.
        final BaseDrmSystem baseDrmSystem = mBaseDrmSystem.get();
        baseDrmSystem.addResetObserver(mRendererSchemeOrderedList.get(0));
        // The persistence supplier is evaluated here, at DRM initialization time, not when it was
        // handed in.
        baseDrmSystem.initialize(mDrmPersistence.get());

        mInitializationLatch.updateProgress("InitializeComponents_PlaybackSupportEvaluator");
        // The evaluator is initialized with the component's configurable evaluator, so this must
        // follow component creation.
        mPlaybackSupportEvaluator.get().initialize(mMediaSystemComponent.getConfigurablePlaybackSupportEvaluator());

        mInitializationLatch.updateProgress("InitializeComponents_PlayerResourcesAndParams");
        // The evaluator, collector and controller handed over here must already be initialized,
        // which is why this is the last step before completion.
        PlayerResourcesAndParams.PlayerResourcesExternalParamHolder.initialize(
                mPlaybackSupportEvaluator.get(), this.mAdvertisingIdCollector, mRendererSchemeController);

        // Completing the latch releases every blocked getter. The load report below runs after
        // callers can already proceed.
        mInitializationLatch.complete();

        // The report is handed to a background executor, so initialize returns without waiting for
        // it.
        handleInitializationResult(mContext, this.mClientQoSNoteAttributes);
    }

    /**
     * Suppliers.memoize calls getInstance only once, on the first get, and is thread-safe. This is
     * what lets the evaluator be used before initialization.
     */
    private final Supplier<CachingPlaybackSupportEvaluator> mPlaybackSupportEvaluator =
            Suppliers.memoize(() -> CachingPlaybackSupportEvaluator.getInstance());

    /**
     * A set of the various platform native libraries used by this application.
     */
    @Inject
    Set<LoadableNativeLibrary> mLibraries;

    /**
     * Using a Provider postpones building the media components until initialize asks for them.
     */
    @Inject
    Provider<Set<MediaComponent>> mComponentProvider;

    @Inject
    AloysiusInitializer mAloysiusInitializer;

    @Inject
    PlaybackNativeLibrariesLoader mLibrariesLoader;

    @Inject
    FileSystem mFileSystem;

    /**
     * DRM system creation is deferred through a Provider until the DRM step in initialize.
     */
    @Inject
    Provider<BaseDrmSystem> mBaseDrmSystem;

    /**
     * Null until initialize builds the component. Every component-backed getter waits on the latch
     * before reading it.
     */
    private MediaSystemComponent mMediaSystemComponent;
    private MediaSystemSharedContext mSharedContext;
    @Inject
    protected PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory;
    @Inject
    EventReporterFactory mEventReporterFactory;
    @Inject
    MediaProfiler mProfiler;
    @Inject
    RendererSchemeController mRendererSchemeController;

    /**
     * Only call this from within {@link Holder} or from tests.
     */
    @VisibleForTesting
    MediaSystem() {
        // intentionally empty
    }

    // Pre-Initialization related members
    private AdvertisingIdCollector mAdvertisingIdCollector;
    private String mClientQoSNoteAttributes;
    private Context mContext;
    private DeviceIdentity mDeviceIdentity;
    private Supplier<DrmPersistence> mDrmPersistence;
    private String mPlayerName;
    /**
     * This list and mResolutionChain are written by initialize, not by
     * setInitializationDependencies, and are later read by the load report.
     */
    private ImmutableList<RendererScheme> mRendererSchemeOrderedList;
    private String mResolutionChain;
    private AndroidIdentity mIdentity;
    /**
     * Defaults to false and keeps the last value passed to the boolean startInitializationAsync
     * overload.
     */
    private boolean mForceMediaCodecMediaDrm;

    @SafeBeforeInitialization
    public boolean requiresMediaSystemInitialization() {
        // Reads only the memoized evaluator and never the latch. Callers use it to decide whether
        // getPlaybackSupportEvaluator has to block.
        return mPlaybackSupportEvaluator.get().requiresMediaSystemInitialization();
    }

    public void setInitializationDependencies(
            @Nonnull final Context context,
            @Nonnull final Supplier<DrmPersistence> drmPersistence,
            @Nullable final String clientQoSNoteAttributes,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final AndroidIdentity identity) {
        // Delegates with a null localization, a null marketplace override and "Android Player" as
        // the player name.
        setInitializationDependencies(context,
                drmPersistence,
                clientQoSNoteAttributes,
                advertisingIdCollector,
                deviceIdentity,
                identity,
                null,
                null,
                "Android Player");
    }

    public void setInitializationDependencies(@Nonnull final Context context,
                                              @Nonnull final Supplier<DrmPersistence> drmPersistence,
                                              @Nullable final String clientQoSNoteAttributes,
                                              @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                              @Nonnull final DeviceIdentity deviceIdentity,
                                              @Nonnull final AndroidIdentity identity,
                                              @Nullable final AndroidLocalization localization,
                                              @Nullable final String marketplaceOverride,
                                              @Nonnull final String playerName) {
        // Only clientQoSNoteAttributes, localization and marketplaceOverride may be null; any
        // other null argument throws NullPointerException here.
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(drmPersistence, "drmPersistence");
        Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        Preconditions.checkNotNull(identity, "AndroidIdentity");
        Preconditions.checkNotNull(playerName, "playerName");

        // The dependencies latch starts before the fields are assigned and completes only after
        // shared dependencies are set up, so anything waiting on it sees all of them. Its timeout
        // is 30 seconds.
        mDependenciesLatch.start(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        // The application context is stored instead of the passed context, so the singleton does
        // not keep an Activity alive.
        this.mContext = context.getApplicationContext();
        this.mDrmPersistence = drmPersistence;
        this.mClientQoSNoteAttributes = clientQoSNoteAttributes;
        this.mAdvertisingIdCollector = advertisingIdCollector;
        this.mDeviceIdentity = deviceIdentity;
        this.mIdentity = identity;
        this.mPlayerName = playerName;
        MediaSystemSharedDependencies.getInstance().initialize(this.mIdentity, this.mDeviceIdentity, localization,
                marketplaceOverride, playerName);

        mDependenciesLatch.complete();
    }

    public void startInitializationAsync(final boolean forceMediaCodecMediaDrm) {
        // The flag is stored before initialization starts so that initialize reads the requested
        // value when resolving renderer schemes.
        this.mForceMediaCodecMediaDrm = forceMediaCodecMediaDrm;
        startInitializationAsync();
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Lazy support for the singleton is single threaded via the class loader.
     */
    private static class Holder {
        /**
         * The field is volatile so that test reassignments through resetInstance and setInstance
         * are seen by other threads.
         */
        private static volatile MediaSystem sInstance = new MediaSystem();
    }

    /**
     * Dagger component providing the media system's dependencies and injecting its members.
     */
    @Component(modules = AdaptiveStreamingModule_Dagger.class)
    @Singleton
    interface MediaSystemComponent {

        /**
         * injectMediaSystem fills the annotated fields of the instance passed in. The getters
         * expose singletons scoped to this component.
         */
        ConfigurablePlaybackSupportEvaluator getConfigurablePlaybackSupportEvaluator();

        MediaSystem injectMediaSystem(MediaSystem mediaSystem);

        PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory();

        MediaSystemSharedContext getMediaSystemSharedContext();

        PlayReadyLicensingService getPlayReadyLicensingService();

        VideoCacheManager getVideoCacheManager();

        ClientCacheConfig getClientCacheConfig();

        ClientStreamPreferences getClientStreamPreferences();

        DownloadLicenseManager getDownloadLicenseManager();

        DownloadExecutorFactory getDownloadExecutorFactory();

        VideoPresentationFactory getVideoPresentationFactory();

        EventReporterFactory getEventReporterFactory();
    }

    /**
     * This class creates the MediaSystemComponent itself. It is separate so that it can be replaced in tests.
     */
    @VisibleForTesting
    static class MediaSystemComponentFactory {
        /*
         * The AdaptiveStreamingModule_Dagger module is built with the given advertising id collector.
         */
        MediaSystemComponent newMediaSystemComponent(@Nonnull final AdvertisingIdCollector advertisingIdCollector) {
            // DaggerMediaSystem_MediaSystemComponent is the Dagger-generated implementation of the
            // nested interface. The module instance is supplied explicitly because its constructor
            // takes the advertising collector.
            return DaggerMediaSystem_MediaSystemComponent.builder()
                    .adaptiveStreamingModule_Dagger(new AdaptiveStreamingModule_Dagger(advertisingIdCollector))
                    .build();
        }
    }

    /**
     * This class creates the event metrics reporter for showing the load configuration.
     * It is separate so that it can be replaced in tests.
     */
    @VisibleForTesting
    static class LoadReporterFactory {

    /**
     * newLoadReporter creates a MediaSystemLoadReporter.
     * @param context The application context.
     */
    public MediaSystemLoadReporter newLoadReporter(final Context context,
                                                   final EventReporterFactory eventReportFactory,
                                                   final String reporterId) {
        // Each call builds a new reporter with the given id. handleInitializationResult passes its
        // UUID-based id here.
        return new MediaSystemLoadReporter(context, eventReportFactory, reporterId);
        }
    }

    public void preInitialize() {
        // Delegates to ApplicationComponents to set up the profiler and monitors, and touches
        // neither latch nor any field of this instance.
        ApplicationComponents.getInstance().initializeProfilerAndMonitors();
    }
}
