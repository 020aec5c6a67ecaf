package com.amazon.avod.config.endpointexperiment;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Decides whether the app startup call should use an edge cache endpoint for the edge cache experiment, and reports
 * which endpoint type is in use.
 */
public class EndPointExperimentManager extends ServerConfigBase {
    @VisibleForTesting
    public static final String METRIC_EDGE_CACHE_ENABLED_TYPE = "EdgeCacheEnabled";
    @VisibleForTesting
    public static final String METRIC_EDGE_CACHE_DISABLED_TYPE = "EdgeCacheDisabled";
    @VisibleForTesting
    public static final String METRIC_FALLBACK_TYPE = "FallbackEndPoint";

    /**
     * Lazy initialize singleton.
     */
    private static final class SingletonHolder {
        /**
         * Volatile so that an instance swapped in by setInstance or resetInstance is seen by every
         * thread calling getInstance.
         */
        private static volatile EndPointExperimentManager sInstance = new EndPointExperimentManager();
    }

    private final TerritoryConfig mTerritoryConfig;
    private final HttpClientConfig mHttpClientConfig;
    private final VersionProperties mVersionProperties;
    private final EndPointExperimentManagerConfig mConfig;

    /**
     * Pulls the shared config singletons when SingletonHolder is first touched, which happens on
     * the first getInstance call.
     */
    private EndPointExperimentManager() {
        this(TerritoryConfig.getInstance(), HttpClientConfig.getInstance(), VersionProperties.getInstance(),
                new EndPointExperimentManagerConfig());
    }

    @VisibleForTesting
    EndPointExperimentManager(@Nonnull final TerritoryConfig territoryConfig, @Nonnull final HttpClientConfig httpClientConfig,
                                     @Nonnull final VersionProperties versionProperties,
                                     @Nonnull final EndPointExperimentManagerConfig experimentManagerConfig) {
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mVersionProperties = Preconditions.checkNotNull(versionProperties, "versionProperties");
        mConfig = Preconditions.checkNotNull(experimentManagerConfig, "experimentManagerConfig");
    }

    /**
     * Obtain the singleton.
     */
    public static EndPointExperimentManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * @return whether the current service call URL is an edge cache URL.
     */
    private boolean isEdgeCacheEnabled() {
        // Throws IllegalStateException before VersionProperties is initialized, so callers must
        // check isInitialized first.
        Preconditions.checkState(mVersionProperties.isInitialized(), "VersionProperties must be initialized");
        return isEdgeCacheUrl(mHttpClientConfig.getServiceCallUrl());
    }

    private boolean isFallbackUrl(@Nonnull final URL url) {
        Preconditions.checkNotNull(url, "url");
        // Compares hosts only, so any scheme, port or path on the fallback host counts as the
        // fallback URL.
        return url.getHost().equals(mTerritoryConfig.getFallbackUrl().getHost());
    }

