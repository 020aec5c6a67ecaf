/*
 * Deletes all stored DRM licenses and resets the licensing service's state in two situations. The
 * first is once at startup, when the storage helper reports that app data was cleared. The second
 * is whenever a user is invalidated while the current Android user is the device owner.
 * initialize() submits the startup check to the executor and registers the identity listener. Both
 * paths end in resetDrmForcibly(), which runs on the executor and holds this object's monitor, so
 * a deletion and its state reset are never interleaved with another reset.
 */
package com.amazon.avod.drm;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.platform.AndroidOwnerChecker;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Deletes all DRM licenses and resets the DRM state when the app data has been cleared on startup,
 * or when a user is invalidated while the user is the device owner.
 */
@Singleton
public class DrmLicenseCleaner implements MediaComponent {
    private final BaseDrmSystem mDrmSystem;
    private final PlayReadyLicensingService mLicensingService;
    private final ExecutorService mExecutor;
    private final AndroidOwnerChecker mOwnerChecker;
    private final StorageHelper mStorageHelper;
    private final AndroidIdentity mIdentity;

    @Inject
    public DrmLicenseCleaner(@Nonnull final BaseDrmSystem drmSystem,
                             @Nonnull final PlayReadyLicensingService licensingService,
                             @Nonnull final ExecutorService executor) {
        // Production constructor. It takes the identity and storage helper from singletons and
        // creates its own owner checker.
        this(drmSystem, MediaSystemSharedDependencies.getInstance().getIdentity(), licensingService, executor,
                new AndroidOwnerChecker(), StorageHelper.getInstance());
    }

    @VisibleForTesting
    DrmLicenseCleaner(@Nonnull final BaseDrmSystem drmSystem,
                      @Nonnull final AndroidIdentity identity,
                      @Nonnull final PlayReadyLicensingService licensingService,
                      @Nonnull final ExecutorService executor,
                      @Nonnull final AndroidOwnerChecker ownerChecker,
                      @Nonnull final StorageHelper storageHelper) {
        mDrmSystem = checkNotNull(drmSystem, "drmSystem");
        mIdentity = checkNotNull(identity, "identity");
        mLicensingService = checkNotNull(licensingService, "licensingService");
        mExecutor = checkNotNull(executor, "executor");
        mOwnerChecker = checkNotNull(ownerChecker, "ownerChecker");
        mStorageHelper = checkNotNull(storageHelper, "storageHelper");
    }

    @Override
    public void initialize() {
        // The startup check is only submitted here, so initialize() returns without waiting for
        // it. The listener is registered right afterwards, so an invalidation can queue a reset
        // alongside the startup one, and their relative order depends on the executor.
        synchronized (this) {
            resetDrmIfNecessary();

            mIdentity.getIdentityChangeBroadcaster().addListener(mAccountChangeListener);
        }
    }

    private void resetDrmForcibly() {
        synchronized (this) {
            // Licenses are deleted before the licensing service is reset. Holding the monitor
            // keeps the startup reset and an invalidation reset from running these two steps at
            // the same time.
            mDrmSystem.deleteAllLicenses();
            mLicensingService.resetState();
        }
    }

    private void resetDrmIfNecessary() {
        synchronized (this) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mStorageHelper.runIfClearedDataOnAppStartup(new Runnable() {
                        @Override
                        public void run() {
                            DLog.logf("App data has been cleared: deleting all DRM licenses and resetting DRM state");
                            // Waits for identity initialization to finish and ignores interrupts
                            // while doing so, so this executor task can block until identity is
                            // ready.
                            mIdentity.waitOnInitializationUninterruptibly();
                            resetDrmForcibly();
                        }
                    });
                }
            });
        }
    }

    @VisibleForTesting
    final IdentityChangeListener mAccountChangeListener = new IdentityChangeListener() {
        @Override
        public void onUserInvalidated(@Nonnull final String userId) {
            // The owner check runs on the thread that delivers the callback. Invalidations while a
            // non-owner user is active are ignored, and userId itself is never used.
            if (mOwnerChecker.isUserDeviceOwner()) {
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        DLog.logf("App clean up required; resetting DRM state");
                        resetDrmForcibly();
                    }
                });
            }
        }
    };
}
