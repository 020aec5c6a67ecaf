package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Reads a value of type {@code T} from a Jackson token stream. The parser is expected to sit on the
 * value's first token, and is left on the value's last token.
 *
 * @param <T> the type that is read
 */
public interface JacksonJsonStreamParser<T> {
    /**
     * @param parser the parser, positioned on the first token of the value
     * @return the value read
     * @throws IOException on a read failure or malformed JSON ({@link com.fasterxml.jackson.core.JsonParseException})
     * @throws JsonContractException when the JSON is well formed but breaks the expected contract
     */
    T parse(@Nonnull JsonParser parser) throws IOException, JsonContractException;
}
