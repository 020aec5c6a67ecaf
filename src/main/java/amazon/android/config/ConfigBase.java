package amazon.android.config;

import amazon.android.config.internal.BooleanConfigurationValue;
import amazon.android.config.internal.EnumConfigurationValue;
import amazon.android.config.internal.FloatConfigurationValue;
import amazon.android.config.internal.IntegerConfigurationValue;
import amazon.android.config.internal.JSONObjectConfigurationValue;
import amazon.android.config.internal.JacksonJsonConfigurationValue;
import amazon.android.config.internal.LocaleConfigurationValue;
import amazon.android.config.internal.LocaleListConfigurationValue;
import amazon.android.config.internal.LongConfigurationValue;
import amazon.android.config.internal.StringConfigurationValue;
import amazon.android.config.internal.StringListConfigurationValue;
import amazon.android.config.internal.StringMapConfigurationValue;
import amazon.android.config.internal.StringSetConfigurationValue;
import amazon.android.config.internal.UrlConfigurationValue;

import com.amazon.avod.util.json.JacksonJsonParser;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Base of the configuration classes. Values are made through the typed {@code new...ConfigValue}
 * methods, each bound to the {@link ConfigEditor} of its {@link ConfigType}. Keys are stored as
 * given, but {@link ConfigType#INTERNAL} keys are stored under this configuration's namespace
 * ("namespace:key"), so two configurations can use the same short internal key.
 *
 * @see ServerConfigBase
 */
public abstract class ConfigBase {
    /**
     * The values made so far, by full key. A value made again under the same full key replaces the
     * earlier one here.
     */
    private final Map<String, ConfigurationValue<?>> mConfigurationValues = new ConcurrentHashMap<>();
    /**
     * Never null; a null namespace becomes empty.
     */
    private final String mNamespace;
    private final ConfigRegistry mConfigRegistry;

    /**
     * @param namespace prefix of the INTERNAL keys; null is taken as empty
     */
    protected ConfigBase(@Nullable final String namespace) {
        this(namespace, ConfigRegistry.getInstance());
    }

    ConfigBase(@Nullable final String namespace, @Nonnull final ConfigRegistry configRegistry) {
        mNamespace = namespace == null ? "" : namespace;
        mConfigRegistry = Preconditions.checkNotNull(configRegistry, "configRegistry");
    }

    /**
     * @return the editor that stores values of the given type
     */
    @Nonnull
    protected ConfigEditor getConfigEditor(@Nonnull final ConfigType type) {
        return mConfigRegistry.getConfigEditor(type);
    }

    /**
     * @return "namespace:key" for INTERNAL values, else the key as given
     */
    @Nonnull
    final String getConfigKey(@Nonnull final String key, @Nonnull final ConfigType type) {
        return type == ConfigType.INTERNAL ? String.format("%s:%s", mNamespace, key) : key;
    }

    /**
     * @param key the full key (see {@link #getConfigKey})
     * @return the value made under that key, or null if there is none
     */
    @Nullable
    protected final ConfigurationValue getConfigurationValue(@Nonnull final String key) {
        return mConfigurationValues.get(key);
    }

    @Nonnull
    private <T, V extends ConfigurationValue<T>> V register(@Nonnull final V configValue) {
        mConfigurationValues.put(configValue.getKey(), configValue);
        return configValue;
    }

    protected final ConfigurationValue<Boolean> newBooleanConfigValue(final String key, final boolean defaultValue,
            final ConfigType type) {
        return register(new BooleanConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    /**
     * The value is stored by its constant's name (matched ignoring case when read).
     */
    protected final <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(final String key, final T defaultValue,
            final Class<T> enumClass, final ConfigType type) {
        return register(new EnumConfigurationValue<>(getConfigKey(key, type), defaultValue, enumClass,
                getConfigEditor(type)));
    }

    protected final ConfigurationValue<Float> newFloatConfigValue(final String key, final float defaultValue,
            final ConfigType type) {
        return register(new FloatConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    protected final ConfigurationValue<Integer> newIntConfigValue(final String key, final int defaultValue,
            final ConfigType type) {
        return register(new IntegerConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    /**
     * @deprecated use {@link #newJacksonJsonConfigValue}
     */
    @Deprecated
    protected final ConfigurationValue<JSONObject> newJSONObjectConfigValue(final String key,
            final JSONObject defaultValue, final ConfigType type) {
        return register(new JSONObjectConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    /**
     * A value stored as JSON text and read with the given parser.
     */
    protected final <T> ConfigurationValue<T> newJacksonJsonConfigValue(@Nonnull final String key,
            @Nullable final T defaultValue, @Nonnull final ConfigType type,
            @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(jacksonJsonParser, "jacksonJsonParser");
        return register(new JacksonJsonConfigurationValue<>(getConfigKey(key, type), defaultValue,
                getConfigEditor(type), jacksonJsonParser));
    }

    protected final ConfigurationValue<Locale> newLocaleConfigValue(@Nonnull final String key,
            @Nullable final Locale defaultValue, @Nonnull final ConfigType type) {
        return register(new LocaleConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    protected final ConfigurationValue<ImmutableSet<Locale>> newLocaleSetConfigValue(@Nonnull final String key,
            @Nullable final ImmutableSet<Locale> defaultValue, @Nonnull final ConfigType type) {
        return register(new LocaleListConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    protected final ConfigurationValue<Long> newLongConfigValue(final String key, final long defaultValue,
            final ConfigType type) {
        return register(new LongConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    protected final ConfigurationValue<String> newStringConfigValue(final String key, final String defaultValue,
            final ConfigType type) {
        return register(new StringConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    /**
     * A list stored as one string, split on {@code delimiter} (a regular expression).
     */
    protected final ConfigurationValue<List<String>> newStringListConfigValue(final String key,
            final String defaultValue, final String delimiter, final ConfigType type) {
        return register(new StringListConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type),
                delimiter));
    }

    /**
     * A map stored as one string: entries split on {@code elementDelimiter}, each entry split into
     * key and value on {@code kvDelimiter}.
     */
    protected final ConfigurationValue<Map<String, String>> newStringMapConfigValue(final String key,
            final String defaultValue, final String elementDelimiter, final String kvDelimiter, final ConfigType type) {
        return register(new StringMapConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type),
                elementDelimiter, kvDelimiter));
    }

    /**
     * A case-insensitive set stored as one string, split on {@code delimiter}.
     */
    protected final ConfigurationValue<Set<String>> newStringSetConfigValue(final String key,
            final String defaultValue, final String delimiter, final ConfigType type) {
        return register(new StringSetConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type),
                delimiter));
    }

    @Nonnull
    protected final ConfigurationValue<URL> newUrlConfigValue(@Nonnull final String key,
            @Nullable final URL defaultValue, @Nonnull final ConfigType type) {
        return register(new UrlConfigurationValue(getConfigKey(key, type), defaultValue, getConfigEditor(type)));
    }

    /**
     * Forgets the INTERNAL value made under {@code key} (the short key) and deletes what is stored
     * for it.
     */
    protected final void removeInternalConfigValue(@Nonnull final String key) {
        final String fullKey = getConfigKey(key, ConfigType.INTERNAL);
        mConfigurationValues.remove(fullKey);
        getConfigEditor(ConfigType.INTERNAL).remove(fullKey);
    }
}
