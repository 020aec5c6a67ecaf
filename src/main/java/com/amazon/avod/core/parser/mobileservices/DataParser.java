package com.amazon.avod.core.parser.mobileservices;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Reads a JSON value from the token stream into an object being built.
 *
 * @param <T> the type of the object being built
 */
public interface DataParser<T> {
    /**
     * @param json the parser, on the value's first token; left on its last token
     * @param objectToBuild the object that receives what is read
     * @throws IOException on a read failure or malformed JSON
     */
    void parse(@Nonnull JsonParser json, @Nonnull T objectToBuild) throws IOException;
}
