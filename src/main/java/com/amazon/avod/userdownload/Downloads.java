package com.amazon.avod.userdownload;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.readynow.ReadyNowDownloadRetryConfig;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.DownloadManagerFactory;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.internal.DownloadSharing;
import com.amazon.avod.userdownload.internal.UserDownloadAvailabilityCache;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.userdownload.sync.DownloadSyncManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A facade around the downloading capabilities provided by this package: the download manager,
 * download sync, ReadyNow and the shared download components.
 * <p/>
 * Accessed as a singleton.
 */
public class Downloads {


    /**
     * Lazy-loaded singleton.
     */
    private static class Holder {
        /**
         * Volatile because resetInstance and setInstance replace the reference after class
         * initialization, and getInstance on another thread must then see the new instance.
         */
        private static volatile Downloads sInstance;
        static {
            // Runs once, on the first touch of Holder by getInstance, resetInstance or
            // setInstance. The JVM's class-initialization lock makes this lazy construction need
            // no explicit locking. The trace times that construction.
            final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.INFO, "Downloads:CreateSingleton");
            sInstance = new Downloads();
            Profiler.endTrace(key);
        }
    }

    private final ReadyNowFacilitator mReadyNowFacilitator;
    private final DownloadSharedComponents mSharedComponents;
    private final UserDownloadManager mDownloadManager;
    private final DownloadSyncManager mSyncManager;

    /**
     * Creates a facade backed by the application-wide dependencies.
     */
    private Downloads() {
        this(new DownloadSharedComponents(DeviceProperties.getInstance(), NetworkConnectionManager.getInstance(),
                ServiceClient.getInstance(), MediaSystemSharedDependencies.getInstance().getIdentity(),
                StorageHelper.getInstance()));
    }

    /**
     * @throws NullPointerException If {@code sharedComponents} is {@code null}
     */
    @VisibleForTesting
    public Downloads(@Nonnull final DownloadSharedComponents sharedComponents) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");

        // newDownloadManagerFactory reads mSharedComponents and mReadyNowFacilitator, so both are
        // assigned before the method reference is handed to UserDownloadManager.
        mReadyNowFacilitator = new ReadyNowFacilitator(mSharedComponents.getIdentity(), new ReadyNowDownloadRetryConfig(),
                mSharedComponents.getQueueConfig(), mSharedComponents.getAppUidManager(), mSharedComponents.getDeviceProperties(),
                mSharedComponents.getEventReporter());

        // A method reference rather than a built factory, so each call creates a new
        // DownloadManagerFactory and a subclass override of newDownloadManagerFactory is used.
        mDownloadManager = new UserDownloadManager(
                this::newDownloadManagerFactory,
                mSharedComponents.getEventReporter(),
                mSharedComponents.getDownloadNotifier());

        // Built last because it takes the finished download manager.
        mSyncManager = new DownloadSyncManager(mSharedComponents, mDownloadManager);
    }

    /**
     * Gets the singleton instance of Downloads.
     */
    public static Downloads getInstance() {
        return Holder.sInstance;
    }

    /**
     * Resets the singleton instance. Should *only* be called from test code.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // If Holder has not been initialized yet, this first builds one instance in the static
        // block and then replaces it.
        Holder.sInstance = new Downloads();
    }

    /**
     * Sets the singleton instance to the given instance. Should *only* be called from test code.
     */
    @OnlyForTesting
    public static void setInstance(@Nonnull final Downloads instance) {
        Preconditions.checkNotNull(instance, "instance");
        Holder.sInstance = instance;
    }

    /**
     * Returns the {@link AppUidManager} for this {@link Downloads} instance.
     */
    @Nonnull
    public AppUidManager getAppUidManager() {
        return mSharedComponents.getAppUidManager();
    }

    @Deprecated
    @Nonnull
    public UserDownloadAvailabilityCache getAvailabilityCache() {
        return mSharedComponents.getAvailabilityCache();
    }

    /**
     * Gets the {@link UserDownloadManager} for this {@link Downloads} instance.
     */
    @Nonnull
    public UserDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /**
     * Returns the {@link DownloadSharing} for this {@link Downloads} instance.
     */
    @Nonnull
    public DownloadSharing getDownloadSharing() {
        return mSharedComponents.getDownloadSharing();
    }

    /**
     * Returns the {@link DownloadLocationConfig} for this {@link Downloads} instance.
     */
    @Nonnull
    public DownloadLocationConfig getLocationConfig() {
        return mSharedComponents.getLocationConfig();
    }

    /**
     * Returns the {@link DownloadQueueConfig} for this {@link Downloads} instance.
     */
    @Nonnull
    public DownloadQueueConfig getQueueConfig() {
        return mSharedComponents.getQueueConfig();
    }

    @Nonnull
    public ReadyNowFacilitator getReadyNowFacilitator() {
        return mReadyNowFacilitator;
    }

    /**
     * Returns the {@link DownloadSyncManager} for this {@link Downloads} instance.
     */
    @Nonnull
    public DownloadSyncManager getSyncManager() {
        return mSyncManager;
    }

    @Nonnull
    protected DownloadManagerFactory newDownloadManagerFactory() {
        return new DownloadManagerFactory(
                mSharedComponents, RightsManager.getInstance(), mReadyNowFacilitator,
                () -> QueuedInSessionNotificationManager.getInstance());
    }
}
