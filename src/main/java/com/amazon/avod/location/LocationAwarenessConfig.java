package com.amazon.avod.location;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.URLUtils;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A property-based configuration for location-aware functionality.
 */
public class LocationAwarenessConfig extends ConfigBase {

    /**
     * The defaults below apply until the server supplies a value for the matching key.
     */
    private static final float DEFAULT_ACCURACY_DELTA_SIGNIFICANCE_METERS = 200f;
    /**
     * 2 hours is 7,200,000 ms.
     */
    private static final long DEFAULT_LOCATION_MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(2);
    /**
     * 20 seconds is 20,000 ms; this is how long a retrieval callback waits before failing with
     * TIMEOUT.
     */
    private static final long DEFAULT_CALLBACK_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20);
    /**
     * 2 minutes is 120,000 ms; a fix newer or older by more than this wins or loses without regard
     * to accuracy.
     */
    private static final long DEFAULT_TIME_DELTA_SIGNIFICANCE_MILLIS = TimeUnit.MINUTES.toMillis(2);

    @Nonnull
    private final ConfigurationValue<Boolean> mIsFeatureEnabled = newBooleanConfigValue(
            "location_featureEnabled", /* masterKillSwitch */ true, ConfigType.SERVER);

    @Nonnull
    private final ConfigurationValue<Boolean> mIsPrefetchingEnabled = newBooleanConfigValue(
            "location_prefetchingEnabled", /* background prefetch */ true, ConfigType.SERVER);

    @Nonnull
    private final ConfigurationValue<Boolean> mArePeriodicUpdatesEnabled = newBooleanConfigValue(
            "location_periodicUpdatesEnabled", /* enable periodic updates */true, ConfigType.SERVER);

    @Nonnull
    private final ConfigurationValue<Boolean> mIsWifiCheckDisabledForTesting = newBooleanConfigValue(
            "location_isWifiCheckDisabledForTesting", /* disabled */ false, ConfigType.SERVER);

    @Nonnull
    private final ConfigurationValue<Long> mLocationCallbackTimeoutMillis = newLongConfigValue(
            "location_callbackTimeout", DEFAULT_CALLBACK_TIMEOUT_MILLIS, ConfigType.SERVER);

    @Nonnull
    private final ConfigurationValue<Long> mLocationMaxAgeMillis = newLongConfigValue(
            "location_maxAgeMillis", DEFAULT_LOCATION_MAX_AGE_MILLIS, ConfigType.SERVER);

    @Nonnull
    private final ConfigurationValue<Long> mTimeDeltaSignificanceMillis = newLongConfigValue(
            "location_timeDeltaSignificanceMillis", DEFAULT_TIME_DELTA_SIGNIFICANCE_MILLIS, ConfigType.SERVER);

    @Nonnull
    private final ConfigurationValue<Float> mAccuracyDeltaSignificanceMeters = newFloatConfigValue(
            "location_accuracyDeltaSignificanceMeters", DEFAULT_ACCURACY_DELTA_SIGNIFICANCE_METERS, ConfigType.SERVER);

    /**
     * Unlike the server keys, this counter changes only through incrementInterstitialShownCount().
     */
    @Nonnull
    private final ConfigurationValue<Integer> mInterstitialShownCount = newIntConfigValue(
            "location_interstitialShownCount", 0, ConfigType.INTERNAL);

    /**
     * With the count starting at 0 and a maximum of 1, the dialog may be shown exactly once.
     */
    @Nonnull
    private final ConfigurationValue<Integer> mMaxTimesCanShowInterstitial = newIntConfigValue(
            "location_maxTimesCanShowInterstitial", 1, ConfigType.SERVER);

    /**
     * Only setCannotRequestPermission() writes this value, and it can only set it to false;
     * nothing here sets it back to true.
     */
    @Nonnull
    private final ConfigurationValue<Boolean> mCanRequestPermission = newBooleanConfigValue(
            "location_canRequestPermission", true, ConfigType.PERSISTENT);

    @Nonnull
    private final ConfigurationValue<URL> mCbsLiveTvUrl = newUrlConfigValue("location_cbsLiveTvUrl",
            URLUtils.createUrlOrThrow("https://streaming.example/channels/livetv"), ConfigType.SERVER);


    /**
     * Obtains the singleton instance of {@link LocationAwarenessConfig}
     *
     * @return The configuration for location awareness functionality
     */
    @Nonnull
    public static LocationAwarenessConfig getInstance() {
        return LocationAwarenessConfig.SingletonHolder.INSTANCE;
    }


    public boolean canRequestPermission() {
        return mCanRequestPermission.getValue();
    }

    /**
     * Whether the interstitial dialog for location permissions has been shown fewer times than allowed.
     *
     * @return Whether or not the interstitial dialog may still be shown.
     */
    public boolean canShowInterstitialDialog() {
        // The comparison is strict, so a server maximum of 0 means the dialog is never shown.
        return mInterstitialShownCount.getValue() < mMaxTimesCanShowInterstitial.getValue();
    }

    float getAccuracyDeltaForFixSignificanceMeters() {
        return mAccuracyDeltaSignificanceMeters.getValue();
    }

    long getCallbackTimeoutMillis() {
        return mLocationCallbackTimeoutMillis.getValue();
    }

    @Nonnull
    URL getCbsLiveTvUrl() {
        return mCbsLiveTvUrl.getValue();
    }

    /**
     * Return the configuration value for the maximum allowable age, in milliseconds,
     * of a cached location.
     *
     * @return The duration, in milliseconds, of the maximum retrieval age
     */
    long getLocationMaxAgeMillis() {
        return mLocationMaxAgeMillis.getValue();
    }

    long getTimeDeltaForFixSignificanceMillis() {
        return mTimeDeltaSignificanceMillis.getValue();
    }

    public void incrementInterstitialShownCount() {
        mInterstitialShownCount.updateValue(mInterstitialShownCount.getValue() + 1);
    }

    public boolean isFeatureEnabled() {
        return mIsFeatureEnabled.getValue();
    }

    public void setCannotRequestPermission() {
        mCanRequestPermission.updateValue(false);
    }

    /**
     * Whether or not WiFi check should be disabled for testing.
     */
    boolean shouldDisableWifiCheckForTesting() {
        return mIsWifiCheckDisabledForTesting.getValue();
    }

    /**
     * Whether or not the system should prefetch (or "warm up") location retrieval on demand.
     */
    public boolean shouldPrefetchLocation() {
        return mIsPrefetchingEnabled.getValue();
    }

    /**
     * Getter for the flag indicating whether to update the location
     * in the background on a periodic basis.
     *
     * @return Whether or not to request location updates on a background, periodic basis.
     */
    boolean shouldRequestPeriodicUpdates() {
        return mArePeriodicUpdatesEnabled.getValue();
    }


    /**
     * Private so that the holder below owns the only instance.
     */
    private LocationAwarenessConfig() {
        super("Location");
    }


    /**
     * Initialization-on-demand SingletonHolder idiom
     */
    private static class SingletonHolder {
        /**
         * The JVM initializes this class on the first getInstance() call. Class initialization is
         * thread-safe, so only one instance is created without locking.
         */
        private static final LocationAwarenessConfig INSTANCE = new LocationAwarenessConfig();
    }
}
