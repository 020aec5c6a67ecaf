/*
 * Stores a map of strings as one delimited string. Entries are separated by one splitter and keys
 * from values by another. The constructor and parse both use splitStringToMap, and asString writes
 * the map back through a Guava MapJoiner built from the same two splitters.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StringMapConfigurationValue extends CachingConfigurationValue<Map<String, String>> {
    private static final Class<Map<String, String>> VALUE_CLAZZ = (Class<Map<String, String>>) (Class) Map.class;

    private final Joiner.MapJoiner mMapJoiner;
    private final String mElementSplitter;
    private final String mKeyValueSplitter;

    public StringMapConfigurationValue(final String key,
                                       final String defaultValue,
                                       final ConfigEditor editor,
                                       final String elementSplitter,
                                       final String keyValueSplitter) {
        // The default string is parsed with the constructor arguments because the fields are not
        // yet set when super runs.
        super(key, splitStringToMap(defaultValue, elementSplitter, keyValueSplitter), VALUE_CLAZZ, editor);
        this.mElementSplitter = elementSplitter;
        this.mKeyValueSplitter = keyValueSplitter;
        this.mMapJoiner = Joiner.on(this.mElementSplitter).withKeyValueSeparator(this.mKeyValueSplitter);
    }

    @Nonnull
    protected static final Map<String, String> splitStringToMap(final String configValue,
            final String elementSplitter,
            final String keyValueSplitter) {
        // A null or empty string gives an empty map, not null, unlike the list and set variants.
        if (Strings.isNullOrEmpty(configValue)) {
            return ImmutableMap.of();
        } else {
            // Guava's map splitter uses both splitters as literal text and does not trim, so
            // "a=1;b=2" with ";" and "=" gives {a=1, b=2}, while "a=1; b=2" gives key " b". It
            // throws IllegalArgumentException for an entry with no separator, such as an empty
            // piece from a trailing ";", and for a duplicate key.
            return ImmutableMap.copyOf(Splitter.on(elementSplitter).withKeyValueSeparator(keyValueSplitter)
                    .split(configValue));
        }
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final Map<String, String> value) {
        // Entries are written in the map's iteration order, which for a parsed ImmutableMap is the
        // input order.
        return mMapJoiner.join(value);
    }

    @Nullable
    @Override
    protected Map<String, String> parse(@Nonnull final String value) {
        return splitStringToMap(value, mElementSplitter, mKeyValueSplitter);
    }
}
