/*
 * Sets up the framework's singletons for this client from the application's injection hooks.
 * onBeforeInject does the synchronous pre-initialization and then releases the activity
 * initialization latch. preInjectionInitializeInBackground first rewrites framework resource-id
 * fields by reflection. It then wires identity, events, experiments, downloads, media and storage,
 * mostly by queuing named deferrable tasks and one blocking task on ApplicationComponents, and
 * finally starts full initialization and metrics. postInjectionInitializeInBackground records an
 * activity start and waits for localization. Every dependency is reached through a holder that
 * returns shared singletons. Subclasses can override the MAP pre-initialization task, the ReadyNow
 * communicator and the metrics-configuration flag.
 */
package com.amazon.asxr.positano;

import amazon.android.di.AppInitializationTracker;
import amazon.android.di.AsyncDependencyInjectingApplication;

import android.content.Context;
import android.content.res.Resources;

import com.amazon.asxr.positano.ads.PositanoClientAdvertisingIdCollector;
import com.amazon.asxr.positano.crash.PositanoCrashDetectionManager;
import com.amazon.asxr.positano.exceptions.IllegalReflectionsModificationException;
import com.amazon.asxr.positano.exceptions.QosInitializationException;
import com.amazon.asxr.positano.metrics.PositanoMetricsFactory;
import com.amazon.asxr.positano.videoplayer.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.PlatformStorage;
import com.amazon.avod.app.InstallationSource;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.core.ApplicationComponents;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventSyncComponent;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.framework.R;
import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.identity.IdentitySyncComponent;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.readynow.NoOpReadyNowCommunicator;
import com.amazon.avod.readynow.ReadyNowCommunicator;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncScheduler;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.amazon.avod.xray.XRayDeviceClass;
import com.amazon.avod.xray.XRayToken;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

public class PositanoApplication extends AsyncDependencyInjectingApplication
{
    /**
     * Passed to ClientResourcesExternalParamHolder, ReadyNowFacilitator.initialize and
     * UserDownloadManager.initialize below. Change it in one place and all follow.
     */
    private static final boolean DOWNLOAD_SUPPORT = false;

    /**
     * Passed, together with the GOOGLE_PLAY installation source, to VersionProperties.initialize
     * in onBeforeInject.
     */
    private static final int VERSION_NUMBER = 1;

    /**
     * These bucket strings go into InitParams with width first and density second, so take care to
     * keep that argument order.
     */
    private static final String DENSITY_BUCKET = "200";
    private static final String WIDTH_BUCKET = "640";

    /**
     * Responds to MAP identity events by refreshing caches and updating the sync scheduler.
     */
    private final IdentityChangeListener mIdentityChangeListener = new IdentityChangeListener() {

        // Triggers the cache refresh before notifying the sync scheduler, so the refresh has
        // already fired even if the scheduler throws. A scheduler InitializationException is
        // rethrown wrapped in QosInitializationException.
        @Override
        public void onNewUserAcquired(@Nonnull final HouseholdInfo newIdentity) {
            final CacheComponent cacheComponent = mApplicationDependencyHolder.getCacheComponent();
            cacheComponent.getRefreshTriggerer()
                    .trigger(TriggerableExpiryEvent.NEW_USER_ACQUIRED);

            try {
                SyncScheduler.getInstance().newUserAcquired();
            } catch (final InitializationException e) {
                throw new QosInitializationException(e);
            }
        }

        @Override
        public void onUserInvalidated(@Nonnull final String directedId) {
            DLog.logf("Cleaning up account data");
            SyncScheduler.getInstance().userInvalidated();
        }
    };

    /**
     * Assigned once in the constructor and never replaced, so every method reads the same holder.
     */
    @Nonnull
    private final ApplicationDependencyHolder mApplicationDependencyHolder;

    /**
     * Construct a PositanoApplication instance.
     */
    public PositanoApplication() {
        // The platform creates Application objects through a public no-argument constructor, so
        // this one supplies the default holder.
        this(new ApplicationDependencyHolder());
    }

    /**
     * Construct a PositanoApplication instance with the given {@link ApplicationDependencyHolder}.
     *
     * @param applicationDependencyHolder An initialized {@link ApplicationDependencyHolder}
     */
    private PositanoApplication(
            @Nonnull final ApplicationDependencyHolder applicationDependencyHolder) {
        // Fails at construction with NullPointerException rather than on first use.
        mApplicationDependencyHolder = Objects.requireNonNull(applicationDependencyHolder);
    }

