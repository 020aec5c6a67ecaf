package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility for parsing JSON.
 */
public class JsonParsingUtils {
    /**
     * @return the int value of the JSON Token under the current parser cursor
     * @throws JsonParseException
     * @throws IOException
     */
    public static int checkAndGetInt(final JsonParser parser) throws JsonParseException, IOException {
        // The cursor must already be on an integer token; this method does not advance it. Any
        // other token, including null at end of input, throws JsonParseException.
        JsonValidator.checkEqual(JsonToken.VALUE_NUMBER_INT, parser.getCurrentToken(), parser);
        return parser.getIntValue();
    }

    /**
     * @return the text value of the JSON Token under the current parser cursor
     * @throws JsonParseException
     * @throws IOException
     */
    public static @Nonnull String checkAndGetText(final @Nonnull JsonParser parser) throws JsonParseException, IOException {
        // Only VALUE_STRING is accepted. A field name or a number is rejected even though
        // getText() would return text for it. The cursor is not advanced.
        JsonValidator.checkEqual(JsonToken.VALUE_STRING, parser.getCurrentToken(), parser);
        return parser.getText();
    }

    /**
     * Check if a collection is not empty
     *
     * @param collection which is to be checked
     * @param owner calling object that used this function, for descriptive logging
     * @param collectionName the name of the collection, for descriptive logging
     * @param jsonLocation the current json location, for descriptive error messages
     * @return the original Collection
     *
     * @throws JsonContractException if the collection object is empty
     */
    public static <T> Collection<T> checkNotEmpty(final @Nonnull Collection<T> collection, final @Nonnull Object owner,
            final @Nonnull String collectionName, final @Nonnull JsonLocation jsonLocation) throws JsonContractException {
        Preconditions.checkNotNull(collection, "collection");
        Preconditions.checkNotNull(collectionName, "collectionName");
        Preconditions.checkNotNull(jsonLocation, "jsonLocation");
        // An empty collection fails with the owner's class name and the given location. Otherwise
        // the same instance is returned, so the call can wrap an expression inline.
        if (collection.isEmpty()) {
            throw new JsonContractException(
                        owner.getClass().getCanonicalName() + " expected " + collectionName + " to not be empty (but it parsed as empty)",
                        jsonLocation);
        }
        return collection;
    }


    /**
     * Check if an object is not null
     *
     * @param object which is to be checked
     * @param owner calling object that used this function, for descriptive logging
     * @param expectedJsonFieldName the name of the json field, for descriptive logging
     * @param jsonLocation the current json location, for descriptive error messages
     * @return the original object
     *
     * @throws JsonContractException if the object is null
     */
    public static <T> T checkNotNull(final @Nullable T object, final @Nonnull Object owner, final @Nonnull String expectedJsonFieldName,
            final @Nonnull JsonLocation jsonLocation) throws JsonContractException {
        Preconditions.checkNotNull(owner, "parser");
        Preconditions.checkNotNull(expectedJsonFieldName, "expectedJsonFieldName");
        Preconditions.checkNotNull(jsonLocation, "jsonLocation");
        // A null here covers both a field missing from the JSON and one whose parse produced null.
        // The message uses getCanonicalName(), which is null for anonymous and local classes.
        if (object == null) {
            throw new JsonContractException(
                    owner.getClass().getCanonicalName() + " expected " + expectedJsonFieldName + " and it wasn't found (or failed to parse) in the json", jsonLocation);
        }
        return object;
    }

    /**
     * Check if an object is not null
     *
     * @param object which is to be checked
     * @param owner calling object that used this function, for descriptive logging
     * @param expectedJsonFieldName the name of the json field, for descriptive logging
     * @return the original object
     *
     * @throws JsonContractException if the object is null
     */
    public static <T> T checkNotNull(final @Nullable T object, final @Nonnull Object owner,
            final @Nonnull String expectedJsonFieldName) throws JsonContractException {
        Preconditions.checkNotNull(owner, "parser");
        Preconditions.checkNotNull(expectedJsonFieldName, "expectedJsonFieldName");
        // This is the same contract as the overload above, but the exception carries no JSON
        // location.
        if (object == null) {
            throw new JsonContractException(
                    owner.getClass().getCanonicalName() + " expected " + expectedJsonFieldName + " and it wasn't found (or failed to parse) in the json");
        }
        return object;
    }

