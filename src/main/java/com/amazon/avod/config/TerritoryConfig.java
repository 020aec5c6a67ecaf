package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.identity.AffinityUrl;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Cache of the customer configuration.
 */
public class TerritoryConfig extends ConfigBase {
    /** Configuration parameter name for hashing the manufacturer and model before sending to services */
    static final String HASH_MANUFACTURER_AND_MODEL = "hashManufacturerAndModel";

    /**
     * Joins a host label to a domain suffix when URLs are built below.
     */
    private static final String PERIOD_DELIMITER = ".";

    private static final String PROTOCOL = "https://";

    /** Default domain suffix for avod requests */
    public static final String DEFAULT_DOMAIN_SUFFIX = "api.amazonvideo.com";

    /** Edge cache domain for avod requests for eligible cacheable api. */
    public static final String DEFAULT_EDGE_CACHE_DOMAIN_SUFFIX = "ec.api.amazonvideo.com";

    private static final URL DEFAULT_VIDEO_WEBSITE_URL = URLUtils.createUrlOrThrow(PROTOCOL + "www.amazon.com");

    private static final URL DEFAULT_FALLBACK_URL = URLUtils.createUrlOrThrow("https://atv-ext.amazon.com");

    /**
     * Suppliers.memoize computes each global URL once, on the first get(), per instance. A later
     * change to hashManufacturerAndModel() does not alter a URL that has already been built.
     */
    private final Supplier<URL> mGlobalAffinityUrlSupplier =
            Suppliers.memoize(new GlobalAffinityUrlSupplier());

    private final Supplier<URL> mGlobalCloudfrontAffinityUrlSupplier =
             Suppliers.memoize(new GlobalCloudfrontAffinityUrlSupplier());

    private final Supplier<URL> mGlobalEdgeCacheCompliantUrlSupplier =
            Suppliers.memoize(new GlobalEdgeCacheCompliantUrlSupplier());

    private final Supplier<URL> mGlobalCloudfrontEdgeCacheCompliantUrlSupplier =
            Suppliers.memoize(new GlobalCloudfrontEdgeCacheCompliantUrlSupplier());

    /**
     * Not memoized: every call builds a new URL from the current domain suffix.
     */
    private final Function<String, URL> mTerminatorUrlFunction = new TerminatorUrlFunction();

    /**
     * Only getDomainSuffix() and terminator URLs use this value; the global suppliers always use
     * the DEFAULT_* constants.
     */
    private final ConfigurationValue<String> mBaseDomainSuffix =
            newStringConfigValue("customerConfig_baseUrl", DEFAULT_DOMAIN_SUFFIX, ConfigType.SERVER);
    /**
     * A null default means "not configured"; getAffinityUrl() then passes the global affinity URL
     * as the fallback default.
     */
    private final ConfigurationValue<URL> mAffinityUrl =
            newUrlConfigValue("customerConfig_affinityUrl", null, ConfigType.SERVER);
    private final ConfigurationValue<URL> mEdgeCacheCompliantUrl =
            newUrlConfigValue("customerConfig_edgeCacheCompliantUrl", null, ConfigType.SERVER);
    private final ConfigurationValue<URL> mBaseVideoWebsiteUrl =
            newUrlConfigValue("territoryConfig_defaultVideoWebsite", DEFAULT_VIDEO_WEBSITE_URL, ConfigType.SERVER);
    private final ConfigurationValue<URL> mBasePrimeSignupUrl =
            newUrlConfigValue("territoryConfig_primeSignupBaseUrl", null, ConfigType.SERVER);
    private final ConfigurationValue<String> mPreferredLanguage =
            newStringConfigValue("customerConfig_locale_preferredLanguage", null, ConfigType.SERVER);
    private final ConfigurationValue<String> mUxLocale =
            newStringConfigValue("customerConfig_locale_uxLocale", null, ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mHashManufacturerAndModel =
            newBooleanConfigValue(HASH_MANUFACTURER_AND_MODEL, true, ConfigType.SERVER);
    private final ConfigurationValue<String> mDefaultPrimeMarketplace =
            newStringConfigValue("territoryConfig_defaultPrimeMarketplace", null, ConfigType.SERVER);
    /**
     * Used in place of the configured or global URLs whenever mShouldUseFallbackUrl is true.
     */
    private final ConfigurationValue<URL> mFallbackUrl =
            newUrlConfigValue("customerConfig_fallbackUrl", DEFAULT_FALLBACK_URL, ConfigType.SERVER);

    /**
     * Starts false on every instance, is flipped only by rotateHost(), and is not stored as a
     * configuration value.
     */
    private boolean mShouldUseFallbackUrl = false;

    @VisibleForTesting
    TerritoryConfig() {
        super("aiv.Territory");
    }

    /**
     * Gets a singleton instance of {@link TerritoryConfig}.
     *
     * @return a singleton instance of {@link TerritoryConfig}.
     */
    public static TerritoryConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Calculates and returns the affinity URL for the current territory.
     * @return the fallback {@link URL} if the host was rotated, otherwise the configured affinity URL
     * or the global affinity URL if none is configured.
     */
    @Nonnull
    public URL getAffinityUrl() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mAffinityUrl.getValue(mGlobalAffinityUrlSupplier.get());
    }

