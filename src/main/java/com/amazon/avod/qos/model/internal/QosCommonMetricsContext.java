/*
 * Fills a MetricsBuilder with the device, app and network fields shared by QoS reports. Device
 * build values are read into static constants once, when the class loads. The app version name is
 * looked up on first use and cached in the instance. Network state, attribution tag, device type
 * and screen size are queried again on each buildCommonMetrics call. The application session id
 * getter calls waitOnInitialized on the session manager before reading the id.
 */
package com.amazon.avod.qos.model.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.purchase.AssociateTagRequestSource;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maintains data for common metrics.  It caches commonly used, stable values in an instance to reduce the time
 * to assign common metrics.
 */
public class QosCommonMetricsContext {
    /**
     * Reported as the client version only when the package manager throws NameNotFoundException
     * for this app's package.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    private static final String MANUFACTURER = Build.MANUFACTURER;
    private static final String MODEL = Build.MODEL;
    private static final String OS_VERSION = Build.VERSION.RELEASE;
    private static final String FIRMWARE = Build.FINGERPRINT;
    private static final String CHIPSET = Build.BOARD;

    /**
     * Build.FINGERPRINT appears here as well as in FIRMWARE, so it is sent both as the firmware
     * version and inside the extra properties string.
     */
    private static final String[] BUILD_EXTRA_PROPERTIES = {Build.BOOTLOADER, Build.CPU_ABI,
        Build.CPU_ABI2, Build.FINGERPRINT, Build.HARDWARE, Build.HOST, Build.RADIO};
    /**
     * Guava's skipNulls drops null build fields instead of writing "null", so a device missing,
     * say, RADIO yields a shorter comma-separated list; built once per class load.
     */
    private static final String EXTRA_LOGGING_INFO = Joiner.on(", ").skipNulls().join(BUILD_EXTRA_PROPERTIES);
    
    private final Context mContext;
    private final DeviceConfiguration mDeviceConfiguration;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final SessionManager mSessionManager;
    private final DeviceIdentity mDeviceIdentity;
    
    /**
     * Stays null until a lookup succeeds or falls back; if the package name or versionName is
     * null, nothing is stored and each later call retries the lookup and returns null.
     */
    @Nullable
    private String mATVClientVersion;

    public QosCommonMetricsContext(
            @Nonnull final Context appContext,
            @Nonnull final DeviceConfiguration deviceConfiguration,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final SessionManager sessionManager) {
        mContext = Preconditions.checkNotNull(appContext, "appContext");
        mDeviceConfiguration = Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
    }
    
    /**
     * Reads and caches the application's version name.
     */
    private String getATVClientVersion() {
        // Once a value is cached, either the real version name or the default, later calls skip
        // the package manager entirely.
        if (mATVClientVersion == null) {
            try {
                final String packageName = mContext.getPackageName();

                if (packageName != null) {
                    final PackageInfo packadgeInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

                    if (packadgeInfo != null && packadgeInfo.versionName != null) {
                        mATVClientVersion = packadgeInfo.versionName;
                    }
                }
            } catch (final PackageManager.NameNotFoundException e) {
                DLog.warnf("Couldn't read package version, returning default version name");
                // The default is cached too, so a missing package logs its warning only once per
                // instance.
                mATVClientVersion = DEFAULT_VERSION_NAME;
            }
        }
        
        return mATVClientVersion;
    }

    /**
     * Adds Common Metrics data to a given metricsBuilder.
     */
    public void buildCommonMetrics(@Nonnull final MetricsBuilder metricsBuilder) {
        // The OS string is concatenated with no separator, so release "9" becomes "Android9". An
        // absent attribution tag becomes an empty string, and clientMode is "offline" whenever
        // hasDataConnection returns false.
        metricsBuilder
            .chipset(CHIPSET)
            .clientVersion(getATVClientVersion())
            .firmwareVersion(FIRMWARE)
            .manufacturer(MANUFACTURER)
            .modelName(MODEL)
            .operatingSystem("Android" + OS_VERSION)
            .sourceSystem(mDeviceIdentity.getDeviceTypeId())
            .attributionTag(AssociateTagManager.getInstance().getAssociateTag(AssociateTagRequestSource.QOS).or(""))
            .clientMode(mNetworkConnectionManager.hasDataConnection() ? "online" : "offline")
            .signalStrength(mNetworkConnectionManager.getSignalStrength())
            .connectionType(mNetworkConnectionManager.getConnectionType())
            .screenResolutionHeight(mDeviceConfiguration.getScreenHeight())
            .screenResolutionWidth(mDeviceConfiguration.getScreenWidth());
    }
    
    /**
     * Some additional device data appended to additional device properties for aggregation system.
     * 
     * @return A string of extra build properties.
     */
    @Nullable
    public String getAdditionalDeviceProperties() {
        return EXTRA_LOGGING_INFO;
    }

    /**
     * @return a string containing the application session id
     */
    @Nullable
    public String getApplicationSessionId() {
        // The session manager is made to finish initializing first, so the id is not read before
        // it is set up.
        mSessionManager.waitOnInitialized();
        return mSessionManager.getSessionId();
    }
}