    /**
     * Check if an object is present
     *
     * @param object which is to be checked
     * @param owner calling object that used this function, for descriptive logging
     * @param expectedJsonFieldName the name of the json field, for descriptive logging
     * @return the original object
     *
     * @throws JsonContractException if the object is not present
     */
    public static <T> T checkPresent(final @Nonnull Optional<T> object, final @Nonnull Object owner,
            final @Nonnull String expectedJsonFieldName) throws JsonContractException {
        Preconditions.checkNotNull(object, "value");
        Preconditions.checkNotNull(expectedJsonFieldName, "expectedJsonFieldName");
        // An absent Optional throws. A present one is unwrapped, so callers get the plain value
        // rather than the Optional.
        if (!object.isPresent()) {
            throw new JsonContractException(
                    owner.getClass().getCanonicalName() + " expected " + expectedJsonFieldName + " and it wasn't found (or failed to parse) in the json");
        }
        return object.get();
    }

    /**
     * Iterate over the elements in an array starting from the JSON_TOKEN_START_ARRAY token, stopping at JSON_TOKEN_END_ARRAY token.
     * @param parser - JsonParser object
     * @param action - instance of {@link ParseAction} for parsing
     * @throws JsonParseException
     * @throws IOException
     */
    public static void forEachInArray(final @Nonnull JsonParser parser, @Nonnull ParseAction action)
            throws JsonParseException, IOException {
        Preconditions.checkNotNull(parser);
        Preconditions.checkNotNull(action);
        // The cursor must be on START_ARRAY. Each loop pass advances first, so the action sees the
        // element's first token. It must leave the cursor on that element's last token, or the
        // next nextToken() lands inside the element.
        JsonValidator.checkEqual(JsonToken.START_ARRAY, parser.getCurrentToken(), parser);
        // The loop stops at END_ARRAY or at end of input (null). A truncated array therefore ends
        // quietly without an error.
        while (JsonValidator.isInsideArray(parser.nextToken())) {
            action.perform(parser);
        }
    }

    /**
     * Iterate over the values in a JSON object starting from the JsonToken.JSON_TOKEN_START_OBJECT token, stopping at JSON_TOKEN_END_OBJECT token.
     * @param parser - JsonParser object
     * @param action - instance of {@link ParseAction} for parsing JSON
     * @throws JsonParseException
     * @throws IOException
     */
    public static void forEachValueInMap(final @Nonnull JsonParser parser, @Nonnull ParseAction action)
            throws JsonParseException, IOException {
        Preconditions.checkNotNull(parser);
        Preconditions.checkNotNull(action);
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        // The loop ends on END_OBJECT or at end of input. Each pass must start on a field name.
        while (JsonValidator.isInsideObject(parser.nextToken())) {
            JsonValidator.checkEqual(JsonToken.FIELD_NAME, parser.getCurrentToken(), parser);
            // Every value in the map must be an object. A scalar or array value throws
            // JsonParseException. The action is not given the field name.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.nextToken(), parser);
            action.perform(parser);
        }
    }

    /**
     * @param jsonToken - JsonToken object
     * @param parser - JsonParser object to skip if nested object
     * @throws JsonParseException
     * @throws IOException
     */
    public static void skipIfNestedObject(final @Nullable JsonToken jsonToken, final @Nonnull JsonParser parser)
            throws JsonParseException, IOException {
        // Scalar tokens are left alone. skipChildren() works from the parser's current token, so
        // jsonToken should be that token. Afterwards the cursor sits on the matching end token.
        if (JsonToken.START_ARRAY == jsonToken || JsonToken.START_OBJECT == jsonToken) {
            parser.skipChildren();
        }
    }

    /**
     * Check if the specified json node is an object node
     *
     * @param jsonNode - the JsonNode to check.  Not null.
     * @param objectTypeName - expected object type to use for error messages, if not an object.  Not null.
     * @throws JsonContractException if the json node is not an object.
     */
    public static void throwIfNotObject(final @Nonnull JsonNode jsonNode, final @Nonnull String objectTypeName)
            throws JsonContractException {
        Preconditions.checkNotNull(jsonNode, "node");
        Preconditions.checkNotNull(objectTypeName, "fieldName");

        // Arrays and value nodes are rejected. The message carries only the type name and no
        // location.
        if (!jsonNode.isObject()) {
            throw new JsonContractException(
                "Expected json object for parsing object of type " + objectTypeName);
        }
    }
}