    /*
     * Points the framework's R class fields at the resource identifiers of this package.
	 */
    private void overrideRClassMappings(Context context)
	{
        Resources resources = context.getResources();

        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        // That 0 is then written into the framework field unchanged.
        int sync_authority = resources.getIdentifier("sync_authority", "string", context.getPackageName());
        int account_type = resources.getIdentifier("account_type", "string", context.getPackageName());
        
        int isFireTablet = resources.getIdentifier("isFireTablet", "bool", context.getPackageName());
        int isFireTv = resources.getIdentifier("isFireTv", "bool", context.getPackageName());
        int isEcho = resources.getIdentifier("isEcho", "bool", context.getPackageName());
        int isThirdParty = resources.getIdentifier("isThirdParty", "bool", context.getPackageName());
        int isPositanoClient = resources.getIdentifier("isPositanoClient", "bool", context.getPackageName());

        try
        {
            // Writes run in order, and the first reflective failure stops the rest. Fields already
            // written keep their new values.
            setFinalStaticField(R.string.class, "sync_authority", sync_authority);
            setFinalStaticField(R.string.class, "account_type", account_type);
            setFinalStaticField(R.bool.class, "isEcho", isEcho);
            setFinalStaticField(R.bool.class, "isFireTablet", isFireTablet);
            setFinalStaticField(R.bool.class, "isFireTv", isFireTv);
            setFinalStaticField(R.bool.class, "isThirdParty", isThirdParty);
            setFinalStaticField(R.bool.class, "isPositanoClient", isPositanoClient);
        }
        catch (ReflectiveOperationException exception)
        {
            // Turns the checked reflective exception into this exception type, so callers of
            // overrideRClassMappings need no throws clause.
            throw new IllegalReflectionsModificationException("Failed during reflections", exception);
        }
    }

    private void registerSyncComponents(@Nonnull final SyncScheduler syncScheduler) {
        // Called only from the RegisterSyncComponents task, after that task waits for the
        // scheduler to finish initializing.
        syncScheduler.registerSyncComponent(new EventSyncComponent());
        syncScheduler.registerSyncComponent(new IdentitySyncComponent());
    }
    
    private static void setFinalStaticField(Class<?> clazz, String fieldName, Object value)
            throws ReflectiveOperationException
    {
        // Throws NoSuchFieldException if the class declares no such field. overrideRClassMappings
        // wraps that exception.
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);

        // Clear the final flag through the runtime's access flags so the field can be written.
        Field modifiersField = Field.class.getDeclaredField("accessFlags");
        modifiersField.setAccessible(true);
        // Only the FINAL bit is cleared. For example, public static final (0x19) masked with ~0x10
        // gives 0x09, which is public static.
        modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

