/*
 * Server-backed settings for limited-connectivity detection, each with a built-in default: whether
 * detection is on, how many failed calls start pinging, the ping URL and the text a good response
 * must contain, ping timeouts, and backoff bounds and growth. It is a lazily created singleton,
 * and each getter reads its ConfigurationValue on each call rather than caching it.
 * getExponentialBackoff builds a new policy on each call, so each caller tracks its own backoff
 * progress.
 */
package com.amazon.avod.connectivity;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.util.DLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Server configuration to help manage detecting event of limited connectivity
 */
public class LimitedConnectivityConfig extends ServerConfigBase {
    /**
     * Detection is on unless the server turns it off.
     */
    private final ConfigurationValue<Boolean> mIsLimitedDetectionEnabled =
            newBooleanConfigValue("isLimitedDetectionEnabled", true, ConfigType.SERVER);

    /**
     * By default pinging begins once five calls have failed.
     */
    private final ConfigurationValue<Integer> mNumFailedCallsToStartPing =
            newIntConfigValue("numFailedCallsToStartPing", 5, ConfigType.SERVER);

    /**
     * Kept as a string; getPingUrl parses it on each call.
     */
    private final ConfigurationValue<String> mPingUrl =
            newStringConfigValue("limitedDetectionPingUrl",
                    "https://connectivity-check.example/stub.html",
                    ConfigType.SERVER);

    /**
     * The ping counts as successful only if the response body contains this text.
     */
    private final ConfigurationValue<String> mPingResponse =
            newStringConfigValue("limitedDetectionPingResponse",
                    "81ce4465-7167-4dcb-835b-dcc9e44c112a",
                    ConfigType.SERVER);

    /**
     * Stored as int milliseconds: five seconds becomes 5000.
     */
    private final ConfigurationValue<Integer> mPingConnectionTimeoutMillis =
            newIntConfigValue("pingConnectionTimeoutMillis",
                    (int) TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

    private final ConfigurationValue<Integer> mPingReadTimeoutMillis =
            newIntConfigValue("pingReadTimeoutMillis",
                    (int) TimeUnit.SECONDS.toMillis(5), ConfigType.SERVER);

    // Backoff between pings: starts at the minimum and grows by the growth factor up to the maximum.
    private final ConfigurationValue<Long> mMinPingBackoffDurationMillis =
            newLongConfigValue("minPingBackoffDurationMillis", 10L,
                    ConfigType.SERVER);
    /**
     * With the defaults (10 ms, factor 2, cap 30000 ms) the delays run 10, 20, 40, up to 20480,
     * then stay at 30000.
     */
    private final ConfigurationValue<Long> mMaxPingBackoffDurationMillis =
            newLongConfigValue("maxPingBackoffDurationMillis", TimeUnit.SECONDS.toMillis(30),
                    ConfigType.SERVER);
    private final ConfigurationValue<Float> mExponentGrowthFactor =
            newFloatConfigValue("pingBackoffGrowthFactor", 2.0f,
                    ConfigType.SERVER);

    /**
     * The instance is created on the first getInstance call, when this holder class is
     * initialized.
     */
    private static class SingletonHolder {
        public static final LimitedConnectivityConfig INSTANCE = new LimitedConnectivityConfig();
    }

    /**
     * @return the singleton instance of the limited connectivity config
     */
    public static LimitedConnectivityConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private, so code in this package can build instances besides the singleton.
     */
    LimitedConnectivityConfig() { }

    private long getMaxPingBackoffDurationMillis() {
        return mMaxPingBackoffDurationMillis.getValue();
    }

    private long getMinPingBackoffDurationMillis() {
        return mMinPingBackoffDurationMillis.getValue();
    }

    private float getPingBackoffGrowthFactor() {
        return mExponentGrowthFactor.getValue();
    }

    public int getConnectionTimeoutMillis() {
        return mPingConnectionTimeoutMillis.getValue();
    }

    /**
     * ExponentialBackoff clamps negative bounds to 0 and a growth factor below 1 to 1.
     */
    public ExponentialBackoff getExponentialBackoff() {
        return new ExponentialBackoff(
                getMinPingBackoffDurationMillis(),
                getMaxPingBackoffDurationMillis(),
                getPingBackoffGrowthFactor());
    }

    public int getNumFailedCallsToStartPing() {
        return mNumFailedCallsToStartPing.getValue();
    }

    public String getPingResponse() {
        return mPingResponse.getValue();
    }

    @Nullable
    public URL getPingUrl() {
        try {
            // A malformed value logs a warning and yields null; the ping code treats a null URL as
            // a successful ping.
            return new URL(mPingUrl.getValue());
        } catch (MalformedURLException e) {
            DLog.warnf("Malformed ping url: %s", mPingUrl.getValue());
            return null;
        }
    }

    public int getReadTimeoutMillis() {
        return mPingReadTimeoutMillis.getValue();
    }

    public boolean isLimitedDetectionEnabled() {
        return mIsLimitedDetectionEnabled.getValue();
    }
}
