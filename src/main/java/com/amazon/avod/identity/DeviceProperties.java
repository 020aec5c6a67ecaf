package com.amazon.avod.identity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.framework.R;
import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.identity.auth.device.api.DeviceDataKeys;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Singleton class uses for resolving device-specific properties like DSN and device type id, and
 * for tracking whether certain HW/SW components are available on The device
 */
public class DeviceProperties implements DeviceIdentity {

    public static final String AIV_TEST_PLAYER_PACKAGE_NAME = "com.amazon.avod.playback.testapp";

    public static final String AIV_PLAYREADY_LICENSE_TOOL_PACKAGE_NAME = "com.amazon.avod.licensetool";

    // Digit counts of the minor version and the trailing debug/release part of the package version code.
    private static final int MINOR_VERSION_LENGTH = 4;
    private static final int DEBUG_RELEASE_LENGTH = 2;

    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    private static final String CHIPSET = Build.BOARD;

    private static final String OS_FLAVOR = Build.BRAND;

    private static final String INSTRUCTION_SET = Build.CPU_ABI;

    private static final String OS_BUILD_ID = Build.FINGERPRINT;

    private static final String OS_VERSION = Build.VERSION.RELEASE;

    private static final String MANUFACTURER = Build.MANUFACTURER;

    private static final String MODEL = Build.MODEL;

    /**
     * Manufacturer and model joined by a single space, fixed when the class loads.
     */
    private static final String CANONICAL_MODEL = MANUFACTURER + " " + MODEL;

    private static final int API_LEVEL = Build.VERSION.SDK_INT;

    private static final String[] BUILD_EXTRA_PROPERTIES = new String[]{
            Build.BOOTLOADER,
            Build.CPU_ABI,
            Build.CPU_ABI2,
            Build.FINGERPRINT,
            Build.HARDWARE,
            Build.HOST,
            Build.RADIO,
    };

    /**
     * skipNulls drops Build fields that are null on this device instead of writing "null". The
     * string is built once, when the class loads.
     */
    private static final String EXTRA_LOGGING_INFO = Joiner.on(", ").skipNulls().join(BUILD_EXTRA_PROPERTIES);

    private final DevicePropertiesConfig mDevicePropertiesConfig = DevicePropertiesConfig.getInstance();

