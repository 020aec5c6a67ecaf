package amazon.android.config.internal;

import android.content.SharedPreferences;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A {@link amazon.android.config.ConfigEditor} implementation for override. Override reads config value overrides
 * from a shared preference file and reads config values set on the server that are stored in another shared
 * preference file.
 *
 */
public final class OverrideServerConfigEditor extends ServerConfigEditor {

    private final Supplier<SharedPreferences> mConfigOverridePrefSupplier;

    /**
     * Constructs a override ServerConfigEditor instance.
     * @param sharedPrefSupplier Supplier of shared preference where server side config should be written to.
     * @param configOverridePrefSupplier Supplier of shared preference where config override should be written
     * to.
     */
    public OverrideServerConfigEditor(@Nonnull final Supplier<SharedPreferences> sharedPrefSupplier,
            @Nonnull final Supplier<SharedPreferences> configOverridePrefSupplier) {
        super(sharedPrefSupplier);
        // Memoized so the override preferences are fetched once, lazily on first read.
        mConfigOverridePrefSupplier = Suppliers.memoize(configOverridePrefSupplier);
    }

    @Override
    public Map<String, Object> getAll() {
        // Putting server side config first, then config value overrides. This is so, if the same
        // key exists in both, the override takes precedence.
        Map<String, Object> mergedConfig = super.getAll();
        // Overrides are merged after the server map so that, for a key in both, the override
        // replaces the server value.
        mergedConfig.putAll(mConfigOverridePrefSupplier.get().getAll());
        return mergedConfig;
    }

    /**
     * The base typed getters call getStringConfig, so int, long, float and boolean reads also see
     * overrides.
     */
    @Override
    public String getStringConfig(final String key, final String defaultValue) {
        try {
            // Only keys present in the override file take precedence. A failed override read is
            // logged and falls through to the server value.
            if (mConfigOverridePrefSupplier.get().contains(key)) {
                return mConfigOverridePrefSupplier.get().getString(key, defaultValue);
            }
        } catch (final Exception e) {
            // fall through to server config, will exception there too if server config is broken
            handleReadException(e, key, defaultValue);
        }
        return super.getStringConfig(key, defaultValue);
    }

}
