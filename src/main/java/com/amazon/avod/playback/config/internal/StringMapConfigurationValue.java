package com.amazon.avod.playback.config.internal;

import com.amazon.avod.playback.config.ConfigEditor;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link com.amazon.avod.playback.config.ConfigurationValue} which represents a {@link Map} of {@link String} keys and
 * {@link String} values.
 */
public class StringMapConfigurationValue extends CachingConfigurationValue<Map<String, String>> {
    @SuppressWarnings("unchecked")
    private static final Class<Map<String, String>> VALUE_CLAZZ
        = (Class<Map<String, String>>) (Class<?>) Map.class;

    private final String mElementSplitter;
    private final String mKeyValueSplitter;
    private final Joiner.MapJoiner mMapJoiner;

    /**
     * @param key
     *            the id of the configuration value.
     * @param param
     *            A String representing the contents of the map.
     * @param configEditor
     *            an object which allows the caller to read or update the value from a central storage location.
     * @param elementSplitter
     *            A String containing the delimiter/separator characters used to split the given String into map entries.
     * @param keyValueSplitter
     *            A String containing the delimiter/separator characters used to split the values from the keys in each map entry.
     */
    public StringMapConfigurationValue(final String key, final String param, final ConfigEditor configEditor, final String elementSplitter,
            final String keyValueSplitter) {
        // Parsed before the fields are assigned, so the splitters are passed explicitly.
        super(key, splitStringToMap(param, elementSplitter, keyValueSplitter), VALUE_CLAZZ, configEditor);
        mElementSplitter = elementSplitter;
        mKeyValueSplitter = keyValueSplitter;
        mMapJoiner = Joiner.on(mElementSplitter).withKeyValueSeparator(mKeyValueSplitter);
    }

    /**
     * @param toSet
     *            A String representing the contents of the map.
     * @return a {@link Map} of {@link String} keys mapping to {@link String} values parsed from {@code toSet}.
     */
    protected static final Map<String, String> splitStringToMap(final String toSet, final String elementSplitter, final String keyValueSplitter) {
        // Null or "" gives an empty map, never null. Guava splits on literal strings and does not
        // trim keys or values. For example, "a=1;b=2" with ";" and "=" gives {a=1, b=2}. An entry
        // without the separator, or a duplicate key, throws IllegalArgumentException.
        return Strings.isNullOrEmpty(toSet)
                ? ImmutableMap.<String, String>of()
                : ImmutableMap.copyOf(Splitter.on(elementSplitter).withKeyValueSeparator(keyValueSplitter).split(toSet));
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final Map<String, String> values) {
        // Writes key, separator and value for each entry, in the map's iteration order.
        return mMapJoiner.join(values);
    }

    @Nullable
    @Override
    protected Map<String, String> parse(@Nonnull final String targetString) {
        // Exceptions from splitting are not caught here and reach the caller.
        return splitStringToMap(targetString, mElementSplitter, mKeyValueSplitter);
    }
}
