/*
 * Collects the current device's screen, SIM, software and hardware features and uploads them to
 * the DCAPS service, recording each outcome in DCAPSConfig. The singleton must receive an
 * Application through initialize before registerDeviceCapabilitiesIfNeeded runs, because building
 * a capability snapshot reads the package manager and system services from it. Each registration
 * first runs shouldRegisterCapabilities, which checks the reporting flag, the user, connectivity,
 * the force flag, the error back-off window and the sync TTL, in that order. A successful upload
 * stores the snapshot and sync time, a failed response stores the error time, and those stored
 * values drive the next decision.
 */
package com.amazon.avod.capabilities;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.capabilities.dcaps.AVAndroidDeviceCapabilities;
import com.amazon.avod.capabilities.dcaps.DCAPSConfig;
import com.amazon.avod.capabilities.dcaps.DCAPSResponse;
import com.amazon.avod.capabilities.dcaps.DCAPSServiceClient;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.pinpoint.metrics.PinpointEventFactory;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.ReflectionUtils;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Device capabilities subsystem. When initialized, determines the device capabilities of the current device and reports them to the DCAPS service.
 */
public class DeviceCapabilities {
    /**
     * Gates registration on initialize; initialize starts it with a 30 second limit and completes
     * it right after storing the Application.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final NetworkConnectionManager mNetworkConnectionManager;
    private final DeviceProperties mDeviceProperties;
    private final PinpointEventFactory mPinpointEventFactory;
    private final DCAPSConfig mDCAPSConfig;
    private final Identity mIdentity;
    /**
     * Reflective wrapper around Display.getRealMetrics(DisplayMetrics), bound to the default
     * Display each time a snapshot is built.
     */
    private final ReflectionUtils.MethodWrapperFactory<Void> mGetRealDisplayMetricsMethod;
    private static final String FEATURE_BLUETOOTH_LE_API_18_AND_UP = "android.hardware.bluetooth_le";
    /**
     * Not final because it is only supplied by initialize; it stays null until then, so building a
     * snapshot earlier would fail on its first dereference.
     */
    private Application mApplication;

    /**
     * Used only by SingletonHolder; takes each collaborator from its own singleton and targets
     * getRealMetrics by reflection.
     */
    private DeviceCapabilities() {
        this(
                DeviceProperties.getInstance(),
                DCAPSConfig.getInstance(),
                Identity.getInstance(),
                NetworkConnectionManager.getInstance(),
                PinpointEventFactory.getInstance(),
                new ReflectionUtils.MethodWrapperFactory<Void>(
                        false,
                        Display.class,
                        "getRealMetrics",
                        DisplayMetrics.class
                        )
        );
    }

    @VisibleForTesting
    DeviceCapabilities(
            @Nonnull final DeviceProperties deviceProperties,
            @Nonnull final DCAPSConfig dcapsConfig,
            @Nonnull final Identity identity,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final PinpointEventFactory pinpointEventFactory,
            @Nonnull final ReflectionUtils.MethodWrapperFactory<Void> getRealDisplayMetricsMethod
            ) {
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mDCAPSConfig = Preconditions.checkNotNull(dcapsConfig, "dcapsConfig");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mPinpointEventFactory = Preconditions.checkNotNull(pinpointEventFactory, "pinpointEventFactory");
        mGetRealDisplayMetricsMethod = Preconditions.checkNotNull(getRealDisplayMetricsMethod, "getRealDisplayMetricsMethod");
    }

    /**
     * Gather the capabilities for the device.
     * @return a populated {@link AVAndroidDeviceCapabilities} object with the
     * capabilities of the device
     */
    private AVAndroidDeviceCapabilities determineAVAndroidDeviceCapabilities() {
        // A fresh DisplayMetrics is filled on every call, so each snapshot reflects the display at
        // that moment.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        return determineAVAndroidDeviceCapabilities(displayMetrics);
    }