    /**
     * Calculates and returns the signup URL for the current territory.
     * @return {@link Optional} of {@link URL} if configured, absent otherwise
     */
    @Nonnull
    public Optional<URL> getBasePrimeSignupUrl() {
        return Optional.fromNullable(mBasePrimeSignupUrl.getValue());
    }

    /**
     * Calculates and returns the video website URL.
     * @return {@link URL} the video website URL.
     */
    @Nonnull
    public URL getBaseVideoWebsiteUrl() {
        return mBaseVideoWebsiteUrl.getValue();
    }

    /**
     * Calculates and returns the marketplace associated with Prime.
     * @return {@link Optional} of {@link String} if configured, absent otherwise
     */
    @Nonnull
    public Optional<String> getDefaultPrimeMarketplace() {
        return Optional.fromNullable(mDefaultPrimeMarketplace.getValue());
    }

    /**
     * Fetches the base domain suffix
     *
     * @return {@link String} base domain suffix
     */
    @Nonnull
    public String getDomainSuffix() {
        return mBaseDomainSuffix.getValue();
    }

    /**
     * Calculates and returns an Edge Cache compliant URL for the current territory.
     * @return {@link URL}.
     */
    @Nonnull
    public URL getEdgeCacheCompliantUrl() {
        // When the host is rotated, the fallback URL is returned either way: if it fails the edge
        // cache check, getAffinityUrl() also returns the fallback.
        URL resultUrl;

        if (mShouldUseFallbackUrl) {
            resultUrl = mFallbackUrl.getValue();
        } else {
            resultUrl = mEdgeCacheCompliantUrl.getValue(
                    mGlobalEdgeCacheCompliantUrlSupplier.get());
        }
        final EndPointExperimentManager endPointExperimentManager =
                EndPointExperimentManager.getInstance();

        // If the custom url is not a edgecache url, revert it to use the affinity url.
        if (!endPointExperimentManager.isEdgeCacheUrl(resultUrl.toString())) {
            resultUrl = getAffinityUrl();
        }

        return resultUrl;
    }

    /**
     * Gets the fallback destination url
     * @return fallback destination url
     */
    public URL getFallbackUrl() {
        return mFallbackUrl.getValue();
    }

    /**
     * Calculates and returns the global affinity URL for the current territory, or the fallback URL
     * if the host was rotated.
     * @return {@link URL}
     */
    public URL getGlobalAffinityUrlWithFallback() {
        // These four ...WithFallback methods ignore any server-configured affinity or edge cache
        // URL; they choose only between the fallback and the memoized global URL.
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalAffinityUrlSupplier.get();
    }

