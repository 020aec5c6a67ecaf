package com.amazon.avod.capabilities.dcaps;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.util.Base64;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.amazon.avod.util.serialization.SerializationException;
import com.amazon.avod.util.serialization.SerializationUtils;
import com.google.common.base.Optional;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A class for capturing configurable parameters related to the DCAPS service.
 */
public class DCAPSConfig extends ConfigBase {
    /**
     * Path of the DCAPS registration endpoint, appended to the service host.
     */
    public static final String ENDPOINT = "capabilities/register/v2";
    /**
     * Shared sentinel for both the last-sync and last-error timestamps. The getters turn it into
     * Optional.absent(), and the invalidate methods write it back.
     */
    private static final long LAST_SYNC_TIME_UNSET = -1;

    private final ConfigurationValue<URL> mDCAPSEndpoint;
    private final ConfigurationValue<Boolean> mIsDCAPSReportingEnabled;
    private final ConfigurationValue<Long> mDCAPSSyncTTLMillis;
    private final ConfigurationValue<Long> mDCAPSErrorTTLMillis;
    private final ConfigurationValue<Long> mLastDCAPSSyncTimeMillis;
    private final ConfigurationValue<Long> mLastDCAPSErrorTimeMillis;
    private final ConfigurationValue<String> mLastDCAPSUpload;

    /**
     * Used as the default value of the DCAPSEndpoint config value. A malformed literal would make
     * class initialization throw.
     */
    private static final URL DCAPS_PROD_ENDPOINT =
            URLUtils.createUrlOrThrow("https://dcapsproxy-na.example/" + ENDPOINT);
    private static final URL DCAPS_GAMMA_ENDPOINT =
            URLUtils.createUrlOrThrow("https://dcapsproxy-gamma-na.example/" + ENDPOINT);
    private static final URL DCAPS_BETA_ENDPOINT =
            URLUtils.createUrlOrThrow("https://dcapsproxy-na.integ.example/" + ENDPOINT);

    /**
     * Gets the DCAPSConfig singleton.
     */
    public static DCAPSConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return Config value for the URL of the DCAPS endpoint.
     */
    public URL getDCAPSEndpoint() {
        return mDCAPSEndpoint.getValue();
    }

    /**
     * @return Length of time to wait before retrying DCAPS uploads after an error.
     */
    public long getDCAPSErrorTTLMillis() {
        return mDCAPSErrorTTLMillis.getValue();
    }

    /**
     * @return Length of time after the last DCAPS sync after which we should initiate another sync.
     */
    public long getDCAPSSyncTTLMillis() {
        return mDCAPSSyncTTLMillis.getValue();
    }

    /**
     * @return The last time we encountered an error during a DCAPS upload.
     */
    @Nonnull
    public Optional<Long> getLastDCAPSErrorTimeMillis() {
        final long lastDCAPSErrorTimeMillis = mLastDCAPSErrorTimeMillis.getValue();

        // The sentinel means no error has been recorded since the last successful sync or since
        // install.
        if (lastDCAPSErrorTimeMillis == LAST_SYNC_TIME_UNSET) {
            return Optional.absent();
        } else {
            return Optional.of(lastDCAPSErrorTimeMillis);
        }
    }

    /**
     * @return The last time we synced DCAPS
     */
    @Nonnull
    public Optional<Long> getLastDCAPSSyncTimeMillis() {
        final long lastDCAPSSyncTimeMillis = mLastDCAPSSyncTimeMillis.getValue();

        // The sentinel means no successful sync has been recorded yet, or it was cleared.
        if (lastDCAPSSyncTimeMillis == LAST_SYNC_TIME_UNSET) {
            return Optional.absent();
        } else {
            return Optional.of(lastDCAPSSyncTimeMillis);
        }
    }

    /**
     * @return The device capabilities of the last stored DCAPS upload
     */
    @Nonnull
    public Optional<AVAndroidDeviceCapabilities> getLastDCAPSUpload() {
        // Stays null when decoding or deserializing fails, so both failures are logged and come
        // back as absent rather than thrown.
        AVAndroidDeviceCapabilities lastAVAndroidDeviceCapabilities = null;
        try {
            lastAVAndroidDeviceCapabilities =
                    (AVAndroidDeviceCapabilities) SerializationUtils.deserialize(
                            Base64.decode(mLastDCAPSUpload.getValue(), Base64.DEFAULT));
        } catch (final SerializationException e) {
            DLog.exceptionf(e, "Error while deserializing DCAPS request");
        } catch (final IllegalArgumentException e) {
            DLog.exceptionf(e, "Error while Baes64 decoding DCAPS request");
        }

        return Optional.fromNullable(lastAVAndroidDeviceCapabilities);
    }

