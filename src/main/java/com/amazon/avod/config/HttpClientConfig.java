package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.core.Framework;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to config values that control various configuration for http clients.
 */
public class HttpClientConfig extends ConfigBase {

    private final TerritoryConfig mTerritoryConfig;
    private final ConfigurationValue<Long> mConnectivityTimeout;
    private final ConfigurationValue<Long> mConnectionTimeout;
    private final ConfigurationValue<Long> mSocketTimeout;
    private final ConfigurationValue<Boolean> mEnableDiskCache;
    private final ConfigurationValue<Boolean> mEnableMemoryCache;
    private final ConfigurationValue<Integer> mMaxDownloadRetry;
    private final ConfigurationValue<Integer> mMaxRequestRetryAttempts;
    private final ConfigurationValue<Long> mMaxRequestRetryDuration;
    private final ConfigurationValue<Long> mBaseRequestRetryIntervalBackoff;
    private final ConfigurationValue<Long> mRequestRetryJitterBackoff;
    private final ConfigurationValue<String> mServiceEndpointUrlOverride;
    private final ConfigurationValue<Boolean> mEnableRequestResponseLogging;
    private final ConfigurationValue<Boolean> mEnableLatestManifestLogging;
    private final ConfigurationValue<Boolean> mEnableSoftwareVersionHeader;
    private final ConfigurationValue<String> mSoftwareVersionHeaderKey;
    private final ConfigurationValue<Boolean> mAlwaysUseEdgeCacheCompliantServiceUrl;
    private final ConfigurationValue<String> mFallbackUserAgent;
    private final ConfigurationValue<Boolean> mShouldUseHostHeader;

    /**
     * Package-private so tests can pass their own TerritoryConfig; the singleton always uses
     * TerritoryConfig.getInstance().
     */
    @VisibleForTesting
    HttpClientConfig(@Nonnull final TerritoryConfig territoryConfig) {
        super("aiv.clientConfig");
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        // Timeouts are stored in milliseconds: the defaults are 5000, 7000 and 15000 ms.
        mConnectivityTimeout = newLongConfigValue("ConnectivityTimeout", TimeUnit.SECONDS.toMillis(5L), ConfigType.SERVER);
        mConnectionTimeout = newLongConfigValue("ConnectionTimeout", TimeUnit.SECONDS.toMillis(7L), ConfigType.SERVER);
        mSocketTimeout = newLongConfigValue("SocketTimeout", TimeUnit.SECONDS.toMillis(15L), ConfigType.SERVER);
        mEnableDiskCache = newBooleanConfigValue("enableDiskCacheForHttpCallsKey", true, ConfigType.SERVER);
        mEnableMemoryCache = newBooleanConfigValue("enableMemoryCacheForHttpCallsKey", true, ConfigType.SERVER);

        mMaxDownloadRetry = newIntConfigValue("MaxDownloadRetry", 10, ConfigType.SERVER);
        mMaxRequestRetryAttempts = newIntConfigValue("maxRequestRetryAttempts", 2, ConfigType.SERVER);
        // The default is 30 seconds, stored as 30000 ms.
        mMaxRequestRetryDuration = newLongConfigValue("maxRequestRetryDuration", TimeUnit.SECONDS.toMillis(30), ConfigType.SERVER);
        mBaseRequestRetryIntervalBackoff = newLongConfigValue("requestRetryBaseIntervalBackoff", 500L, ConfigType.SERVER);
        mRequestRetryJitterBackoff = newLongConfigValue("requestRetryJitterBackoff", 200L, ConfigType.SERVER);
        // The null default means no override, so URL lookups fall through to the territory URLs
        // until a value is set.
        mServiceEndpointUrlOverride = newStringConfigValue("serviceEndpointUrlOverride", null, ConfigType.INTERNAL);
        mEnableRequestResponseLogging = newBooleanConfigValue("enableRequestResponseLogging", false, ConfigType.INTERNAL);
        mEnableLatestManifestLogging = newBooleanConfigValue("enableLatestManifestLogging", false, ConfigType.INTERNAL);
        mEnableSoftwareVersionHeader = newBooleanConfigValue("enableSoftwareVersionHeader", true, ConfigType.SERVER);
        mSoftwareVersionHeaderKey = newStringConfigValue("softwareVersionHeaderKey", "softwareVersion", ConfigType.SERVER);

        mAlwaysUseEdgeCacheCompliantServiceUrl = newBooleanConfigValue("Http_AlwaysUseEdgeCacheCompliantServiceUrl", true, ConfigType.SERVER);

        mFallbackUserAgent = newStringConfigValue("fallbackUserAgent", "AivAndroidPlayer/1.0 (AndroidDevice)", ConfigType.SERVER);

        mShouldUseHostHeader = newBooleanConfigValue("shouldUseHostHeader", true, ConfigType.SERVER);
    }