    /**
     * Calculates and returns the global Cloudfront affinity URL.
     * @return {@link URL}
     */
    public URL getGlobalCloudfrontAffinityUrlWithFallback() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalCloudfrontAffinityUrlSupplier.get();
    }

    /**
     * Calculates and returns the global Cloudfront EdgeCache compliant URL.
     * @return {@link URL}
     */
    public URL getGlobalCloudfrontEdgeCacheCompliantUrlWithFallback() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalCloudfrontEdgeCacheCompliantUrlSupplier.get();
    }

    /**
     * Calculates and returns the global EdgeCache compliant URL for the current territory, or the
     * fallback URL if the host was rotated.
     * @return {@link URL}
     */
    public URL getGlobalEdgeCacheCompliantUrlWithFallback() {
        return mShouldUseFallbackUrl ? mFallbackUrl.getValue() : mGlobalEdgeCacheCompliantUrlSupplier.get();
    }

    /**
     * Calculates and returns the preferred language to use for display in the user interface.
     * @return {@link Optional} of {@link String} if configured, absent otherwise
     */
    @Nonnull
    public Optional<String> getPreferredLanguage() {
        return Optional.fromNullable(mPreferredLanguage.getValue());
    }

    /**
     * Calculates and returns a terminator URL for the current territory.
     * @return {@link URL}
     */
    @Nonnull
    public URL getTerminatorUrl(@Nonnull final String terminatorName) {
        return mTerminatorUrlFunction.apply(terminatorName);
    }

    /**
     * Calculates and returns the locale to use for display in the user interface.
     * @return {@link Optional} of {@link String} if configured, absent otherwise
     */
    @Nonnull
    public Optional<String> getUxLocale() {
        return Optional.fromNullable(mUxLocale.getValue());
    }

    /**
     * Return whether the manufacturer and model should be hashed before sending to services based
     * on the customer territory config.
     * @return {@code true} if the manufacturer and model should be hashed before sending to
     * services, {@code false} otherwise
     */
    @Nonnull
    public boolean hashManufacturerAndModel() {
        return mHashManufacturerAndModel.getValue();
    }

    /**
     * Creates a {@link com.amazon.avod.config.UrlOverrideConfigurationValue} based on the caller
     * supplied paths, a path supplied by the customer territory config, and a base URL provided by
     * the customer territory config.
     *
     * @param path the path on the customer territory config that, if set, will be used for the
     * returned {@link com.amazon.avod.config.UrlOverrideConfigurationValue}
     * @param defaultPath the path used if the customer territory config path is not set
     * @param configType the {@link ConfigType} specifying the level at which to apply this
     * configuration value
     * @return a {@link com.amazon.avod.config.UrlOverrideConfigurationValue} for the provided
     * parameters
     */
    @Nonnull
    public UrlOverrideConfigurationValue newPrimeSignupBasedUrl(
            @Nonnull final String path,
            @Nonnull final String defaultPath,
            @Nonnull final ConfigType configType) {
        // Each call registers a new path value under this config's namespace. The base URL stays
        // the shared mBasePrimeSignupUrl value, which may be null.
        Preconditions.checkNotNull(defaultPath, "defaultValue");
        final ConfigurationValue<String> pathValue = newStringConfigValue(path, defaultPath, configType);
        return new UrlOverrideConfigurationValue(mBasePrimeSignupUrl, pathValue);
    }

    /**
     * Creates a {@link com.amazon.avod.config.UrlOverrideConfigurationValue} based on the caller
     * supplied paths, a path supplied by the customer territory config, and a base URL provided by
     * the customer territory config.
     *
     * @param path the path on the customer territory config that, if set, will be used for the
     * returned {@link com.amazon.avod.config.UrlOverrideConfigurationValue}
     * @param defaultPath the path used if the customer territory config path is not set
     * @param configType the {@link ConfigType} specifying the level at which to apply this
     * configuration value
     * @return a {@link com.amazon.avod.config.UrlOverrideConfigurationValue} for the provided
     * parameters
     */
    @Nonnull
    public UrlOverrideConfigurationValue newVideoWebsiteBasedUrl(
            @Nonnull final String path,
            @Nonnull final String defaultPath,
            @Nonnull final ConfigType configType) {
        Preconditions.checkNotNull(defaultPath, "defaultValue");
        final ConfigurationValue<String> pathValue = newStringConfigValue(path, defaultPath, configType);
        return new UrlOverrideConfigurationValue(mBaseVideoWebsiteUrl, pathValue);
    }

    /**
     * A toggle, not a one-way switch: a second call returns to the original hosts. The log line
     * reads getAffinityUrl() after the flip, so it shows the new host.
     */
    void rotateHost() {
        mShouldUseFallbackUrl = !mShouldUseFallbackUrl;
        DLog.warnf("Overriding TerritoryConfig.getAffinityUrl to use a different host, new host is %s", getAffinityUrl().getHost());
    }

    private class GlobalAffinityUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            return URLUtils.createUrlOrThrow(PROTOCOL + new AffinityUrl(hashManufacturerAndModel()).getAffinityIdentifier()
                    + PERIOD_DELIMITER + DEFAULT_DOMAIN_SUFFIX);
        }
    }

    private class GlobalCloudfrontAffinityUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            // Same identifier as the global affinity URL, but under the edge cache suffix
            // "ec.api.amazonvideo.com".
            return URLUtils.createUrlOrThrow(PROTOCOL + new AffinityUrl(hashManufacturerAndModel()).getAffinityIdentifier()
                    + PERIOD_DELIMITER + DEFAULT_EDGE_CACHE_DOMAIN_SUFFIX);
        }
    }

    private class GlobalCloudfrontEdgeCacheCompliantUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            // Uses the simplified identifier, not the affinity identifier, under the edge cache
            // suffix.
            return URLUtils.createUrlOrThrow(PROTOCOL + new AffinityUrl(hashManufacturerAndModel()).getSimplifiedIdentifier()
                    + PERIOD_DELIMITER + DEFAULT_EDGE_CACHE_DOMAIN_SUFFIX);
        }
    }

    private class GlobalEdgeCacheCompliantUrlSupplier implements Supplier<URL> {
        @Override
        public URL get() {
            // Uses the simplified identifier under the default suffix "api.amazonvideo.com".
            return URLUtils.createUrlOrThrow(PROTOCOL + new AffinityUrl(hashManufacturerAndModel()).getSimplifiedIdentifier()
                    + PERIOD_DELIMITER + DEFAULT_DOMAIN_SUFFIX);
        }
    }

    private static class SingletonHolder {
        private static final TerritoryConfig INSTANCE = new TerritoryConfig();
    }

    private class TerminatorUrlFunction implements Function<String, URL> {
        @Override
        public URL apply(final String terminatorName) {
            return URLUtils.createUrlOrThrow(PROTOCOL + terminatorName + PERIOD_DELIMITER + getDomainSuffix());
        }
    }
}