        // The receiver is null because the field is static. The boxed Integer is unboxed into the
        // int field by Field.set.
        field.set(null, value);
    }

    /**
     * Get the task used to initialize the MAP library.
     */
    @Nonnull
    protected AVODMAPInit.MAPPreinitializationTask getMAPPreinitializationTask() {
        // There are no initialization tasks by default.
        return () -> {};
    }

    /**
     * Get the communicator used to communicate with ready now.
     */
    @Nonnull
    protected ReadyNowCommunicator getReadyNowCommunicator() {
        // The default data provider is a no-op.
        return new NoOpReadyNowCommunicator();
    }

    /**
     * Runs synchronously in a fixed order: version properties, media pre-initialization,
     * application components, then the visibility tracker.
     */
    @Override
    protected void onBeforeInject() {
        mApplicationDependencyHolder.getVersionProperties().initialize(InstallationSource.GOOGLE_PLAY, VERSION_NUMBER);

        mApplicationDependencyHolder.getMediaSystem()
                .preInitialize();
        // Supplies an empty locale list
        mApplicationDependencyHolder.getApplicationComponents()
                .preInitializeWithValidContext(this, new AndroidLocalization.LocaleListProvider() {
                    @Override
                    public ImmutableList<Locale> getLocaleList() {
                        // The provider reports no locales.
                        return ImmutableList.of();
                    }
                }, shouldUseDefaultMetricsConfiguration());
        mApplicationDependencyHolder.getApplicationVisibilityTracker()
                .initializeOnAppCreate(getApplicationContext());

        // Released only after every step above has finished, so code gated on the latch sees these
        // components pre-initialized.
        AppInitializationTracker.getInstance().releaseActivityInitializationLatch();
    }

    @Override
    public void postInjectionInitializeInBackground() {
        // Records an activity start on the visibility tracker, then blocks until localization has
        // fully initialized.
        mApplicationDependencyHolder.getApplicationVisibilityTracker().onActivityStart();
        mApplicationDependencyHolder.getLocalization().waitOnFullInitialization();
    }

    @Override
    public void preInjectionInitializeInBackground() {
        final Context applicationContext = getApplicationContext();

        // Built here and captured by the blocking MediaSystem task further down.
        final PositanoClientAdvertisingIdCollector advertiserIdCollector = new PositanoClientAdvertisingIdCollector(applicationContext);

        // Runs before the rest of this method's setup, so later steps here see the rewritten
        // framework resource ids.
        overrideRClassMappings(applicationContext);
        
        RequestSyncServiceLauncher.recordUserActivity(getApplicationContext());

        // Set up AVOD's MAP library.
        mApplicationDependencyHolder.getAVODMAPInit()
                .setInitializationDependencies(applicationContext, getMAPPreinitializationTask());

        // Register listener that responds to MAP identity events.
        mApplicationDependencyHolder.getIdentity()
                .getIdentityChangeBroadcaster()
                .addListener(mIdentityChangeListener);


        // Waits for DeviceProperties on its own thread, so crash-detection setup does not block
        // this method.
        new ProfiledThread(new Runnable() {
            @Override
            public void run() {
                final DeviceProperties deviceProperties = DeviceProperties.getInstance();
                deviceProperties.waitOnInitialized();
                PositanoCrashDetectionManager.setupCrashDetection(applicationContext, deviceProperties);
            }
        }, "OnDevicePropertiesInitialized").start();

        // Each deferrable call below registers a named task. Tasks that depend on another
        // component wait on that component's initialization inside the task itself.
        final ApplicationComponents applicationComponents = mApplicationDependencyHolder.getApplicationComponents();

        // Setup the channels used by the event system to upload events.
        mApplicationDependencyHolder.getEventManager()
                .setInitializationDependencies(applicationContext);
        
        // EventManager receives its dependencies synchronously above, before this task starts and
        // waits on its initialization.
        applicationComponents.addDeferrableBackgroundInitializationCall(() -> {
            applicationContext.getResources();
            mApplicationDependencyHolder.getEventManager().startInitializationAsync();
            mApplicationDependencyHolder.getEventManager().waitOnInitializationUninterruptibly();
        }, "EventManager");
        
        // Waits on the scheduler first, because the components are registered into the instance
        // this wait confirms is initialized.
        applicationComponents.addDeferrableBackgroundInitializationCall(() -> {
            // Register sync components once the sync scheduler has been initialized.
            mApplicationDependencyHolder.getSyncScheduler().waitOnInitializationUninterruptibly();
            registerSyncComponents(mApplicationDependencyHolder.getSyncScheduler());
        }, "RegisterSyncComponents");

        // Passes a method reference, so ActiveWeblabs.getWeblabs is invoked by the experiment
        // manager when it needs the list, not here.
        mApplicationDependencyHolder.getExperimentManager()
                .setInitializationDependencies(applicationContext, ActiveWeblabs::getWeblabs);
        applicationComponents.addDeferrableBackgroundInitializationCall(() -> {
            mApplicationDependencyHolder.getExperimentManager().startInitializationAsync();
            mApplicationDependencyHolder.getExperimentManager().waitOnInitializationUninterruptibly();
        }, "ExperimentManager");

        // Runs param setup, then the ReadyNow facilitator, then the download manager's persistence
        // layer, and blocks until that layer is ready. DOWNLOAD_SUPPORT is passed to all three
        // steps.
        applicationComponents.addDeferrableBackgroundInitializationCall(() -> {

            ClientResourcesAndParams.ClientResourcesExternalParamHolder.initialize(
                    mApplicationDependencyHolder.getMediaSystem().getPlaybackSupportEvaluator(),
                    XRayDeviceClass.NORMAL,
                    XRayToken.TIMESTONE_LIVE_MLB,
                    DOWNLOAD_SUPPORT);

            // ReadyNow's facilitator sets up the AppUidManager that download requests read their owning app from.
            Downloads.getInstance().getReadyNowFacilitator().initialize(applicationContext, getReadyNowCommunicator(),
                    mApplicationDependencyHolder.getApplicationVisibilityTracker(), DOWNLOAD_SUPPORT);

            // Begin initialization of the user download manager and its persistence layer asynchronously.
            mApplicationDependencyHolder.getUserDownloadManager().initialize(applicationContext, DOWNLOAD_SUPPORT);

            // Wait for persistence layer for UserDownloadManager.
            mApplicationDependencyHolder.getUserDownloadManager().waitOnInitializationUninterruptibly();
        }, "Downloads:Persistence");

        // Only starts media initialization and does not wait. The Downloads:Execution task does
        // the waiting.
        applicationComponents.addDeferrableBackgroundInitializationCall(
                () -> {
                    mApplicationDependencyHolder.getMediaSystem().startInitializationAsync();
                },
                "MediaSystem"
        );

        // Initialize the execution layer of the UserDownloadManager.
        applicationComponents.addDeferrableBackgroundInitializationCall(
                new ApplicationComponents.InitializationTask() {
                    @Override
                    public void initialize() throws InitializationException {

                        // An empty raw list of X-Ray tokens is passed to the download manager's
                        // media components.
                        final ImmutableList xrayTokens = ImmutableList.of();
                        final MediaSystem mediaSystem = mApplicationDependencyHolder.getMediaSystem();

                        // Ensure that the media system passed to us is actually initialized.
                        mediaSystem.waitOnInitializationUninterruptibly();

                        // Reads the event reporter factory, license manager and executor factory
                        // only after the wait above, so they come from an initialized media
                        // system.
                        mApplicationDependencyHolder.getUserDownloadManager().initializeWithMediaComponents(
                                mediaSystem.getEventReporterFactory(),
                                mediaSystem.getDownloadLicenseManager(),
                                mediaSystem.getDownloadExecutorFactory(),
                                xrayTokens
                        );
                    }
                },
                "Downloads:Execution"
        );

        // Construct the right PlatformStorage
        final PlatformStorage platformStorage =
                PlatformStorageFactory.createNonSharedStorage(applicationContext);

        //This is used to reference external storage cards "stick in the SD slot of the device"
        //This feature disabled.
        final NoOpSDCardStorageUtils sdCardUtilsClient = new NoOpSDCardStorageUtils();

        // Pass this PlatformStorage to StorageHelper
        mApplicationDependencyHolder.getStorageHelper()
                .initialize(applicationContext, platformStorage, sdCardUtilsClient);

        // The download manager is given as a memoized supplier, so getUserDownloadManager runs at
        // most once, on the first get, rather than during this call.
        applicationComponents.addBlockingInitializationCall(() -> {
                    mApplicationDependencyHolder.getMediaSystem().setInitializationDependencies(
                            applicationContext,
                            Suppliers.memoize(mApplicationDependencyHolder::getUserDownloadManager),
                            null,
                            advertiserIdCollector,
                            DeviceProperties.getInstance(),
                            Identity.getInstance());
                },
                "MediaSystem");

        // Receives the application context, width bucket, density bucket, a true flag and the
        // topLevelClient name.
        applicationComponents.startFullInitializationAsync(
                new ApplicationComponents.InitParams(
                        getApplicationContext(),
                        WIDTH_BUCKET,
                        DENSITY_BUCKET,
                        true,
                        topLevelClient()));

        // The last step of this method, run after full initialization has been started.
        PositanoMetricsFactory.initialize(getApplicationContext());
    }

    /**
     * Read in onBeforeInject and passed to preInitializeWithValidContext. Subclasses override it
     * to choose the default metrics configuration.
     */
    protected boolean shouldUseDefaultMetricsConfiguration()
	{
        return false;
    }

    /**
     * Also passed into InitParams when full initialization starts.
     */
    @Override
    public String topLevelClient() 
	{
        return "PositanoAndroidClient";
    }

    /**
     * A data holding class for domain dependencies injected into this application class. Keeping
     * these extracted out into a distinct class helps provide cleaner initialization of this
     * Application class by reducing the visible dependencies exposed.
     */
    private static class ApplicationDependencyHolder {
        @Nonnull
        public AVODMAPInit getAVODMAPInit() {
            return AVODMAPInit.getInstance();
        }

        @Nonnull
        public ApplicationComponents getApplicationComponents() {
            return ApplicationComponents.getInstance();
        }

        @Nonnull
        public ApplicationVisibilityTracker getApplicationVisibilityTracker() {
            return ApplicationVisibilityTracker.getInstance();
        }

        @Nonnull
        public CacheComponent getCacheComponent() {
            return CacheComponent.getInstance();
        }

        @Nonnull
        public EventManager getEventManager() {
            return EventManager.getInstance();
        }

        @Nonnull
        public ExperimentManager getExperimentManager() {
            return ExperimentManager.getInstance();
        }

        @Nonnull
        public Identity getIdentity() {
            return Identity.getInstance();
        }

        @Nonnull
        public Localization getLocalization() {
            return Localization.getInstance();
        }

        @Nonnull
        public MediaSystem getMediaSystem() {
            return MediaSystem.getInstance();
        }

        @Nonnull
        public StorageHelper getStorageHelper() {
            return StorageHelper.getInstance();
        }

        @Nonnull
        public SyncScheduler getSyncScheduler() {
            return SyncScheduler.getInstance();
        }

        @Nonnull
        public UserDownloadManager getUserDownloadManager() {
            // Taken from Downloads rather than its own singleton, the same source the ReadyNow
            // facilitator setup uses.
            return Downloads.getInstance().getDownloadManager();
        }

        @Nonnull
        public VersionProperties getVersionProperties() {
            return VersionProperties.getInstance();
        }
    }
}