    /**
     * Method for testing. Use this to reset Singleton instance.
     */
    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.sInstance = new EndPointExperimentManager();
    }

    /**
     * For testing. Use this to inject dependencies.
     */
    @OnlyForTesting
    public static void setInstance(@Nonnull EndPointExperimentManager instance) {
        SingletonHolder.sInstance = Preconditions.checkNotNull(instance, "instance");
    }

    /**
     * @return metric type for the current service call endpoint.
     */
    @Nonnull
    public String getEndPointMetricType() {
        final String type;
        // Checked first because isEdgeCacheEnabled would throw IllegalStateException here; an
        // uninitialized state is reported as edge cache disabled.
        if (!mVersionProperties.isInitialized()) {
            Preconditions2.failWeakly("VersionProperties must be initialized");
            type = METRIC_EDGE_CACHE_DISABLED_TYPE;
        } else {
            try {
                final URL serviceCallUrl = new URL(mHttpClientConfig.getServiceCallUrl());

                // The fallback check runs before the edge cache check, so a fallback host is
                // reported as fallback even if it also ends with an edge cache suffix.
                if (isFallbackUrl(serviceCallUrl)) {
                    return METRIC_FALLBACK_TYPE;
                }
            } catch (MalformedURLException ex) {
                // A malformed service URL skips the fallback test and still falls through to the
                // edge cache suffix test on the raw string.
                Preconditions2.failWeakly("Endpoint url is bad - %s", mHttpClientConfig.getServiceCallUrl());
            }
            type = isEdgeCacheEnabled() ? METRIC_EDGE_CACHE_ENABLED_TYPE : METRIC_EDGE_CACHE_DISABLED_TYPE;
        }
        return type;
    }

    /**
     * @return metric type for the supplied url: fallback, edge cache enabled or edge cache disabled.
     */
    @Nonnull
    public String getEndPointMetricTypeForUrl(@Nonnull final URL url) {
        Preconditions.checkNotNull(url, "url");

        if (isFallbackUrl(url)) {
            return METRIC_FALLBACK_TYPE;
        }

        for (String edgeCacheBaseUrl : mConfig.getEdgeCacheBaseUrls()) {
            // Suffix match on the host: with the default list, "x.ec.api.video.example" matches
            // "ec.api.video.example".
            if (url.getHost().endsWith(edgeCacheBaseUrl)) {
                return METRIC_EDGE_CACHE_ENABLED_TYPE;
            }
        }
        return METRIC_EDGE_CACHE_DISABLED_TYPE;
    }

    /**
     * @return whether the supplied url ends with one of the edge cache base URLs.
     */
    public boolean isEdgeCacheUrl(@Nonnull final String url) {
        Preconditions.checkNotNull(url, "url");

        for (String edgeCacheBaseUrl : mConfig.getEdgeCacheBaseUrls()) {
            // Suffix test on the whole string, so a URL matches only when it ends with the base,
            // with no path or trailing slash after it.
            if (url.endsWith(edgeCacheBaseUrl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set GASC's endpoint override if needed. This method will switch the endpoint override based on whether the experiment is enabled
     * and whether the current endpoint is an edge cache endpoint.
     * @param requestBuilder the builder to modify
     */
    public void setGASCEndPointOverrideIfNeeded(@Nonnull final ATVRequestBuilder requestBuilder) {
        Preconditions.checkNotNull(requestBuilder, "requestBuilder");
        // The later edge cache checks call isEdgeCacheEnabled, which throws when VersionProperties
        // is not initialized; this skips the whole override instead.
        if (!mVersionProperties.isInitialized()) {
            DLog.logf("VersionProperties not initialized. GetAppStartupEndPoint override logic will be skipped.");
        } else {
            // Switch to edge cache endpoint when experiment is on and endpoint is not already set to an edge cache endpoint
            if (shouldUseEdgeCacheEndPoint()
                    && !isEdgeCacheEnabled()) {
                DLog.logf("AppStartupNetworkRetriever - switching to default edge cache endpoint");
                final URL url;
                if (mHttpClientConfig.shouldAlwaysUseEdgeCacheCompliantServiceUrl()) {
                    url = mTerritoryConfig.getGlobalCloudfrontEdgeCacheCompliantUrlWithFallback();
                } else {
                    url = mTerritoryConfig.getGlobalCloudfrontAffinityUrlWithFallback();
                }

                // The metric records whether the territory config handed back its fallback URL in
                // place of the requested edge cache URL.
                Profiler.reportCounterWithoutParameters(isFallbackUrl(url)
                        ? EndPointExperimentMetrics.END_POINT_SWITCH_EDGE_CACHE_FALLBACK_URL
                        : EndPointExperimentMetrics.END_POINT_SWITCH_EDGE_CACHE);

                requestBuilder.setOverriddenEndpoint(url.toString());
            // Switch back to default endpoint when experiment is off and current endpoint is an edge cache endpoint
            } else if (!shouldUseEdgeCacheEndPoint() && isEdgeCacheEnabled()) {
                DLog.logf("AppStartupNetworkRetriever - switching to default endpoint");
                final URL url = mTerritoryConfig.getGlobalAffinityUrlWithFallback();

                Profiler.reportCounterWithoutParameters(isFallbackUrl(url)
                        ? EndPointExperimentMetrics.END_POINT_SWITCH_DEFAULT_FALLBACK_URL
                        : EndPointExperimentMetrics.END_POINT_SWITCH_DEFAULT);

                requestBuilder.setOverriddenEndpoint(url.toString());
            }
        }
    }

    /**
     * This method determines whether we should use the EdgeCache endpoint for getAppStartupCall call.
     * @return boolean.
     */
    public boolean shouldUseEdgeCacheEndPoint() {
        return mConfig.isExperimentEnabled();
    }

    @VisibleForTesting
    static class EndPointExperimentManagerConfig extends ServerConfigBase {
        private final ConfigurationValue<Boolean> mIsEdgeCacheExperimentEnabled = newBooleanConfigValue("edgecache_isExperimentEnabled", false);
        private final ConfigurationValue<List<String>> mEdgeCacheBaseUrls =
                newStringListConfigValue("httpClientConfig_edgeCacheBaseUrls", "ec.api.video.example,ec.api.gamma.example", ",", ConfigType.SERVER);

        /**
         * @return All of the edge cache base URLs, taking into consideration any override.
         */
        public List<String> getEdgeCacheBaseUrls() {
            return mEdgeCacheBaseUrls.getValue();
        }

        /**
         * This is an on/off switch for EdgeCacheExperiment
         * @return Whether the edge cache experiment is enabled or not
         */
        public boolean isExperimentEnabled() {
            return mIsEdgeCacheExperimentEnabled.getValue();
        }
    }
}
