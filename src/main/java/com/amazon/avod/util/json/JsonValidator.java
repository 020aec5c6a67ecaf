package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility functions for validating JSON.
 */
public class JsonValidator {
    /**
     * Ensures that the current token is equal to the expected token.
     *
     * @param expected - Expected JsonTokens
     * @param actual - Actual JsonToken to compare to expected
     * @param parser - JsonParsers
     * @throws JsonParseException if the expected {@link JsonToken} and actual {@link JsonToken} do not match
     */
    public static void checkEqual(final @Nonnull JsonToken expected, final @Nullable JsonToken actual, final @Nonnull JsonParser parser)
            throws JsonParseException {
        Preconditions.checkNotNull(expected, "expected");
        Preconditions.checkNotNull(parser, "parser");

        // Enum identity comparison is used. A null actual, meaning end of input, always mismatches
        // and is reported as "actual=null" at the parser's current location.
        if (expected != actual) {
            throw new JsonParseException(String.format("JsonTokens do not match: expected=%s, actual=%s", expected, actual), parser.getCurrentLocation());
        }
    }

    /**
     * Verifies that a certain condition is true, and if not throws a {@link JsonParseException}.
     * @param condition - the boolean statement of condition to verify
     * @param parser - JsonParser
     * @param messageFormat - the error message format string
     * @param messageArgs - the error message arguments
     * @throws JsonParseException if the provided condition is not true
     */
    public static void checkState(final boolean condition, final @Nonnull JsonParser parser,
            final @Nonnull String messageFormat, final Object...messageArgs) throws JsonParseException {
        if (!condition) {
            // Formatting happens only on failure. If the placeholders don't match messageArgs,
            // String.format throws IllegalFormatException instead of the expected
            // JsonParseException.
            String detailedMessage = String.format(messageFormat, messageArgs);
            throw new JsonParseException(String.format("JSON failed validation: reason=%s", detailedMessage), parser.getCurrentLocation());
        }
    }

    /**
     * @param token - JsonToken
     * @return True if the provided token is inside an array, false otherwise
     */
    public static boolean isInsideArray(final @Nullable JsonToken token) {
        // Treating null as outside the array ends caller loops at end of input, instead of
        // spinning on repeated null tokens.
        return token != null && token != JsonToken.END_ARRAY;
    }

    /**
     * @param token - JsonToken
     * @return True if the provided token is inside an object Map, false otherwise
     */
    public static boolean isInsideObject(final @Nullable JsonToken token) {
        // As with arrays, null ends the loop, so a truncated object stops iteration rather than
        // looping.
        return token != null && token != JsonToken.END_OBJECT;
    }
}
