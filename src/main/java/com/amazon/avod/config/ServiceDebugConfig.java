package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.webkit.URLUtil;

import com.amazon.avod.core.Framework;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Debug settings for service calls: writing server responses to disk and per-API overrides of the
 * destination URL.
 */
public class ServiceDebugConfig extends ConfigBase {
    /**
     * Prefix for every key registered here, including the per-API "_Override" keys built in the
     * constructor.
     */
    private static final String NAMESPACE = "ServiceDebugConfig";
    /**
     * A list of all the APIs that support dynamically overriding the destination URL
     */
    public static final ImmutableSet<String> SUPPORTED_APIS = ImmutableSet.of(
            "/cdp/discovery/AddTitleToList",
            "/cdp/discovery/GetListContents",
            "/cdp/discovery/RemoveTitleFromList",
            "/cdp/catalog/GetCustomerReviews",          // Customer reviews
            "/cdp/discovery/NextUp",
            "/cdp/library/Purchase",
            "/cdp/devices/GetDevices",
            "/cdp/usage/GetServerConfig",               // Server Config
            "/swift/page/xray",
            "/cdp/usage/v2/GetAppStartupConfig",        // Startup
            // Playback
            "/cdp/catalog/GetPlaybackResources",
            // Searchsuggestions API in Swift
            "/swift/searchsuggestions",
            // Downloads sync
            "/cdp/mobile/downloads/sync/v1");

    /**
     * Server and user flags are kept separate; the public getters OR each server flag with its
     * user flag, so either one can turn a feature on.
     */
    private final ConfigurationValue<Boolean> mShouldWriteServerResponseToDisk =
            newBooleanConfigValue("shouldWriteServerResponseToDisk", false, ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mShouldUseServerApiSpecificOverride =
            newBooleanConfigValue("shouldUseServerApiSpecificOverride", false, ConfigType.SERVER);
    private final ConfigurationValue<Boolean> mShouldWriteServerResponseToDiskUser =
            newBooleanConfigValue("shouldWriteServerResponseToDiskUser", false, ConfigType.INTERNAL);
    private final ConfigurationValue<Boolean> mShouldUseServerApiSpecificOverrideUser =
            newBooleanConfigValue("shouldUseServerApiSpecificOverride", false, ConfigType.INTERNAL);

    private final ImmutableMap<String, ConfigurationValue<String>> mServerApiSpecificOverrides;

    private ServiceDebugConfig() {
        super(NAMESPACE);

        // One INTERNAL string value per supported API, keyed by path plus "_Override". For
        // example, "/swift/page/xray" is stored under "/swift/page/xray_Override".
        final ImmutableMap.Builder<String, ConfigurationValue<String>> builder = ImmutableMap.builder();
        for (final String api : SUPPORTED_APIS) {
            builder.put(api, newStringConfigValue(api + "_Override", "", ConfigType.INTERNAL));
        }

        // The map is immutable and its keys are exactly SUPPORTED_APIS. An API missing from that
        // set has no entry, so it can never be read or set through the methods below.
        mServerApiSpecificOverrides = builder.build();
    }

    /**
     * Gets an instance of the {@link ServiceDebugConfig} singleton.
     *
     * @return an instance of the {@link ServiceDebugConfig} singleton.
     */
    public static ServiceDebugConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Provides an API specific override for destination host.
     *
     * @param apiKey which API to override host
     * @return the override URL if debug configuration is enabled and a valid network URL is set for
     *        the API, absent otherwise.
     */
    public Optional<String> getServerApiSpecificOverride(final @Nonnull String apiKey) {
        // This does not check shouldUseServerApiSpecificOverride(), so callers must check that
        // flag separately. It is absent when debug configuration is off, when the API is
        // unsupported, or when the stored value is not an http or https URL.
        final Optional<String> serverApiSpecificOverrideOptional;
        if (!Framework.isDebugConfigurationEnabled()) {
            serverApiSpecificOverrideOptional = Optional.absent();
        } else if (!mServerApiSpecificOverrides.containsKey(apiKey)) {
            serverApiSpecificOverrideOptional = Optional.absent();
        } else {
            final String serverApiSpecificOverrideValue = mServerApiSpecificOverrides.get(apiKey).getValue();
            serverApiSpecificOverrideOptional = URLUtil.isNetworkUrl(serverApiSpecificOverrideValue)
                    ? Optional.of(serverApiSpecificOverrideValue) : Optional.<String>absent();
        }
        return serverApiSpecificOverrideOptional;

    }

    /**
     * Unsupported APIs and values that are not http or https URLs, including null, are dropped
     * silently. Because of that, this method cannot clear an override once one is set.
     */
    public void setServerApiSpecificOverride(final @Nonnull String apiKey, final @Nullable String serverApiSpecificHost) {
        if (mServerApiSpecificOverrides.containsKey(apiKey)) {
            if (!URLUtil.isNetworkUrl(serverApiSpecificHost)) {
                return;
            }
            mServerApiSpecificOverrides.get(apiKey).updateValue(serverApiSpecificHost);

        }
    }

    /**
     * Sets the user-level setting for writing server responses to disk.
     *
     * @param shouldWriteResponseToDisk True if you want to write the server response to disk, false otherwise.
     */
    public void setShouldWriteServerResponseToDisk(final boolean shouldWriteResponseToDisk) {
        mShouldWriteServerResponseToDiskUser.updateValue(shouldWriteResponseToDisk);
    }

    /**
     * Sets the user-level setting for overriding the destination host.
     *
     * @param shouldSetServerApiSpecificOverride True if you want to override the destination host.
     * False otherwise.
     */
    public void setUseServerApiSpecificOverride(final boolean shouldSetServerApiSpecificOverride) {
        mShouldUseServerApiSpecificOverrideUser.updateValue(shouldSetServerApiSpecificOverride);
    }

    /**
     * @return false if debug configuration is not enabled.
     */
    public boolean shouldUseServerApiSpecificOverride() {
        // Unlike the overrides themselves, this flag is ignored entirely when debug configuration
        // is off.
        return Framework.isDebugConfigurationEnabled() &&
                (mShouldUseServerApiSpecificOverride.getValue()
                    || mShouldUseServerApiSpecificOverrideUser.getValue());
    }

    /**
     * @return true if either the server or the user setting asks to write server responses to disk.
     */
    public boolean shouldWriteServerResponseToDisk() {
        // Not gated on Framework.isDebugConfigurationEnabled(), unlike
        // shouldUseServerApiSpecificOverride(), so the server flag alone can enable it.
        return mShouldWriteServerResponseToDisk.getValue()
                || mShouldWriteServerResponseToDiskUser.getValue();
    }

    // This uses the initialization-on-demand holder idiom
    private static final class SingletonHolder {
        /**
         * Built on the first getInstance() call; JVM class initialization makes that creation
         * happen once even with concurrent callers.
         */
        public static final ServiceDebugConfig INSTANCE = new ServiceDebugConfig();
    }
}
