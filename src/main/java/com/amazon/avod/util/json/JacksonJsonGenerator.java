package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes a value of type {@code T} as exactly one JSON value to a Jackson generator.
 *
 * @param <T> the type that is written
 */
public interface JacksonJsonGenerator<T> {
    /**
     * @param value the value to write
     * @param generator the generator to write to
     * @throws IOException if writing fails
     */
    void generate(@Nonnull T value, @Nonnull JsonGenerator generator) throws IOException;
}
