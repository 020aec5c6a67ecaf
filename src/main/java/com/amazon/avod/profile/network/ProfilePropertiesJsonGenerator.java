/*
 * Turns an immutable map of profile request properties into a single JSON object on a Jackson
 * generator, choosing each JSON type from the value's runtime class. The caller owns the
 * generator: this method writes only the start, the fields and the end, and never flushes or
 * closes it.
 */
package com.amazon.avod.profile.network;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Writes the properties of a profile request as one JSON object, in the map's order. Values are
 * strings, booleans or numbers; any other value is written as its string form.
 */
public class ProfilePropertiesJsonGenerator implements JacksonJsonGenerator<ImmutableMap<String, Object>> {

    @Override
    public void generate(@Nonnull final ImmutableMap<String, Object> properties,
                         @Nonnull final JsonGenerator generator) throws IOException {
        Preconditions.checkNotNull(properties, "properties");
        Preconditions.checkNotNull(generator, "generator");

        generator.writeStartObject();
        for (final Map.Entry<String, Object> property : properties.entrySet()) {
            // ImmutableMap holds no null keys or values, so every key is a usable field name and
            // the value is never null below.
            generator.writeFieldName(property.getKey());
            final Object value = property.getValue();
            if (value instanceof Boolean) {
                generator.writeBoolean((Boolean) value);
            } else if (value instanceof Integer || value instanceof Long) {
                generator.writeNumber(((Number) value).longValue());
            } else if (value instanceof Number) {
                generator.writeNumber(((Number) value).doubleValue());
            } else {
                // Strings and anything else become their toString text, so ProfileAgeGroup.TEEN is
                // written as "TEEN".
                generator.writeString(String.valueOf(value));
            }
        }
        generator.writeEndObject();
    }
}
