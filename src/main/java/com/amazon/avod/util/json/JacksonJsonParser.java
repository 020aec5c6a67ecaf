package com.amazon.avod.util.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A {@link JacksonJsonStreamParser} that can also read its value from an already built JSON tree.
 *
 * @param <T> the type that is read
 */
public interface JacksonJsonParser<T> extends JacksonJsonStreamParser<T> {
    /**
     * @param node the tree node holding the value
     * @return the value read
     * @throws IOException on a read failure
     * @throws JsonContractException when the node breaks the expected contract
     */
    T parse(@Nonnull JsonNode node) throws IOException, JsonContractException;
}
