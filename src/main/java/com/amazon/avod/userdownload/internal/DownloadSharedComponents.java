/*
 * Builds the download library's shared components once, in the constructor. Five components are
 * passed in and null-checked; the rest are created from them in a set order, because later ones
 * take earlier ones as arguments. Each getter returns the instance held in a final field, so every
 * caller of one DownloadSharedComponents shares the same objects.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Provides references to commonly used components for the downloading library.
 */
public class DownloadSharedComponents {
    /**
     * Called from the constructor, so a subclass override runs before that subclass's own fields
     * are set. Each construction builds a new executor.
     */
    @Nonnull
    @VisibleForTesting
    protected ExecutorService executorCreation(@Nonnull final Class<?> clazz) {
        // A fixed pool of one thread runs submitted tasks one at a time, in submission order. Core
        // thread expiry lets that thread end when idle.
        return ExecutorBuilder.newBuilderFor(clazz).withFixedThreadPoolSize(1)
                .allowCoreThreadExpiry().build();
    }

    /**
     * This one cache is given to DownloadSharing and returned by getAvailabilityCache, so both
     * read the same availability data.
     */
    private final UserDownloadAvailabilityCache mAvailabilityCache;
    private final DownloadLocationConfig mLocationConfig;
    private final NetworkConnectionManager mConnectionManager;
    private final AppUidManager mAppUidManager;
    private final DownloadQueueConfig mQueueConfig;
    private final UserDownloadNotifier mDownloadNotifier;
    private final DeviceProperties mDeviceProperties;
    private final ServiceClient mServiceClient;
    private final AndroidIdentity mIdentity;
    private final StorageHelper mStorageHelper;
    private final DownloadSharing mDownloadSharing;
    private final UserDownloadEventReporter mEventReporter;

    // CHECKSTYLE:OFF ParameterNumber
    public DownloadSharedComponents(@Nonnull final DeviceProperties deviceProperties,
                                    @Nonnull final NetworkConnectionManager connectionManager,
                                    @Nonnull final ServiceClient serviceClient,
                                    @Nonnull final AndroidIdentity identity,
                                    @Nonnull final StorageHelper storageHelper) {
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mConnectionManager = Preconditions.checkNotNull(connectionManager, "connectionManager");
        mServiceClient = Preconditions.checkNotNull(serviceClient, "serviceClient");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mAppUidManager = new AppUidManager();
        // This must be created before the DownloadSharing on the next line, which takes it as an
        // argument.
        mAvailabilityCache = new UserDownloadAvailabilityCache();
        // DownloadSharing must exist before the notifier below is built from it.
        mDownloadSharing = new DownloadSharing(mAvailabilityCache, mIdentity, mStorageHelper);
        mQueueConfig = new DownloadQueueConfig();
        mLocationConfig = new DownloadLocationConfig(mStorageHelper, mDeviceProperties);
        mDownloadNotifier = new UserDownloadNotifier(mDownloadSharing);
        // getQueueConfig returns mQueueConfig, which is assigned a few lines above. If that
        // assignment moved below this line, the reporter would receive null.
        mEventReporter = new UserDownloadEventReporter(mAppUidManager, mIdentity, getQueueConfig(),
                mConnectionManager, executorCreation(UserDownloadEventReporter.class));
    }
    // CHECKSTYLE:ON: ParameterNumber

    @Nonnull
    public AppUidManager getAppUidManager() {
        return mAppUidManager;
    }

    @Nonnull
    public UserDownloadAvailabilityCache getAvailabilityCache() {
        return mAvailabilityCache;
    }

    @Nonnull
    public NetworkConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    @Nonnull
    public DeviceProperties getDeviceProperties() {
        return mDeviceProperties;
    }

    @Nonnull
    public UserDownloadNotifier getDownloadNotifier() {
        return mDownloadNotifier;
    }

    /**
     * Returns the same DownloadSharing instance that the notifier was built with.
     */
    @Nonnull
    public DownloadSharing getDownloadSharing() { return mDownloadSharing; }

    @Nonnull
    public UserDownloadEventReporter getEventReporter() { return mEventReporter; }

    @Nonnull
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    @Nonnull
    public DownloadLocationConfig getLocationConfig() {
        return mLocationConfig;
    }

    /**
     * Returns the same DownloadQueueConfig instance that the event reporter was given at
     * construction.
     */
    @Nonnull
    public DownloadQueueConfig getQueueConfig() { return mQueueConfig; }

    @Nonnull
    public ServiceClient getServiceClient() {
        return mServiceClient;
    }

    @Nonnull
    public StorageHelper getStorageHelper() {
        return mStorageHelper;
    }
}
