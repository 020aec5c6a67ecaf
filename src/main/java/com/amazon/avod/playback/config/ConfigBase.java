package com.amazon.avod.playback.config;

import com.amazon.avod.playback.config.internal.BooleanConfigurationValue;
import com.amazon.avod.playback.config.internal.ConfigEditorFactory;
import com.amazon.avod.playback.config.internal.EnumConfigurationValue;
import com.amazon.avod.playback.config.internal.FloatConfigurationValue;
import com.amazon.avod.playback.config.internal.IntegerConfigurationValue;
import com.amazon.avod.playback.config.internal.JSONObjectConfigurationValue;
import com.amazon.avod.playback.config.internal.JacksonJsonConfigurationValue;
import com.amazon.avod.playback.config.internal.LocaleConfigurationValue;
import com.amazon.avod.playback.config.internal.LocaleListConfigurationValue;
import com.amazon.avod.playback.config.internal.LongConfigurationValue;
import com.amazon.avod.playback.config.internal.StringConfigurationValue;
import com.amazon.avod.playback.config.internal.StringListConfigurationValue;
import com.amazon.avod.playback.config.internal.StringMapConfigurationValue;
import com.amazon.avod.playback.config.internal.StringSetConfigurationValue;
import com.amazon.avod.playback.config.internal.UrlConfigurationValue;
import com.amazon.avod.util.json.JacksonJsonParser;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Provides access to configuration key-value pairs and their default values. Values are
 * registered through the typesafe {@code new...ConfigValue} methods and keyed either plainly or,
 * for {@link ConfigType#INTERNAL}, under this configuration's namespace.
 *
 * NB: ConfigurationValue not meant to be created by user directly; managed by children of ConfigBase
 *
 * @see ServerConfigBase
 */
public abstract class ConfigBase {
    /**
     * Keyed by the full configuration key from getConfigKey, so INTERNAL entries sit under
     * "namespace:key". Registering the same full key again replaces the earlier entry. After that,
     * copy, restore and updateEntry only reach the newer ConfigurationValue.
     */
    private final Map<String, ConfigurationValue<?>> mConfigurationValues;
    /**
     * Never null. The constructor maps a null namespace to an empty string, so getConfigKey never
     * formats a literal "null" prefix.
     */
    private final String mNamespace;

    @Nonnull
    private final ConfigEditorFactory mEditorFactory;

    /**
     * Create a new configuration under the provided namespace; a null namespace is treated as empty.
     */
    protected ConfigBase(@Nullable final String namespace) {
        // Uses the process-wide editor factory. Tests use the package-private constructor to
        // inject their own.
        this(namespace, ConfigEditorFactory.getInstance());
    }

    /**
     * Create a new configuration object using the given {@link ConfigEditorFactory} to obtain the
     * backends for configuration persistence.
     */
    @VisibleForTesting
    ConfigBase(final String namespace, final ConfigEditorFactory editorFactory) {
        // A null namespace must be normalised here because String.format would otherwise write
        // "null" into every INTERNAL key.
        this.mNamespace = (namespace == null) ? "" : namespace;

        this.mConfigurationValues = Maps.newHashMap();
        this.mEditorFactory = editorFactory;
    }

    /**
     * Returns an immutable copy of all non-null configurable values in {@code this} configuration.
     */
    @Nonnull
    public ImmutableMap<String, Object> copy() {
        // Null values are skipped below because an ImmutableMap builder rejects null values. The
        // snapshot therefore only holds assigned values.
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        for (Map.Entry<String, ConfigurationValue<?>> entry : mConfigurationValues.entrySet()) {
            // Entries without a value are left out of the snapshot. Passing the snapshot to
            // restore later leaves those entries as they are instead of clearing them.
            if (entry.getValue().getValue() != null) {
                builder.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        return builder.build();
    }

    /**
     * @return The ConfigEditor for {@code type}.
     */
    @Nonnull
    protected ConfigEditor getConfigEditor(final ConfigType type) {
        return this.mEditorFactory.getConfigEditor(type);
    }

    /**
     * @return The structured key value for {@code key} based on {@code type} either "namespaced"
     *         (e.g. "{@code namespace}:{@code key}") or plain (e.g. "{@code key}");
     */
    final String getConfigKey(final String key, final ConfigType type) {
        // Example: namespace "player" and key "bitrate" give "player:bitrate" for INTERNAL, and
        // just "bitrate" for every other type. Lookups through getConfigurationValue, getValue and
        // updateEntry need this full form, not the short key.
        return (type == ConfigType.INTERNAL) ? String.format("%s:%s", mNamespace, key) : key;
    }

    /**
     * @return The {@link ConfigurationValue} object for {@code key}, or null if {@code key} is
     *         not found.
     */
    protected final ConfigurationValue getConfigurationValue(final String key) {
        // Expects the full key as produced by getConfigKey. A short INTERNAL key will not be
        // found.
        return mConfigurationValues.get(key);
    }

    /**
     * @return The value for {@code key}, or null if {@code key} is not found or was not assigned
     *         a value.
     */
    @VisibleForTesting
    public final Object getValue(final String key) {
        // Returns null both for an unregistered key and for a registered value that is null.
        // Callers cannot tell the two apart from this result.
        final ConfigurationValue<?> configValue = getConfigurationValue(key);
        return (configValue != null) ? configValue.getValue() : null;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type boolean for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<Boolean> newBooleanConfigValue(
            final String key,
            final boolean defaultValue,
            final ConfigType type
    ) {
        // All new...ConfigValue factories follow the same steps. They resolve the full key, bind
        // the value to the editor for this type, then register it. The returned reference stays
        // bound to that editor even if the key is later re-registered or removed.
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<Boolean> configValue =
                new BooleanConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type));
        // A second registration under the same full key replaces this map entry silently.
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type Enum for {@code key} with {@code defaultValue}
     * which is of a generic Enum {@code T} in the specified {@code type}.
     * This makes automatic type conversion between string and Enum, be sure to specify Enum class type.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(
            final String key,
            final T defaultValue,
            final Class<T> enumClass,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        // enumClass lets the value convert between its stored string form and the enum constant.
        final ConfigurationValue<T> configValue =
                new EnumConfigurationValue<T>(configurationKey, defaultValue, enumClass,
                        mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type float for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<Float> newFloatConfigValue(
            final String key,
            final float defaultValue,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<Float> configValue =
                new FloatConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type int for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<Integer> newIntConfigValue(
            final String key,
            final int defaultValue,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<Integer> configValue =
                new IntegerConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type JSONObject for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     * NOTE: Deprecated method of retrieving the configuration value because of the unsafe
     * nature of the default return type of JSONObject.
     * Should be replaced with a call to newJacksonJsonConfigValue but the data should not
     * be sent in as String format but instead as a JAVA object type.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    @Deprecated
    protected final ConfigurationValue<JSONObject> newJSONObjectConfigValue(
            final String key,
            final JSONObject defaultValue,
            final ConfigType type
    ) {
        // Deprecated in favour of newJacksonJsonConfigValue, as the javadoc explains. Keep new
        // callers off this path.
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<JSONObject> configValue =
                new JSONObjectConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type Object with a string parser for {@code key}
     * with {@code defaultValue} in the specified {@code type}. This method provides a very generic
     * method to provide parse a JSON string into a Java Object based on a @JsonProperty
     * annotated class.
     *
     * @return A reference to a new {@link ConfigurationValue} for {@code key}.
     */
    protected final <T> ConfigurationValue<T> newJacksonJsonConfigValue(
            @Nonnull final String key,
            @Nullable final T defaultValue,
            @Nonnull final ConfigType type,
            @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        // Unlike the other factories, this one checks its arguments up front, so a null fails here
        // before any key is built or entry registered.
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(jacksonJsonParser, "jacksonJsonParser");

        final String configurationKey = getConfigKey(key, type);
        final JacksonJsonConfigurationValue<T> configValue = new JacksonJsonConfigurationValue<T>(
                configurationKey, defaultValue, mEditorFactory.getConfigEditor(type),
                jacksonJsonParser);
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type {@link Locale} for {@code key} with {@code defaultValue}
     * in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<Locale> newLocaleConfigValue(
            @Nonnull final String key,
            @Nullable final Locale defaultValue,
            @Nonnull final ConfigType type) {
        final String configurationKey = getConfigKey(key, type);
        final LocaleConfigurationValue configValue = new LocaleConfigurationValue(configurationKey, defaultValue,
                mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type ImmutableSet&lt;{@link Locale}&gt; for {@code key}
     * with {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<ImmutableSet<Locale>> newLocaleSetConfigValue(
        @Nonnull final String key,
        @Nullable final ImmutableSet<Locale> defaultValue,
        @Nonnull final ConfigType type) {
            final String configurationKey = getConfigKey(key, type);
            final LocaleListConfigurationValue configValue = new LocaleListConfigurationValue(configurationKey, defaultValue,
                    mEditorFactory.getConfigEditor(type));
            mConfigurationValues.put(configurationKey, configValue);
            return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type long for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<Long> newLongConfigValue(
            final String key,
            final long defaultValue,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<Long> configValue =
                new LongConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type String for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<String> newStringConfigValue(
            final String key,
            final String defaultValue,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<String> configValue =
                new StringConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type List&lt;String&gt; for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<List<String>> newStringListConfigValue(
            final String key,
            final String defaultValue,
            final String delimiter,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<List<String>> configValue =
                new StringListConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type), delimiter);
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type Map&lt;String, String&gt; for {@code key} with
     * {@code defaultValue} in the specified {@code type}. Caller should provide the expected
     * delimiters for the string map's serialized format in {@code kvDelimiter} and {@code elementDelimiter}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<Map<String, String>> newStringMapConfigValue(
            final String key,
            final String defaultValue,
            final String kvDelimiter,
            final String elementDelimiter,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<Map<String, String>> configValue =
                new StringMapConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type), kvDelimiter, elementDelimiter);
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type Set&lt;String&gt; for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    protected final ConfigurationValue<Set<String>> newStringSetConfigValue(
            final String key,
            final String defaultValue,
            final String delimiter,
            final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<Set<String>> configValue =
                new StringSetConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type), delimiter);
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Creates a new {@link ConfigurationValue} of type {@link URL} for {@code key} with
     * {@code defaultValue} in the specified {@code type}.
     *
     * @return A reference to the new {@link ConfigurationValue} for {@code key}.
     */
    @Nonnull
    protected final ConfigurationValue<URL> newUrlConfigValue(
            @Nonnull final String key,
            @Nullable final URL defaultValue,
            @Nonnull final ConfigType type
    ) {
        final String configurationKey = getConfigKey(key, type);
        final ConfigurationValue<URL> configValue =
                new UrlConfigurationValue(configurationKey, defaultValue,
                        mEditorFactory.getConfigEditor(type));
        mConfigurationValues.put(configurationKey, configValue);
        return configValue;
    }

    /**
     * Remove the {@link ConfigurationValue} associated with {@code key}. The current value will be
     * irreparably lost.
     */
    protected final void removeInternalConfigValue(final String key) {
        // The key is taken in short form and always resolved as INTERNAL, so this cannot remove
        // SERVER or other typed values.
        String fullKey = getConfigKey(key, ConfigType.INTERNAL);
        this.mConfigurationValues.remove(fullKey);
        // Removes the persisted entry as well as the registration. A ConfigurationValue reference
        // obtained earlier still points at the same editor key.
        this.mEditorFactory.getConfigEditor(ConfigType.INTERNAL).remove(fullKey);
    }

    /**
     * Restores a complete set of {@link ConfigurationValue}s with the given immutable map.
     */
    public void restore(ImmutableMap<String, Object> values) {
        // Only registered values whose full key appears in the snapshot are updated. Registered
        // keys missing from it keep their current values, and unknown snapshot keys are ignored.
        // If updateValueObject throws part-way, values before it stay updated and the commit loop
        // below never runs.
        for (ConfigurationValue<?> value : mConfigurationValues.values()) {
            if (values.containsKey(value.getKey()))
                value.updateValueObject(values.get(value.getKey()));
        }

        // Flush any changes we've made into the underlying SharedPreferences.
        // Note: committing unnecessarily is better than missing a change b/c of incomplete
        // tracking.
        for (ConfigType type : ConfigType.values()) {
            mEditorFactory.getConfigEditor(type).getSharedPreferences().edit().commit();
        }
    }

    /**
     * Updates the entry represented by {@code configKey} with the string form {@code value}, if
     * such an entry exists.
     */
   protected void updateEntry(final String configKey, final String value) {
        // configKey must be the full key. An unregistered key is ignored without error. Converting
        // the string to the value's type is left to updateValueString.
        ConfigurationValue<?> entry = mConfigurationValues.get(configKey);
        if (entry != null) {
            entry.updateValueString(value);
        }
    }
}