    /**
     * Clears the cached {@link #getLastDCAPSErrorTimeMillis()} value.
     */
    public void invalidateLastDCAPSErrorTimeMillis() {
        // Writing the sentinel makes getLastDCAPSErrorTimeMillis() return absent again.
        mLastDCAPSErrorTimeMillis.updateValue(LAST_SYNC_TIME_UNSET);
    }

    /**
     * Clears the cached {@link #getLastDCAPSSyncTimeMillis()} value.
     */
    public void invalidateLastDCAPSSyncTimeMillis() {
        mLastDCAPSSyncTimeMillis.updateValue(LAST_SYNC_TIME_UNSET);
    }

    /**
     * @return Config value for determining whether DCAPS reporting is enabled.
     */
    public boolean isDCAPSReportingEnabled() {
        return mIsDCAPSReportingEnabled.getValue();
    }

    /**
     * Updates the timestamp of the last DCAPS sync error to the current time.
     */
    public void updateLastDCAPSErrorTimeMillis() {
        mLastDCAPSErrorTimeMillis.updateValue(System.currentTimeMillis());
    }

    /**
     * Updates the latest timestamp describing our last successful DCAPS sync. Also invalidates the last error timestamp.
     */
    public void updateLastDCAPSSyncTimeMillis() {
        // The sync time is written before the error time is cleared, so a successful sync never
        // leaves a stale error in place.
        mLastDCAPSSyncTimeMillis.updateValue(System.currentTimeMillis());
        // A successful sync invalidates any previous error.
        invalidateLastDCAPSErrorTimeMillis();
    }

    /**
     * Update the last successful DCAPS upload
     */
    public void updateLastDCAPSUpload(@Nonnull final AVAndroidDeviceCapabilities avAndroidDeviceCapabilities) {
        try {
            // Stored as Base64 text because the backing config value is a String. If serialization
            // fails, the failure is only logged and the previously stored upload is left
            // unchanged.
            mLastDCAPSUpload.updateValue(Base64.encodeToString(SerializationUtils.serialize(avAndroidDeviceCapabilities), Base64.DEFAULT));
        } catch (final SerializationException e) {
            DLog.exceptionf(e, "Error while serializing DCAPS request");
        }
    }

    /**
     * Protected constructor; use {@link #getInstance()}.
     */
    protected DCAPSConfig() {
        // "DCAPS" names the group under which all values below are registered.
        super("DCAPS");
        mDCAPSEndpoint = newUrlConfigValue("DCAPSEndpoint", DCAPS_PROD_ENDPOINT, ConfigType.SERVER);
        mIsDCAPSReportingEnabled = newBooleanConfigValue("IsDCAPSReportingEnabled", true, ConfigType.SERVER);
        // Default sync TTL is 7 days, or 604,800,000 ms.
        mDCAPSSyncTTLMillis = newLongConfigValue("DCAPSSyncTTLMillis", TimeUnit.DAYS.toMillis(7), ConfigType.SERVER);
        // Default error TTL is 1 hour, or 3,600,000 ms.
        mDCAPSErrorTTLMillis = newLongConfigValue("DCAPSErrorTTLMillis", TimeUnit.HOURS.toMillis(1), ConfigType.SERVER);
        // Both timestamps start at the sentinel, so the getters report absent until the first
        // update.
        mLastDCAPSSyncTimeMillis = newLongConfigValue("LastDCAPSSyncTimeMillis", LAST_SYNC_TIME_UNSET, ConfigType.INTERNAL);
        mLastDCAPSErrorTimeMillis = newLongConfigValue("LastDCAPSErrorTimeMillis", LAST_SYNC_TIME_UNSET, ConfigType.INTERNAL);
        mLastDCAPSUpload = newStringConfigValue("LastDCAPSUpload", "", ConfigType.PERSISTENT);
    }

    /**
     * A separate private static class as a lazy singleton holder.
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialized by the JVM on the first getInstance() call. This creates
         * exactly one instance lazily without explicit locking.
         */
        private static final DCAPSConfig INSTANCE = new DCAPSConfig();
    }
}
