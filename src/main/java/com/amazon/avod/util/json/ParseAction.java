package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Work done on each element that {@link JsonParsingUtils#forEachInArray} or
 * {@link JsonParsingUtils#forEachValueInMap} visits. It is called on the element's first token and
 * must leave the parser on the element's last token.
 */
public interface ParseAction {
    /**
     * @param parser the parser, on the first token of the element
     * @throws IOException on a read failure or malformed JSON
     */
    void perform(@Nonnull JsonParser parser) throws IOException;
}
