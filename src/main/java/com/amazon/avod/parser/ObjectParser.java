package com.amazon.avod.parser;

import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Common class used to parse objects of a given type.
 * @param <T> a type that we want to create a parser for.
 * @param <B> a type that extends the ModelBuilder of <code>&lt;T&gt;</code>.
 */
public abstract class ObjectParser<T, B extends ModelBuilder<T>> implements JacksonJsonStreamParser<T> {

    /**
     * Create a builder to implement the ModelBuilder model builder interface.
     * @return a model builder for the type produced by this parser.
     */
    protected abstract B createBuilder();

    /**
     * The json parser will already be past the field name in the Json string, so the implementation
     * of this function should assume it is reading the value of the field name, which may either be
     * a primitive type (String, int, long, etc), nested array, or nested Json object starting with
     * JsonToken.START_OBJECT.
     *
     * @param name String value of the JsonToken.FIELD_NAME, assume that the value of the field name is
     *             the next element in the Json String.
     * @param jp json parser for the current state of the Json string being parsed.
     * @param builder builder object fo be updated during the parsing of this json object.
     * @throws IOException if the {@link com.fasterxml.jackson.core.JsonParser} hits any issue in attempting to
     *             read the next token of the Json stream.
     * @throws com.amazon.avod.util.json.JsonContractException if this parser is detects any required
     *             field is missing.
     */
    protected abstract void handleField(@Nonnull final String name,
                                        @Nonnull final JsonParser jp,
                                        @Nonnull final B builder)
            throws IOException, JsonContractException;


    /**
     * {@inheritDoc}
     *
     * This method provides the generic framework for parsing objects.  The parsing of each element is
     * delegated to the handleField method.  An IllegalArgumentException is thrown if
     * the {@link com.fasterxml.jackson.core.JsonParser} object provided does not represent a Json Object,
     * and an IllegalStateException if a field was not left at its expected end token.
     * @throws JsonContractException if the json string does not match the contract expected by the
     *      field handlers.
     */
    @Override
    @Nonnull
    public final T parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
        // A new builder is made on every call, so one parser instance can parse many objects.
        final B builder = createBuilder();
        // Accepts either a fresh parser or one already sitting on START_OBJECT.
        final JsonToken token = jp.getCurrentToken() == null ? jp.nextToken() : jp.getCurrentToken();
        Preconditions.checkArgument(token == JsonToken.START_OBJECT, "This parser is only valid for json objects");

        JsonToken jsonToken = jp.nextToken();
        while (JsonValidator.isInsideObject(jsonToken)) {
            // Only field names reach a handler; other tokens are stepped over.
            if (jsonToken == JsonToken.FIELD_NAME) {
                final String currentFieldName = jp.getCurrentName().intern(); //Interned for when the name must be compared to other interned strings

                // The handler receives the parser on the value's first token, not on the field
                // name.
                final JsonToken firstValueToken = jp.nextToken(); // move to the value
                final JsonToken expectedEndToken = JsonUtils.getExpectedEndToken(firstValueToken);

                // get the position of the jsonParser before the handler attempts to parse the field.
                final long startPosition = jp.getCurrentLocation().getCharOffset();

                handleField(currentFieldName, jp, builder);

                // A handler may ignore a field. A scalar is then already at its end token. An
                // array or object is still on its start token, so skipChildren moves to the
                // matching end and the walk stays at this object's depth.
                if ((jp.getCurrentToken() == firstValueToken)
                        && ((firstValueToken == JsonToken.START_ARRAY) || (firstValueToken == JsonToken.START_OBJECT))) {

                    // if the field parser handler didn't handle a value, and the token was an array or object, the parser needs to
                    // move to the end of the array to keep the parser walking in the correct json hierarchy.
                    Preconditions.checkState(startPosition == jp.getCurrentLocation().getCharOffset(),
                            "Location has moved to the start of another field, instead of to the end of the current field,"
                            + " (%s -> %s), token: %s",
                            startPosition, jp.getCurrentLocation().getCharOffset(), jp.getCurrentToken());

                    jp.skipChildren();
                }

                // Every field, handled or skipped, must finish on its end token. Otherwise the
                // next iteration would read inside the value instead of the next field name.
                Preconditions.checkState((jp.getCurrentToken() == expectedEndToken),
                        "Malformed Json or implementing class did not correctly handle field.  Expected = %s, Current = %s)",
                        expectedEndToken, jp.getCurrentToken());
            }
            jsonToken = jp.nextToken();
        }
        return builder.build();
    }

}