    /**
     * @return The singleton DeviceCapabilities instance
     */
    @Nonnull
    public static DeviceCapabilities getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Determines whether the DCAPS service should be called. The DCAPS service will not be called if
     * reporting is disabled, no user is logged in, no network connection is available, the last
     * DCAPS error is within its TTL, or the time since the last DCAPS call is within some set
     * threshold or the device capabilities haven't changed.
     *
     * @param currentUser the current user, or null if no account is registered
     * @param forceUpload whether to force device capabilities registration
     * @return whether or not the app should call the DCAPS service
     */
    private boolean shouldRegisterCapabilities(@Nullable final User currentUser, final boolean forceUpload) {
        // Starts true and each branch may clear it; because the checks form an if/else chain, the
        // first one that fails decides the result.
        boolean shouldRegisterCapabilities = true;

        final long currentTimeMillis = System.currentTimeMillis();

        if (!mDCAPSConfig.isDCAPSReportingEnabled()) {
            DLog.logf("DCAPS reporting is not enabled. Ignoring request to report device capabilities");
            shouldRegisterCapabilities = false;
        } else if (currentUser == null) {
            DLog.logf("Not uploading to DCAPS: no account is registered");
            shouldRegisterCapabilities = false;
        } else if (!mNetworkConnectionManager.hasDataConnection()) {
            DLog.logf("Not uploading to DCAPS: no data connection available");
            shouldRegisterCapabilities = false;
        } else if (forceUpload) {
            DLog.logf("Uploading to DCAPS: forceUpload parameter was set");
        } else {
            final Optional<Long> lastDCAPSErrorTimeMillis = mDCAPSConfig.getLastDCAPSErrorTimeMillis();
            if (lastDCAPSErrorTimeMillis.isPresent()) {
                // Back-off example: an error at 1,000,000 ms with a 600,000 ms TTL ends the window
                // at 1,600,000 ms; at 1,200,000 ms 400,000 ms remain, so the upload is skipped.
                final long nextDCAPSErrorTimeMillis = lastDCAPSErrorTimeMillis.get() + mDCAPSConfig.getDCAPSErrorTTLMillis();
                final long timeUntilNextDCAPSErrorTimeMillis = nextDCAPSErrorTimeMillis - currentTimeMillis;
                if (timeUntilNextDCAPSErrorTimeMillis > 0) {
                    shouldRegisterCapabilities = false;
                }
            }
            if (shouldRegisterCapabilities) {
                final Optional<Long> lastDCAPSSyncTimeMillis = mDCAPSConfig.getLastDCAPSSyncTimeMillis();
                // With no recorded sync time the upload goes ahead whatever was last uploaded.
                if (!lastDCAPSSyncTimeMillis.isPresent()) {
                    DLog.logf("Uploading to DCAPS: we have never reported data to DCAPS");
                } else {
                    final long dcapsSyncTTLMillis = mDCAPSConfig.getDCAPSSyncTTLMillis();
                    // Negative means the TTL has passed: synced at 0 with a 3,600,000 ms TTL, at
                    // 4,000,000 ms this is -400,000 ms, logged as about 6 minutes overdue.
                    final long timeUntilNextDCAPSSyncMillis = lastDCAPSSyncTimeMillis.get() + dcapsSyncTTLMillis - currentTimeMillis;
                    // Past the TTL, an upload also needs a stored last upload that differs from a
                    // freshly built snapshot; an equal snapshot, or none stored, falls to the else
                    // branch, skips the upload and logs a negative minutes-left value.
                    if (timeUntilNextDCAPSSyncMillis < 0
                            && mDCAPSConfig.getLastDCAPSUpload().isPresent() && !mDCAPSConfig.getLastDCAPSUpload().get().equals(determineAVAndroidDeviceCapabilities())) {
                        DLog.logf("Uploading to DCAPS: Found difference in local device capabilities metadata and current data past TTL by %s minutes (TTL = %s minutes)",
                                TimeUnit.MILLISECONDS.toMinutes(-timeUntilNextDCAPSSyncMillis),
                                TimeUnit.MILLISECONDS.toMinutes(dcapsSyncTTLMillis));
                    } else {
                        shouldRegisterCapabilities = false;
                        DLog.logf(
                                "Not uploading to DCAPS: current data within TTL, %s minutes left (TTL = %s minutes)",
                                TimeUnit.MILLISECONDS.toMinutes(timeUntilNextDCAPSSyncMillis),
                                TimeUnit.MILLISECONDS.toMinutes(dcapsSyncTTLMillis)
                        );
                    }
                }
            }
        }

        return shouldRegisterCapabilities;
    }

