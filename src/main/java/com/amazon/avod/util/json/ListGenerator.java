package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Utility for generating JSON arrays; each element is written by the element generator, in list order.
 */
public class ListGenerator<T> implements JacksonJsonGenerator<ImmutableList<T>> {

    private final JacksonJsonGenerator<T> mElementGenerator;

    private ListGenerator(@Nonnull final JacksonJsonGenerator<T> elementGenerator) {
        mElementGenerator = Preconditions.checkNotNull(elementGenerator, "elementGenerator");
    }

    /**
     * Creates a new ListGenerator.
     *
     * @param elementGenerator - The {@link JacksonJsonGenerator} that writes each element
     * @return the newly created ListGenerator
     */
    public static <U> ListGenerator<U> newGenerator(@Nonnull final JacksonJsonGenerator<U> elementGenerator) {
        return new ListGenerator<>(elementGenerator);
    }

    @Override
    public void generate(@Nonnull final ImmutableList<T> value, @Nonnull final JsonGenerator generator) throws IOException {
        Preconditions.checkNotNull(value, "list");
        Preconditions.checkNotNull(generator, "generator");

        generator.writeStartArray();
        for (final T element : value) {
            mElementGenerator.generate(element, generator);
        }
        generator.writeEndArray();
    }
}
