/*
 * Layers a second SharedPreferences store over the server config: string reads check the override
 * store first and fall back to the parent only when the key is absent or the lookup throws. getAll
 * merges both maps. The parent's typed getters read through getStringConfig, so they also see
 * overrides.
 */
package com.amazon.avod.playback.config.internal;

import android.content.SharedPreferences;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * An enhanced {@link ServerConfigEditor} which checks for an override in the shared
 * preferences supplied as {@link #mConfigOverridePrefSupplier}
 */
public final class OverrideServerConfigEditor extends ServerConfigEditor {
    private final Supplier<SharedPreferences> mConfigOverridePrefSupplier;

    OverrideServerConfigEditor(final Supplier<SharedPreferences> sharedPrefSupplier,
            final Supplier<SharedPreferences> configOverridePrefSupplier) {
        super(sharedPrefSupplier);
        // Memoizing runs the delegate supplier on the first get() and reuses that
        // SharedPreferences instance on later calls.
        mConfigOverridePrefSupplier = Suppliers.memoize(configOverridePrefSupplier);
    }

    @Override
    public Map<String, Object> getAll() {
        final Map<String, Object> allServerConfig = super.getAll();
        // putAll replaces parent entries that share a key, so override values win in the merged
        // map.
        allServerConfig.putAll(mConfigOverridePrefSupplier.get().getAll());
        return allServerConfig;
    }

    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        try {
            if (mConfigOverridePrefSupplier.get().contains(key)) {
                return mConfigOverridePrefSupplier.get().getString(key, defaultValue);
            }
        } catch (Exception e) {
            // After logging, control falls through to the parent lookup rather than returning the
            // default directly.
            handleReadException(e, key, defaultValue);
        }
        return super.getStringConfig(key, defaultValue);
    }
}