    public static HttpClientConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return true if HTTP disk cache should be enabled
     */
    public boolean enableDiskCacheForHttpCalls() {
        return mEnableDiskCache.getValue();
    }

    /**
     * @return true if HTTP memory cache should be enabled
     */
    public boolean enableMemoryCacheForHttpCalls() {
        return mEnableMemoryCache.getValue();
    }

    /**
     * @return Base time duration (ms) to wait between http call retry attempts.
     */
    public long getBaseRequestRetryIntervalBackoff() {
        return mBaseRequestRetryIntervalBackoff.getValue();
    }

    /**
     * @return Value of HTTP connection timeout in milliseconds.
     */
    public int getConnectionTimeout() {
        // The stored long is narrowed to int, so a value above Integer.MAX_VALUE ms would not fit
        // and would wrap.
        return mConnectionTimeout.getValue().intValue();
    }

    /**
     * @return Value of connectivity timeout in milliseconds.
     */
    public long getConnectivityTimeout() {
        return mConnectivityTimeout.getValue();
    }

    /**
     * This returns the Edge-Cache compliant url. For testing, this can be overriden by setting serviceEndpointUrlOverride
     * If you absolutely need to get the affinity URL url, call getServiceCallUrlIgnoreOverride instead.
     *
     * @return The client resolved Edge Cache compliant url
     */
    @Nonnull
    public String getEdgeCacheCompliantServiceCallUrl() {
        // The override applies only while debug configuration is enabled. Otherwise a stored
        // override is ignored.
        if (Framework.isDebugConfigurationEnabled()) {
            final String serviceEndpointUrlOverride = getServiceEndpointUrlOverride();
            if (serviceEndpointUrlOverride != null) {
                return serviceEndpointUrlOverride;
            }
        }
        final String serviceEndpointUrl = mTerritoryConfig.getEdgeCacheCompliantUrl().toString();
        return serviceEndpointUrl;
    }


    /**
     * @return true if the latest Manifest should be logged in the application
     */
    public boolean getEnableLatestManifestLogging() {
        return mEnableLatestManifestLogging.getValue();
    }

    /**
     * @return The string used as a fallback in case of issues with reading the user agent
     *
     */
    @Nonnull
    public String getFallbackUserAgent() {
        return mFallbackUserAgent.getValue();
    }

    /**
     * @return Max number of retries in case of an error downloading bytes.
     */
    public int getMaxDownloadRetry() {
        return mMaxDownloadRetry.getValue();
    }

    /**
     * @return Maximum number of request retry attempts when making an aiv.Service. Note that total
     *         client request hits can be
     *         up to 1 + getMaxRequestRetryAttempts().
     */
    public int getMaxRequestRetryAttempts() {
        // With the default of 2, one request can reach the service up to 3 times.
        return mMaxRequestRetryAttempts.getValue();
    }

    /**
     * @return Maximum duration of retry attempts in milliseconds when making an aiv.Service.
     */
    public long getMaxRequestRetryDuration() {
        return mMaxRequestRetryDuration.getValue();
    }

    /**
     * @return Random time jitter (ms) coupled with base retry backoff interval.
     */
    public long getRequestRetryJitterBackoff() {
        return mRequestRetryJitterBackoff.getValue();
    }

    /**
     * @return The host to use in service clients for each service call: the host of the Edge Cache compliant Url by default,
     * or the host of the affinity url when Http_AlwaysUseEdgeCacheCompliantServiceUrl is disabled.
     */
    @Nonnull
    public String getServiceCallHost() {
        // The override URL is never consulted here. With an override set, this host can differ
        // from the host of getServiceCallUrl().
        final String serviceUrl = mAlwaysUseEdgeCacheCompliantServiceUrl.getValue() ? mTerritoryConfig.getEdgeCacheCompliantUrl().getHost() :
                mTerritoryConfig.getAffinityUrl().getHost();
        return serviceUrl;
    }

