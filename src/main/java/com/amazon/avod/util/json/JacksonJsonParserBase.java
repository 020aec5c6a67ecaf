package com.amazon.avod.util.json;

import com.amazon.avod.json.JacksonCache;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.annotation.Nonnull;

/**
 * Base of the generated model parsers ({@code Model.Parser extends JacksonJsonParserBase<Model>}).
 * Each parser reads its model either from a token stream or from a tree; the {@link ObjectMapper}
 * it holds is what builds trees (for example for polymorphic types) and what nested parsers are
 * given.
 *
 * @param <T> the model type that is read
 */
public abstract class JacksonJsonParserBase<T> implements JacksonJsonParser<T> {
    /**
     * The mapper used to read trees and to build nested parsers.
     */
    protected final ObjectMapper mObjectMapper;

    /**
     * Builds a parser on the process-wide {@link JacksonCache#OBJECT_MAPPER}.
     */
    protected JacksonJsonParserBase() {
        this(JacksonCache.OBJECT_MAPPER);
    }

    protected JacksonJsonParserBase(@Nonnull final ObjectMapper objectMapper) {
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
    }

    /**
     * Returns a supplier that builds a new parser of the given class on every get(), through the
     * class's constructor taking an {@link ObjectMapper}.
     *
     * @param objectMapper the mapper handed to each parser built
     * @param parserClass a parser class with a constructor taking an {@link ObjectMapper}
     * @throws IllegalArgumentException if the class has no such constructor
     */
    @Nonnull
    public static <P> Supplier<P> supplierFor(@Nonnull final ObjectMapper objectMapper, @Nonnull final Class<P> parserClass) {
        Preconditions.checkNotNull(objectMapper, "objectMapper");
        Preconditions.checkNotNull(parserClass, "parserClass");
        final Constructor<P> constructor;
        try {
            constructor = parserClass.getDeclaredConstructor(ObjectMapper.class);
        } catch (final NoSuchMethodException e) {
            throw new IllegalArgumentException(String.format("%s has no constructor taking an ObjectMapper", parserClass.getName()), e);
        }
        constructor.setAccessible(true);
        return new Supplier<P>() {
            @Override
            public P get() {
                try {
                    return constructor.newInstance(objectMapper);
                } catch (final InstantiationException | IllegalAccessException e) {
                    throw new IllegalStateException("Cannot build parser " + parserClass.getName(), e);
                } catch (final InvocationTargetException e) {
                    throw new IllegalStateException("Cannot build parser " + parserClass.getName(), e.getCause());
                }
            }
        };
    }
}
