/*
 * Gives configurations whose values the server sends shorter factory methods. Each one forwards to
 * the ConfigBase method of the same name with ConfigType.SERVER appended. The value is therefore
 * keyed by the key as given, bound to the SERVER editor (which reads through local overrides), and
 * recorded in ConfigBase's map of values by key.
 */
package amazon.android.config;

import com.amazon.avod.util.json.JacksonJsonParser;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * A superclass for configurations whose values the server sends: it has no namespace, and the
 * two-argument {@code new...ConfigValue} forms store under {@link ConfigType#SERVER}.
 *
 * @see ConfigBase
 */
public abstract class ServerConfigBase extends ConfigBase {
    /**
     * A null namespace becomes empty in ConfigBase. SERVER keys are never prefixed, so this only
     * shows for INTERNAL values made through the four-argument forms, whose key "k" is then stored
     * as ":k".
     */
    protected ServerConfigBase() {
        super(null);
    }

    /**
     * Because SERVER keys are not namespaced, key "foo" is stored and read as "foo", and a second
     * call with the same key replaces the first in ConfigBase's map.
     */
    protected final ConfigurationValue<Boolean> newBooleanConfigValue(final String key, final boolean defaultValue) {
        return newBooleanConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    protected final <T extends Enum<T>> ConfigurationValue<T> newEnumConfigValue(final String key,
            final T defaultValue, final Class<T> enumClass) {
        return newEnumConfigValue(key, defaultValue, enumClass, ConfigType.SERVER);
    }

    protected final ConfigurationValue<Float> newFloatConfigValue(final String key, final float defaultValue) {
        return newFloatConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    protected final ConfigurationValue<Integer> newIntConfigValue(final String key, final int defaultValue) {
        return newIntConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    /**
     * @deprecated use {@link #newJacksonJsonConfigValue(String, Object, JacksonJsonParser)}
     */
    @Deprecated
    protected final ConfigurationValue<JSONObject> newJSONObjectConfigValue(final String key,
            final JSONObject defaultValue) {
        // Kept only so that older callers still resolve to SERVER.
        return newJSONObjectConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    protected final <T> ConfigurationValue<T> newJacksonJsonConfigValue(final String key,
            @Nullable final T defaultValue, @Nonnull final JacksonJsonParser<T> jacksonJsonParser) {
        // The base method checks key, type and parser for null, so a null key or parser fails
        // there with a NullPointerException.
        return newJacksonJsonConfigValue(key, defaultValue, ConfigType.SERVER, jacksonJsonParser);
    }

    protected final ConfigurationValue<Long> newLongConfigValue(final String key, final long defaultValue) {
        return newLongConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    protected final ConfigurationValue<String> newStringConfigValue(final String key, final String defaultValue) {
        return newStringConfigValue(key, defaultValue, ConfigType.SERVER);
    }

    protected final ConfigurationValue<List<String>> newStringListConfigValue(final String key,
            final String defaultValue, final String delimiter) {
        // The delimiter is a regular expression, so "," splits "a,b" into [a, b], while a literal
        // "|" would need escaping.
        return newStringListConfigValue(key, defaultValue, delimiter, ConfigType.SERVER);
    }

    protected final ConfigurationValue<Set<String>> newStringSetConfigValue(final String key,
            final String defaultValue, final String delimiter) {
        // As with the list form, the delimiter is a regular expression; the resulting set ignores
        // case.
        return newStringSetConfigValue(key, defaultValue, delimiter, ConfigType.SERVER);
    }
}