    /**
     * @return the edgecache compliant URL if the feature is turned on otherwise returns the TERP resolved AFFINITY URL or value of debug override
     */
    @Nonnull
    public String getServiceCallUrl() {
        // In debug configuration a non-null override wins over both territory URLs.
        if (Framework.isDebugConfigurationEnabled()) {
            final String serviceEndpointUrlOverride = getServiceEndpointUrlOverride();
            if (serviceEndpointUrlOverride != null) {
                return serviceEndpointUrlOverride;
            }
        }
        return getServiceCallUrlIgnoreOverride();
    }

    /**
     * @return the EDGECACHE when the feature is turned on or the affinity URL if the flag is turned off, ignoring the presence of the override URL
     */
    @Nonnull
    public String getServiceCallUrlIgnoreOverride() {
        // When the flag is on, this reads the territory edge-cache URL directly, so the debug
        // override is never applied.
        final String serviceEndpointUrl = mAlwaysUseEdgeCacheCompliantServiceUrl.getValue() ?  mTerritoryConfig.getEdgeCacheCompliantUrl().toString() :
                mTerritoryConfig.getAffinityUrl().toString();
        return serviceEndpointUrl;
    }

    /**
     * @return the service call endpoint URL (base scheme://authority portion of URI) configuration override value
     */
    @Nullable
    public String getServiceEndpointUrlOverride() {
        return mServiceEndpointUrlOverride.getValue();
    }

    /**
     * @return The feature flag to determine whether to add the Host header to the request.
     */
    @Nonnull
    public boolean shouldUseHostHeader() {
        return mShouldUseHostHeader.getValue();
    }

    /**
     * @return Value of HTTP socket timeout in milliseconds.
     */
    public int getSocketTimeout() {
        // Narrowed from long like getConnectionTimeout(): the 15000 ms default fits, values above
        // Integer.MAX_VALUE wrap.
        return mSocketTimeout.getValue().intValue();
    }

    public String getSoftwareVersionHeaderKey() {
        return mSoftwareVersionHeaderKey.getValue();
    }

    /**
     * @return The URL for the terminator with the passed in token.
     */
    @Nonnull
    public String getTerminatorServiceCallUrl(@Nonnull final String terminatorId) {
        // A null id fails here with NullPointerException before the territory config is queried.
        Preconditions.checkNotNull(terminatorId, "terminatorId");
        return mTerritoryConfig.getTerminatorUrl(terminatorId).toString();
    }

    /**
     * @return true if request/response content should be logged
     */
    public boolean isRequestResponseLoggingEnabled() {
        // Both conditions are required. Setting the flag has no effect unless debug configuration
        // is enabled.
        return Framework.isDebugConfigurationEnabled() && mEnableRequestResponseLogging.getValue();
    }

    /**
     * @return true if software version header should be added to requests
     */
    public boolean isSoftwareVersionHeaderEnabled() {
        return mEnableSoftwareVersionHeader.getValue();
    }

    /**
     * Enables or disables if the latest Manifest should be logged in the application
     */
    public void setEnableLatestManifestLogging(final boolean shouldEnable) {
        DLog.logf("Setting latest Manifest logging to %b", shouldEnable);
        mEnableLatestManifestLogging.updateValue(shouldEnable);
    }

    /**
     * @param shouldEnable whether request/response content should be logged
     */
    public void setEnableRequestResponseLogging(final boolean shouldEnable) {
        DLog.logf("Setting request/response logging to %b", shouldEnable);
        mEnableRequestResponseLogging.updateValue(shouldEnable);
    }

    /**
     * @param value the service call endpoint URL (base scheme://authority portion of URI) to overriden with
     */
    public void setServiceEndpointUrlOverride(@Nullable String value) {
        // Passing null clears the override, so service URLs revert to the territory-derived
        // values.
        DLog.logf("Setting service override url to %s", value);
        mServiceEndpointUrlOverride.updateValue(value);
    }

    /**
     * @return true if we should only ever use Edge Cache compliant service call Url.
     */
    public boolean shouldAlwaysUseEdgeCacheCompliantServiceUrl() {
        return mAlwaysUseEdgeCacheCompliantServiceUrl.getValue();
    }

    /**
     * Handles lazy instantiation of Config
     */
    private static class SingletonHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance() call, and JVM class
         * initialization makes that thread-safe.
         */
        private static final HttpClientConfig INSTANCE = new HttpClientConfig(TerritoryConfig.getInstance());
    }
}