    /** Initialization barrier to guard initialization state and ensure thread-safe init. */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);


    private PackageInfo mPackageInfo;
    private String mATVClientVersion;
    private String mDeviceId;
    private String mDeviceTypeId;
    private Device mDevicePlatform;
    private String mScreenWidthBucket;
    private String mScreenDensityBucket;
    private boolean mCompressedTextureSupported;
    private boolean mIsFireTablet;
    private boolean mIsFireTv;
    private boolean mIsEcho;
    private boolean mIsThirdParty;
    private boolean mIsPositanoClient;
    private String mTopLevelClient;

    /**
     * True only when the current values came from the last-seen cache and still need checking
     * against MAP.
     */
    private boolean mRequiresRefreshFromMap;

    private boolean mIsKidsEditionDevice;

    /**
     * Tasks waiting for initialization. The set is guarded by synchronizing on the set itself.
     */
    private final Set<Runnable> mPostInitializationTasks = Sets.newHashSet();

    /**
     * Trivial class used to hold the (many) parameters required by {@link #initialize}.
     */
    //CHECKSTYLE:OFF HiddenFieldCheck
    public static class InitParams {

        @Nonnull private final Context mContext;
        private final String mScreenWidthBucket;
        private final String mScreenDensityBucket;
        private final boolean mCompressedTextureSupported;
        private final String mTopLevelClient;

        /**
         * @param context the environment context
         * @param screenWidthBucket the width bucketing of the screen
         * @param screenDensityBucket the density bucketing of the screen
         * @param compressedTextureSupported true if compressed textures are supported
         * @param topLevelClient The name of the top level client
         */
        public InitParams(@Nonnull final Context context, @Nonnull final String screenWidthBucket,
        		@Nonnull final String screenDensityBucket, final boolean compressedTextureSupported,
        		@Nonnull final String topLevelClient) {
            // Null strings are rejected here, so the getters below, and the DeviceProperties
            // fields copied from them, are never null.
            mContext = Preconditions.checkNotNull(context, "context");
            mScreenWidthBucket = Preconditions.checkNotNull(screenWidthBucket, "screenWidthBucket");
            mScreenDensityBucket = Preconditions.checkNotNull(screenDensityBucket, "screenDensityBucket");
            mCompressedTextureSupported = compressedTextureSupported;
            mTopLevelClient = Preconditions.checkNotNull(topLevelClient, "topLevelClient");
        }

        /**
         * @return the context
         */
        @Nonnull
        public Context getContext() {
            return mContext;
        }

        /**
         * @return the screenDensityBucket
         */
        @Nonnull
        public String getScreenDensityBucket() {
            return mScreenDensityBucket;
        }

        /**
         * @return the screenWidthBucket
         */
        @Nonnull
        public String getScreenWidthBucket() {
            return mScreenWidthBucket;
        }

        /**
         * @return the topLevelClient
         */
        @Nonnull
        public String getTopLevelClient() {
            return mTopLevelClient;
        }

        /**
         * @return the compressedTextureSupported
         */
        public boolean isCompressedTextureSupported() {
            return mCompressedTextureSupported;
        }
    }
    //CHECKSTYLE:ON HiddenFieldCheck

    /**
     * This class provides a way to lazily instantiate our {@link DeviceProperties} instance in a
     * thread-safe enough manner.
     */
    @VisibleForTesting
    /* package */ static class SingletonHolder {
        /**
         * The field is volatile so that a replacement made through setInstance is seen by other
         * threads. The holder class, and with it the first instance, is initialized on the first
         * getInstance() call.
         */
        private static volatile DeviceProperties sInstance = new DeviceProperties();
    }

    private static String generateFakeDSN() {
        // A random UUID with its four dashes removed, leaving 32 lowercase hex characters. Every
        // call returns a new value.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Gets the application's singleton instance.
     *
     * @return the instance
     */
    @Nonnull
    public static DeviceProperties getInstance() {
        return SingletonHolder.sInstance;
    }

    private void initializeDataFromMAP(@Nonnull final Context context) throws InitializationException {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "DeviceProperties:MAPInit");
        // Blocks, without reacting to interrupts, until MAP initialization finishes. The data
        // store lookups below depend on it.
        AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
        Profiler.endTrace(traceKey);

        final DeviceDataStore deviceDataStore = DeviceDataStore.getInstance(context);
        final String packageName = context.getPackageName();

        // The device type ID is resolved to a Device before the DSN is read, because
        // retrieveDeviceId checks mDevicePlatform and branches on it.
        mDeviceTypeId = retrieveDeviceTypeId(deviceDataStore, packageName);
        final Optional<Device> resolvedDevice = Device.resolve(context, mDeviceTypeId);
        if (!resolvedDevice.isPresent()) {
            throw new InitializationException(InitializationErrorCode.UNSUPPORTED_DEVICE_TYPE_ID,
                    String.format("Device type ID is not supported by this application version: %s. "
                                    + "Attempted to resolve DTID with packageName (%s) and packageDeviceTypeIdKey (%s)",
                            mDeviceTypeId,
                            packageName,
                            DeviceDataKeys.getDeviceTypeKeyForPackage(packageName)));
        }
        mDevicePlatform = resolvedDevice.get();
        mIsKidsEditionDevice = context.getResources().getBoolean(R.bool.isFireTablet) && isKidsEditionDevice(deviceDataStore);
        mDeviceId = retrieveDeviceId(deviceDataStore, packageName);

        // The cache is written only after every lookup above has succeeded, so a throw leaves the
        // previous last-seen values in place.
        mDevicePropertiesConfig.setLastSeenDevicePropertiesInfo(mDeviceTypeId, mDeviceId, mIsKidsEditionDevice);
    }

    /**
     * Read failures are logged and treated as not Kids Edition rather than failing initialization.
     */
    private boolean isKidsEditionDevice(@Nonnull final DeviceDataStore deviceDataStore) {
        boolean isKidsEditionDevice = false;
        try {
            final String fromDDS = deviceDataStore.getValue("ke_device");
            DLog.logf("Kids Edition(KET) flag = %s", fromDDS);
            // parseBoolean yields false for null and for anything other than "true" in any letter
            // case, so a missing flag means not Kids Edition.
            isKidsEditionDevice = Boolean.parseBoolean(fromDDS);
        } catch (final DeviceDataStoreException  e) {
            DLog.warnf("Reading KET information from DDS resulted in exception: %s. Indicating non-KET", e.getMessage());
        }

        return isKidsEditionDevice;
    }

    @OnlyForTesting
    public static void resetInstance() {
        DeviceProperties.setInstance(new DeviceProperties());
    }

    @OnlyForTesting
    public static void setInstance(@Nonnull final DeviceProperties deviceProperties) {
        Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        SingletonHolder.sInstance = deviceProperties;
    }

    /**
     * Retrieve the DSN from the DataStore.
     * @throws InitializationException If the DSN cannot be read from the DataStore.
     */
    @Nonnull
    private String retrieveDeviceId(@Nonnull final DeviceDataStore store, @Nonnull final String packageName) throws InitializationException {
        Preconditions.checkNotNull(mDevicePlatform, "Device platform must be initialized prior to DSN");
        Preconditions.checkNotNull(store, "deviceDataStore");
        Preconditions.checkNotNull(packageName, "packageName");
        String deviceId;
        // The test player and the license tool always get a freshly generated DSN, so their device
        // ID changes on every initialization from MAP.
        final boolean isTestApplication = AIV_TEST_PLAYER_PACKAGE_NAME.equals(packageName);
        final boolean isPlaybackLicenseToolApplication = AIV_PLAYREADY_LICENSE_TOOL_PACKAGE_NAME.equals(packageName);
        if (isTestApplication || isPlaybackLicenseToolApplication) {
            deviceId = generateFakeDSN();
        } else {
            // Only this platform tolerates a missing DSN: a store exception or a null value yields
            // a generated ID instead of UNKNOWN_DEVICE_ID.
            final boolean supportsGroverUnregisterUseCase = mDevicePlatform == Device.ThirdParty_GroverPreInstall;
            try {
                deviceId = store.getValue("Device Serial Number");
            } catch (final DeviceDataStoreException e) {
                if (supportsGroverUnregisterUseCase) {
                    deviceId = null;
                } else {
                    throw new InitializationException(
                            InitializationErrorCode.UNKNOWN_DEVICE_ID,
                            String.format("Unable to reteive the DeviceId from the DeviceDataStore on %s device",
                                    mDevicePlatform),
                            e);
                }
            }
            if (deviceId == null) {
                if (supportsGroverUnregisterUseCase) {
                    DLog.logf("Generating fake DSN for %s device (de-registered Grover use case)", mDevicePlatform);
                    deviceId = generateFakeDSN();
                } else {
                    throw new InitializationException(
                            InitializationErrorCode.UNKNOWN_DEVICE_ID,
                            String.format("Unable to reteive the DeviceId from the DeviceDataStore on %s device",
                                    mDevicePlatform));
                }
            }
        }
        return deviceId;
    }

    /**
     * Retrieve the device type id from the DataStore.
     * @param deviceDataStore The data store to retrieve the id from.
     * @param packageName The name of the running package.
     * @throws InitializationException Thrown if the device type id couldn't be retrieved from the DataStore.
     */
    @Nonnull
    private String retrieveDeviceTypeId(@Nonnull final DeviceDataStore deviceDataStore, @Nonnull final String packageName)
            throws InitializationException {
        Preconditions.checkNotNull(deviceDataStore, "deviceDataStore");
        Preconditions.checkNotNull(packageName, "packageName");
        // Use the package-specific device type ID key to retrieve the device type ID for third-party
        // clients and fall back to using the one central to this package if a package-specific
        // one can't be found.
        final String packageDeviceTypeIdKey = DeviceDataKeys.getDeviceTypeKeyForPackage(packageName);
        String deviceTypeId;
        final boolean isTestApplication = AIV_TEST_PLAYER_PACKAGE_NAME.equals(packageName);
        final boolean isPlaybackLicenseToolApplication = AIV_PLAYREADY_LICENSE_TOOL_PACKAGE_NAME.equals(packageName);
        if (isTestApplication || isPlaybackLicenseToolApplication) {
            // use AIVTestPlayer device type id on test builds
            deviceTypeId = "A43PXU4ZN2AL1";
        } else {
            // A store exception on either lookup ends the search at once. The central "DeviceType"
            // key is tried only when the package-specific key returns null.
            try {
                deviceTypeId = deviceDataStore.getValue(packageDeviceTypeIdKey);
                DLog.logf("Used packageDeviceTypeIdKey: (%s) to set result: (%s)", packageDeviceTypeIdKey, deviceTypeId);

                if (deviceTypeId == null) {
                    deviceTypeId = deviceDataStore.getValue("DeviceType");
                    DLog.logf("Result was null. Used central DTID (%s) to set result: (%s)", "DeviceType", deviceTypeId);
                }
                if (deviceTypeId == null) {
                    throw new InitializationException(
                            InitializationErrorCode.UNKNOWN_DEVICE_TYPE_ID,
                            String.format("Retrieved null DeviceTypeId from the DeviceDataStore on %s device", Build.MANUFACTURER));
                }
            } catch (final DeviceDataStoreException e) {
                throw new InitializationException(
                        InitializationErrorCode.UNKNOWN_DEVICE_TYPE_ID,
                        String.format("Retrieved null DeviceTypeId from the DeviceDataStore on %s device", Build.MANUFACTURER),
                        e);
            }
        }
        return deviceTypeId;
    }

    @SafeBeforeInitialization
    public int getApiLevel() {
        return API_LEVEL;
    }

    @SafeBeforeInitialization
    public String getCanonicalModel() {
        return CANONICAL_MODEL;
    }

    @SafeBeforeInitialization
    public String getChipSet() {
        return CHIPSET;
    }

    @SafeBeforeInitialization
    public String getExtraLoggingInfo() {
        return EXTRA_LOGGING_INFO;
    }

    @SafeBeforeInitialization
    public String getFirmwareVersion() {
        return OS_BUILD_ID;
    }

    @SafeBeforeInitialization
    public String getInstructionSet() {
        return INSTRUCTION_SET;
    }

    @SafeBeforeInitialization
    public String getManufacturer() {
        return MANUFACTURER;
    }

    @SafeBeforeInitialization
    public String getModel() {
        return MODEL;
    }

    @SafeBeforeInitialization
    public String getOSFlavor() {
        return OS_FLAVOR;
    }

    @SafeBeforeInitialization
    public String getOSVersion() {
        return OS_VERSION;
    }

    /** Returns true if the DRM issue is persisting and this device type is one of the impacted ones; otherwise false. */
    public boolean hasDrmIssueOnDevice() {
        final ImmutableSet<String> impactedDevices = ImmutableSet.of(
                "A1C66CX2XD756O",
                "A1Q7QCGNMXAKYW",
                "A1ZB65LA390I4K");

        // The server switch defaults to true, so the listed device types report the issue until
        // the server says otherwise. Before initialization mDeviceTypeId is null, and
        // ImmutableSet.contains returns false for it.
        return mDevicePropertiesConfig.getDrmIssuePersists() &&
                impactedDevices.contains(mDeviceTypeId);
    }

    /**
     * Initializes the Device Properties from the cached last-seen values or from MAP, and from the input parameters.
     * Either this function, or {@link #waitOnInitialized()} must be called before calling
     * any of the get* methods of DeviceProperties.
     * @param initParams Parameters required for initialization.
     * @throws InitializationException If initialization failed.
     */
    public void initialize(@Nonnull final InitParams initParams) throws InitializationException {
        Preconditions.checkNotNull(initParams, "initParams");
        // The latch is started before any field is written. Getters guarded by checkInitialized()
        // stay unavailable until complete() below.
        mInitializationLatch.start(120L, TimeUnit.SECONDS);

        final String packageName = initParams.mContext.getPackageName();
        // This is checked first because the package name selects the device type key and the
        // test-package branches.
        if (packageName == null) {
            throw new InitializationException(InitializationErrorCode.NULL_PACKAGE_NAME,
                    "ATV PackageName is null. Unable to continue with device initialization.");
        }
        DLog.logf("ATV PackageName: %s", packageName);

        try {
            mPackageInfo = initParams.mContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            DLog.warnf("Couldn't read package version");
        }

        // A missing package or versionName falls back to DEFAULT_VERSION_NAME. In that case
        // mPackageInfo may stay null, and getAppVersion then uses "1" as its minor part.
        mATVClientVersion = mPackageInfo != null && mPackageInfo.versionName != null ? mPackageInfo.versionName : DEFAULT_VERSION_NAME;
        DLog.logf("ATV Client Version: %s", mATVClientVersion);

        final Optional<String> deviceTypeId = mDevicePropertiesConfig.getLastSeenDeviceTypeId();
        final Optional<String> deviceId = mDevicePropertiesConfig.getLastSeenDeviceId();
        final boolean isKidsEditionDevice = mDevicePropertiesConfig.getLastSeenIsKidsEditionTablet();

        // This is reset so that a repeated initialize() takes the cache path only if this run's
        // cached values resolve. The cache is used only when both IDs are present and the cached
        // device type ID still resolves to a Device. Otherwise everything is read from MAP below.
        mRequiresRefreshFromMap = false;
        if (deviceTypeId.isPresent() && deviceId.isPresent()) {
            mDeviceTypeId = deviceTypeId.get();
            final Optional<Device> resolvedDevice = Device.resolve(initParams.mContext, mDeviceTypeId);
            if (resolvedDevice.isPresent()) {
                mDevicePlatform = resolvedDevice.get();
                mIsKidsEditionDevice = isKidsEditionDevice;
                mDeviceId = deviceId.get();
                // Marks the values as cache-sourced so that refreshDataFromMAP later checks them
                // against MAP. Values read straight from MAP never need that check.
                mRequiresRefreshFromMap = true;
            }
        }

        if (!mRequiresRefreshFromMap) {
            initializeDataFromMAP(initParams.mContext);
        }

        final Resources resources = initParams.mContext.getResources();
        mIsFireTablet = resources.getBoolean(R.bool.isFireTablet);
        mIsFireTv = resources.getBoolean(R.bool.isFireTv);
        mIsEcho = resources.getBoolean(R.bool.isEcho);
        mIsThirdParty = resources.getBoolean(R.bool.isThirdParty);
        mIsPositanoClient = resources.getBoolean(R.bool.isPositanoClient);

        verifyOnlyOneDeviceTypeIsSet(mIsFireTablet, mIsFireTv, mIsEcho, mIsThirdParty);

        DLog.logf("Finished initializing deviceProperties from %s. deviceTypeId=%s, deviceId=%s, devicePlatform=%s",
                mRequiresRefreshFromMap ? "Cache" : "MAP",
                mDeviceTypeId,
                DLog.maskString(mDeviceId),
                mDevicePlatform);

        // Initialize version properties which relies on the initialization of DeviceProperties
        VersionProperties.getInstance().waitForInitializationUninterruptibly();

        mScreenDensityBucket = initParams.getScreenDensityBucket();
        mScreenWidthBucket = initParams.getScreenWidthBucket();
        mCompressedTextureSupported = initParams.isCompressedTextureSupported();
        mTopLevelClient = initParams.getTopLevelClient();
        // complete() comes after every field is assigned, so guarded getters never see a partial
        // state.
        mInitializationLatch.complete();
        DLog.devf("Finished initializing DeviceProperties");

        // This runs after complete() and under the same lock that addPostInitializationTask takes,
        // so each queued task runs exactly once. A task added before the drain waits in the set;
        // one added after it sees isInitialized() as true and runs at once. Tasks run on the
        // initializing thread while the lock is held, in HashSet order. The same Runnable added
        // twice runs only once.
        synchronized (mPostInitializationTasks) {
            for (final Runnable runnable : mPostInitializationTasks) {
                runnable.run();
            }
            mPostInitializationTasks.clear();
        }
    }

    /**
     * Exactly one of the flags passed in must be set. This fails as soon as a second flag is true,
     * and again at the end if none is. The Positano flag is not passed, so it may be combined with
     * any device type.
     */
    private void verifyOnlyOneDeviceTypeIsSet(final boolean... deviceTypes) {
        int enabledDeviceTypeCount = 0;
        for (final boolean deviceType : deviceTypes) {
            if (deviceType) {
                enabledDeviceTypeCount++;
            }

            if (enabledDeviceTypeCount > 1) {
                Preconditions2.fail("More than one device type boolean was set to true in the top level client's config.xml");
            }
        }

        if (enabledDeviceTypeCount == 0) {
            Preconditions2.fail("No device type boolean was set in the top level client's config.xml");
        }
    }

    /** Returns the app version with a 4 digit minor version. */
    public int getAppVersion() {
        // Builds the version by appending the minor digits of versionCode to the major version.
        // Example: versionCode 123456789 has nine digits, so substring(3, 7) keeps "4567",
        // dropping the two trailing debug/release digits and everything before the minor part.
        // With major version 3 the result is parseInt("34567") = 34567. A versionCode of fewer
        // than six digits gives a negative start index, and substring throws. Leading zeros in the
        // minor part survive the concatenation, so "0012" gives 30012. When mPackageInfo is null,
        // "1" is appended instead.
        return Integer.parseInt(getAppMajorVersion() + (null == mPackageInfo ? "1" : Integer.toString(mPackageInfo.versionCode)
                .substring(Integer.toString(mPackageInfo.versionCode).length() - MINOR_VERSION_LENGTH - DEBUG_RELEASE_LENGTH,
                        Integer.toString(mPackageInfo.versionCode).length() - DEBUG_RELEASE_LENGTH)));
    }

    /** Returns the app major version. */
    @Override
    public int getAppMajorVersion() {
        return VersionProperties.getInstance().getVersionNumber();
    }

    /**
     * @return whether device is ATV client
     */
    public boolean isAmazonDevice() {
        mInitializationLatch.checkInitialized();
        return isFireTablet() || isFireTv() || isEcho();
    }

    /**
     * @return whether or not compressed textures are supported
     */
    @Override
    public boolean isCompressedTextureSupported() {
        mInitializationLatch.checkInitialized();
        return mCompressedTextureSupported;
    }

    /**
     * Gets the deviceId of the device.
     *
     * @return the deviceId.
     */
    @Override
    public String getDeviceId() {
        mInitializationLatch.checkInitialized();
        return mDeviceId;
    }

    /**
     * Gets the deviceId of the device before the class has been initialized.
     *
     * @return the deviceId or default value.
     */
    @SafeBeforeInitialization
    public Optional<String> getDeviceIdBeforeInit() {
        // Before initialization completes, this may be absent or may already hold the cached value
        // when initialize() has taken the cache path.
        return Optional.fromNullable(mDeviceId);
    }

    @SafeBeforeInitialization
    public Optional<String> getDeviceNameBeforeInit() {
        return mDevicePlatform != null ? Optional.of(mDevicePlatform.name()) : Optional.<String>absent();
    }

    /**
     * Gets the upstream client version of the device. For SDK-based clients, the
     * client version is the app version. For native-based clients, the client version
     * is the package version as specified in the Android manifest.
     *
     * @return the client version.
     */
    @Override
    @Nonnull
    public String getATVClientVersion() {
        mInitializationLatch.checkInitialized();
        return mATVClientVersion;
    }

    /**
     * Gets the deviceTypeId of the device.
     *
     * @return the deviceTypeId.
     */
    @Override
    public String getDeviceTypeId() {
        mInitializationLatch.checkInitialized();
        return mDeviceTypeId;
    }

    /**
     * Gets the deviceTypeId of the device before the class has been initialized.
     *
     * @return the deviceTypeId or default value.
     */
    @SafeBeforeInitialization
    public Optional<String> getDeviceTypeIdBeforeInit() {
        return Optional.fromNullable(mDeviceTypeId);
    }

    /**
     * Gets the possibly cached {@link Device}, which is valid if {@link #isInitialized()} returns true.
     *
     * @return The Device
     */
    @Nonnull
    public Device getDevice() {
        mInitializationLatch.checkInitialized();
        return mDevicePlatform;
    }

    /**
     * @return whether player is running on firetablet
     */
    public boolean isFireTablet() {
        mInitializationLatch.checkInitialized();
        return mIsFireTablet;
    }

    /**
     * @return whether player is running on fire tv
     */
    public boolean isFireTv() {
        mInitializationLatch.checkInitialized();
        return mIsFireTv;
    }

    public boolean isEcho() {
        mInitializationLatch.checkInitialized();
        return mIsEcho;
    }

    /**
     * @return the screen width bucket provided by caller during device init
     */
    @Nonnull
    @Override
    public String getScreenWidthBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenWidthBucket;
    }

    /**
     * @return the ScreenDensityBucket provided by caller during device init
     */
    @Nonnull
    @Override
    public String getScreenDensityBucket() {
        mInitializationLatch.checkInitialized();
        return mScreenDensityBucket;
    }

    /**
     * @return true if kids edition is enabled for this device.
     */
    @Override
    public boolean isKidsEditionDevice() {
        mInitializationLatch.checkInitialized();
        return mIsKidsEditionDevice;
    }

    /**
     * @return the topLevelClient provided by caller during device init
     */
    @Nonnull
    public String getTopLevelClient() {
        mInitializationLatch.checkInitialized();
        return mTopLevelClient;
    }

    /**
     *
     * @return true if the device is a third party build
     */
    @Override
    public boolean isThirdParty() {
        mInitializationLatch.checkInitialized();
        return mIsThirdParty;
    }

    /**
     * Gathers initialization state.
     * @return true if initialized, false otherwise.
     */
    @Override
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    /**
     * Blocks until this state is initialized.
     * @see #isInitialized()
     */
    @Override
    public void waitOnInitialized() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    @OnlyForTesting
    public VersionProperties getVersionProperties() {
        return VersionProperties.getInstance();
    }

    /**
     *
     * @return true if the device is a Positano side loaded build.
     */
    @Override
    public boolean isPositanoClient() {
        mInitializationLatch.checkInitialized();
        return mIsPositanoClient;
    }

    /**
     * Update device type and device ID from MAP if the values retrieved during the initialization
     * have changed. When the device properties were restored from the last-seen values, they could
     * be missing or wrong.  That could cause in-flight content to be corrupted (because we'd use
     * a different key to try to decrypt it).  This checks for up-to-date values of the device type
     * ID, device ID, and whether this is a Kids Edition device
     *
     * If the information isn't available in MAP, fallback to the initial values.
     *
     * @param context the application context
     */
    public void refreshDataFromMAP(@Nonnull final Context context) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(context, "context");

        // There is nothing to compare when initialize() already read the values from MAP.
        if (!mRequiresRefreshFromMap) {
            return;
        }

        // These snapshots are taken before initializeDataFromMAP overwrites the fields, so the
        // comparison below can tell whether MAP disagrees with the cache.
        final String existingDeviceTypeId = mDeviceTypeId;
        final String existingDeviceId = mDeviceId;
        final boolean existingIsKidsEditionDevice = mIsKidsEditionDevice;
        final Device existingDevicePlatform = mDevicePlatform;

        // A failure is logged rather than thrown, and the initial values are kept.
        try {
            initializeDataFromMAP(context);
        } catch (final InitializationException e) {
            //If init from MAP fails, we need to null these values out so that on the next run
            //IDs from MAP are picked up (not from the invalid cache).
            //Updating the cache here after using it would just send us into a loop of
            //not using the cached, failing initialization and still not having
            //valid values for every run.
            mDevicePropertiesConfig.clearLastSeenData();
            mDeviceTypeId = existingDeviceTypeId;
            mDeviceId = existingDeviceId;
            mIsKidsEditionDevice = existingIsKidsEditionDevice;
            mDevicePlatform = existingDevicePlatform;
            DLog.exceptionf(e, "Device properties refresh from MAP failed");
            return;
        }

        // Objects.equal tolerates null IDs and compares the boolean through autoboxing.
        if (Objects.equal(mDeviceTypeId, existingDeviceTypeId)
                && Objects.equal(mDeviceId, existingDeviceId)
                && Objects.equal(mIsKidsEditionDevice, existingIsKidsEditionDevice)) {
            Profiler.reportCounterWithoutParameters(DevicePropertiesMetrics.REFRESH_NO_CHANGE);
            DLog.logf("Device properties refresh from MAP succeeded: no change from cached data");
        } else {
            Profiler.reportCounterWithoutParameters(DevicePropertiesMetrics.REFRESH_CHANGE);
            DLog.logf("Device properties refresh from MAP succeeded: data has changed since last cache. "
                            + "DTID: %s to %s, DSN: %s to %s, KET: %s to %s",
                    existingDeviceTypeId, mDeviceTypeId,
                    DLog.maskString(existingDeviceId), DLog.maskString(mDeviceId),
                    existingIsKidsEditionDevice, mIsKidsEditionDevice);
        }
    }

    /**
     * Re-reads device type, device ID and Kids Edition state from MAP even when they were read from MAP already,
     * e.g. after a new user signed in.
     *
     * @param context the application context
     */
    public void forceRefreshDataFromMAP(@Nonnull final Context context) {
        mRequiresRefreshFromMap = true;
        refreshDataFromMAP(context);
    }

    @SafeBeforeInitialization
    public void addPostInitializationTask(@Nonnull final Runnable runnable) {
        Preconditions.checkNotNull(runnable, "runnable");
        // The latch is checked inside the lock so that no task can be queued after initialize()
        // has already drained and cleared the set.
        synchronized (mPostInitializationTasks) {
            if (mInitializationLatch.isInitialized()) {
                runnable.run();
            } else {
                mPostInitializationTasks.add(runnable);
            }
        }
    }

    public enum DevicePropertiesMetrics implements EnumeratedCounterMetricTemplate {
        REFRESH_NO_CHANGE(new MetricNameTemplate("DeviceProperties:RefreshFromMAP:NoChange")),
        REFRESH_CHANGE(new MetricNameTemplate("DeviceProperties:RefreshFromMAP:DataChanged"));

        private final MetricNameTemplate mNameTemplate;

        DevicePropertiesMetrics(final MetricNameTemplate nameTemplate) {
            mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        }

        @Override
        public ValidatedCounterMetric format(final ImmutableList<MetricParameter> metricParameters,
                                             final ImmutableList<ImmutableList<MetricParameter>> listOfMetricParameters) {
            // listOfMetricParameters is ignored; the name comes only from the template and
            // metricParameters.
            return new ValidatedCounterMetric(
                    mNameTemplate.format(metricParameters),
                    COUNTER_ONLY,
                    MetricComponent.HERO_PLAYBACK);
        }
    }

    /**
     * Allows access to a few platform-specific configurations and avoid issues when those change.
     */
    private static class DevicePropertiesConfig extends ConfigBase {

        /** Gets the instance of the configuration class. */
        @Nonnull
        public static DevicePropertiesConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        protected DevicePropertiesConfig() {
            super("aiv.DevicePropertiesConfig");
        }

        /**
         * These INTERNAL values are written by setLastSeenDevicePropertiesInfo. A null default
         * means nothing has been cached yet.
         */
        private ConfigurationValue<String> mDeviceTypeId = newStringConfigValue("deviceTypeId", null, ConfigType.INTERNAL);
        private ConfigurationValue<String> mDeviceId = newStringConfigValue("deviceId", null, ConfigType.INTERNAL);
        private ConfigurationValue<Boolean> mIsKidsEditionTablet = newBooleanConfigValue("isKidsEditionTablet", false, ConfigType.INTERNAL);
        // Server Switch for a DRM issue persisting.
        private ConfigurationValue<Boolean> mDrmIssuePersists = newBooleanConfigValue("drmIssuePersists", true, ConfigType.SERVER);

        /** Returns the device type ID returned by MAP the last time device initialization was performed successfully. */
        public Optional<String> getLastSeenDeviceTypeId() {
            return Optional.fromNullable(mDeviceTypeId.getValue());
        }

        /** Returns the device ID returned by MAP the last time device initialization was performed successfully. */
        public @Nonnull Optional<String> getLastSeenDeviceId() {
            return Optional.fromNullable(mDeviceId.getValue());
        }

        /** Returns whether the device was a Kids Edition (KET) device the last time device initialization was performed successfully. */
        public boolean getLastSeenIsKidsEditionTablet() {
            return mIsKidsEditionTablet.getValue();
        }

        /** Returns true if the DRM issue is still persisting otherwise false. Defaulted to true to assume the issue is present without confimration from server  */
        public boolean getDrmIssuePersists() {
            return mDrmIssuePersists.getValue();
        }

        /**
         * Set all the relevant, last seen DeviceProperties info.
         * @param deviceTypeId The device type ID last seen.
         * @param deviceId The DSN last seen.
         * @param isKidsEditionTablet true if the device is a Kids Edition (KET) device.
         */
        public void setLastSeenDevicePropertiesInfo(@Nonnull final String deviceTypeId,
                                                    @Nonnull final String deviceId,
                                                    final boolean isKidsEditionTablet) {
            mDeviceTypeId.updateValue(deviceTypeId);
            mDeviceId.updateValue(deviceId);
            mIsKidsEditionTablet.updateValue(isKidsEditionTablet);
        }

        public void clearLastSeenData() {
            // Resetting to the defaults makes both last-seen IDs absent, so the next initialize()
            // reads from MAP rather than from the cache.
            mDeviceTypeId.updateValue(mDeviceTypeId.getDefaultValue());
            mDeviceId.updateValue(mDeviceId.getDefaultValue());
            mIsKidsEditionTablet.updateValue(mIsKidsEditionTablet.getDefaultValue());
        }

        private static class SingletonHolder {
            static final DevicePropertiesConfig INSTANCE = new DevicePropertiesConfig();
        }
    }
}
