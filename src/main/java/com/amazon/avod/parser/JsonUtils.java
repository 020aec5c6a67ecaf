package com.amazon.avod.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Provides utility functions used by the Json parsing generators.
 */
public class JsonUtils {

    /**
     * Given the start token for a VALUE, i.e. START_OBJECT, START_ARRAY, etc), gets the END token expected
     * to close the value.
     * @param startToken which must be either JsonToken.START_OBJECT or JsonToken.START_ARRAY to be valid.
     * @return the end token which should follow the start token, or the input start token if it was not
     *         JsonToken.START_OBJECT or JsonToken.START_ARRAY.
     */
    @Nonnull
    public static JsonToken getExpectedEndToken(@Nonnull final JsonToken startToken) {
        Preconditions.checkNotNull(startToken, "startToken");

        // A scalar value is a single token, so its start is also its end. Example: VALUE_STRING
        // maps to VALUE_STRING. Parsers compare the current token after a value against this
        // result.
        JsonToken expectedEndToken = startToken;
        if (startToken == JsonToken.START_OBJECT) {
            expectedEndToken = JsonToken.END_OBJECT;
        } else if (startToken == JsonToken.START_ARRAY) {
            expectedEndToken = JsonToken.END_ARRAY;
        }

        return expectedEndToken;
    }

    /**
     * Writes the value if present at the given key in the current object.
     * The {@link com.fasterxml.jackson.core.JsonGenerator} must be set to write a JSON Object.
     * @param generator generator being used to output the Json response.
     * @param key the key to serialize the String at, if the value is present
     * @param value the value to serialize, if present.
     * @throws IOException if there is an error writing any value.
     */
    public static void writeStringFieldIfPresent(@Nonnull final JsonGenerator generator,
                                                    @Nonnull final String key,
                                                    @Nonnull final Optional<String> value) throws IOException {
        Preconditions.checkNotNull(generator, "generator");
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(value, "value");

        // An absent value writes no field at all, not a JSON null. writeStringField is only valid
        // while the generator is inside an object, so the caller must have opened one.
        if (value.isPresent()) {
            generator.writeStringField(key, value.get());
        }
    }

}
