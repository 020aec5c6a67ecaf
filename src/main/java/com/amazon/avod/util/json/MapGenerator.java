package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Utility for generating JSON maps.
 */
public class MapGenerator<K, V> implements JacksonJsonGenerator<ImmutableMap<K, V>> {

    private final JacksonJsonGenerator<V> mValueGenerator;

    /**
     * keyType is only null-checked and never stored. Each key is handled by its runtime type in
     * generate().
     */
    private MapGenerator(final @Nonnull Class<K> keyType, final @Nonnull JacksonJsonGenerator<V> valueGenerator) {
        Preconditions.checkNotNull(keyType, "keyClass");
        mValueGenerator = Preconditions.checkNotNull(valueGenerator, "valueGenerator");
    }

    /**
     * Creates a new MapGenerator.
     *
     * @param keyType - The {@link Class} type for the Map key. Should be the same object used in the Map type declaration
     * @param valueGenerator - The {@link JacksonJsonGenerator} which should be used to generate the value. Must be of the type declared in Map type
     * declaration
     * @return the newly generated MapGenerator
     */
    public static <T, U> MapGenerator<T, U> newGenerator(final Class<T> keyType, final JacksonJsonGenerator<U> valueGenerator) {
        return new MapGenerator<>(keyType, valueGenerator);
    }

    @Override
    public void generate(@Nonnull ImmutableMap<K, V> value, @Nonnull JsonGenerator generator) throws IOException {
        Preconditions.checkNotNull(value, "map");
        Preconditions.checkNotNull(generator, "generator");

        // Fields are written in the ImmutableMap's iteration order, which is insertion order.
        generator.writeStartObject();
        for (final Map.Entry<K, V> entry : value.entrySet()) {
            final K key = entry.getKey();
            // NamedEnum keys are written as getValue() and String keys as-is. Any other key throws
            // IllegalStateException after writeStartObject(), leaving a partly written object in
            // the generator.
            if (key instanceof NamedEnum) {
                generator.writeFieldName(((NamedEnum) key).getValue());
            } else if (key instanceof String) {
                generator.writeFieldName((String) key);
            } else {
                throw new IllegalStateException("Can't write object with non-string keys");
            }
            // The value generator must write exactly one JSON value per entry, or the field/value
            // pairing breaks.
            mValueGenerator.generate(entry.getValue(), generator);
        }
        generator.writeEndObject();
    }
}