    /**
     * Requires initialize to have run, since the first step dereferences mApplication.
     */
    @VisibleForTesting AVAndroidDeviceCapabilities determineAVAndroidDeviceCapabilities(@Nonnull final DisplayMetrics displayMetrics) {
        final PackageManager packageManager = mApplication.getPackageManager();
        final WindowManager windowManager = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        // Fills displayMetrics in place with the real display size through the reflective
        // getRealMetrics call.
        mGetRealDisplayMetricsMethod.createForInstance(display).call(displayMetrics);

        /*
         * displayMetrics holds the real (unscaled) display size. Width and height values are
         * swapped when the height exceeds the width.
         */
        final int screenWidthPixels = displayMetrics.widthPixels;
        final int screenHeightPixels = displayMetrics.heightPixels;
        final float xDpi = displayMetrics.xdpi;
        final float yDpi = displayMetrics.ydpi;
        // Float division, so a zero density gives infinity or NaN instead of throwing.
        final float screenWidthInches = screenWidthPixels / xDpi;
        final float screenHeightInches = screenHeightPixels / yDpi;
        // Drives the swaps below so the reported width is always the larger side: 1080x1920
        // metrics give isLandscape true, reporting width 1920 px and height 1080 px, with
        // densities and inch sizes swapped to match.
        final boolean isLandscape = screenHeightPixels > screenWidthPixels;
        final TelephonyManager telephonyManager = (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);

        // The app major version is reported as the software version.
        final int softwareVersion = mDeviceProperties.getAppMajorVersion();

        // Bundles the metadata, software and hardware sections, and passes the software version
        // again as a separate argument.
        return new AVAndroidDeviceCapabilities(
            // Metadata
            AVAndroidDeviceCapabilities.Metadata.newBuilder()
                .manufacturer(
                        mDeviceProperties.getManufacturer()
                )
                .model(
                        mDeviceProperties.getModel()
                )
                .deviceTypeId(mDeviceProperties.getDeviceTypeId())
                .displayWidthBucket(
                        mDeviceProperties.getScreenWidthBucket()
                )
                .displayDensityBucket(
                        mDeviceProperties.getScreenDensityBucket()
                )
                .displayWidthInches(
                        isLandscape ? screenHeightInches : screenWidthInches
                )
                .displayWidthPixels(
                        isLandscape ? screenHeightPixels : screenWidthPixels
                )
                .displayDensityX(
                        isLandscape ? yDpi : xDpi
                )
                .displayHeightInches(
                        isLandscape ? screenWidthInches : screenHeightInches
                )
                .displayHeightPixels(
                        isLandscape ? screenWidthPixels : screenHeightPixels
                )
                .displayDensityY(
                        isLandscape ? xDpi : yDpi
                )
                .simCountryIso(
                        telephonyManager.getSimCountryIso()
                )
                .simOperator(
                        telephonyManager.getSimOperator()
                )
                .simOperatorName(
                        telephonyManager.getSimOperatorName()
                )
                .build(),
            // Software
            AVAndroidDeviceCapabilities.Software.newBuilder()
                .topLevelClient(
                        mDeviceProperties.getTopLevelClient()
                )
                .apiLevel(
                        mDeviceProperties.getApiLevel()
                )
                .osVersion(
                        mDeviceProperties.getOSVersion()
                )
                .osFlavor(
                        mDeviceProperties.getOSFlavor()
                )
                .softwareVersion(softwareVersion)
                .build(),
            // Hardware
            AVAndroidDeviceCapabilities.Hardware.newBuilder()
                .chipset(
                        mDeviceProperties.getChipSet()
                )
                .bluetooth(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
                )
                .bluetooth_le(
                        packageManager.hasSystemFeature(FEATURE_BLUETOOTH_LE_API_18_AND_UP)
                )
                .location(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
                )
                .location_gps(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                )
                .location_network(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
                )
                .telephony(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                )
                .telephony_cdma(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)
                )
                .telephony_gsm(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)
                )
                .wifi(
                        packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)
                )
                .build(),
            softwareVersion
        );
    }

    /**
     * Initializes the DeviceCapabilities instance.
     *
     * @param application The application used to query the capabilities of the current device.
     */
    public void initialize(@Nonnull final Application application) {
        // The latch is started before mApplication is assigned and completed only after it; a null
        // application throws between the two, so complete is never reached.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        mApplication = Preconditions.checkNotNull(application, "application");
        mInitializationLatch.complete();
    }

    @SafeBeforeInitialization
    public void onServiceErrorDueToLackOfDeviceCapabilities() {
        // Touches only DCAPSConfig and never mApplication, so it does not depend on initialize.
        mDCAPSConfig.invalidateLastDCAPSSyncTimeMillis();
    }

    /**
     * Registers the device capabilities if necessary.
     *
     * @param forceUpload Indicates whether to force a device capabilities registration.
     */
    public void registerDeviceCapabilitiesIfNeeded(final boolean forceUpload) {
        // Locking the instance keeps two callers from both passing the TTL checks and uploading at
        // once, and keeps the config timestamps updated in step with each decision.
        synchronized (this) {
            // Runs before anything below reaches determineAVAndroidDeviceCapabilities, which
            // dereferences mApplication.
            mInitializationLatch.checkInitialized();

            final Optional<User> userOptional = mIdentity.getHouseholdInfo().getCurrentUser();
            // An absent user becomes null, which shouldRegisterCapabilities treats as no
            // registered account.
            if (shouldRegisterCapabilities(userOptional.orNull(), forceUpload)) {
                final DCAPSServiceClient dcapsServiceClient = new DCAPSServiceClient();

                try {
                    // The snapshot is built here and built again on success below, so the stored
                    // last upload is a second reading rather than the exact object sent.
                    final DCAPSResponse dcapsResponse = dcapsServiceClient
                            .registerDeviceCapabilities(
                                    determineAVAndroidDeviceCapabilities(),
                                    userOptional
                    );

                    if (dcapsResponse.wasSuccessful()) {
                        mDCAPSConfig.updateLastDCAPSUpload(determineAVAndroidDeviceCapabilities());
                        mPinpointEventFactory.reportDeviceCapabilitiesEvent(dcapsResponse.getCapabilitySetId());
                        DLog.logf("Successfully uploaded data to DCAPS. Capability set ID: %s",
                                DLog.maskString(dcapsResponse.getCapabilitySetId().orNull()));
                        // Sync time is recorded only on success, restarting the sync TTL for the
                        // next decision.
                        mDCAPSConfig.updateLastDCAPSSyncTimeMillis();
                    } else {
                        if (dcapsResponse.getErrorData().isPresent()) {
                            DLog.warnf("Failed to upload data to DCAPS: Code = %s, Message = %s, Details = %s",
                                    dcapsResponse.getErrorData().get().getCode(),
                                    dcapsResponse.getErrorData().get().getMessage(),
                                    dcapsResponse.getErrorData().get().getDetails()
                            );
                        }
                        // Any unsuccessful response, with or without error data, starts the error
                        // back-off window checked in shouldRegisterCapabilities.
                        mDCAPSConfig.updateLastDCAPSErrorTimeMillis();
                    }
                } catch (final RequestBuildException e) {
                    // Build and execution exceptions are only logged; neither timestamp is
                    // updated, so the next call is not held back by the error window.
                    DLog.exceptionf(e, "Error building DCAPS request");
                } catch (final BoltException e) {
                    DLog.exceptionf(e, "Error executing DCAPS request: %s", e.getCause());
                }
            }
        }
    }

    /**
     * Delegates to the latch, letting other threads wait until initialize has completed it.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * INSTANCE is created on the first getInstance call, and JVM class initialization ensures that
     * happens once.
     */
    private static class SingletonHolder {
        private static final DeviceCapabilities INSTANCE = new DeviceCapabilities();
    }
}
