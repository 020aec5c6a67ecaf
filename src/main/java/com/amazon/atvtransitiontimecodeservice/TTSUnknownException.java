package com.amazon.atvtransitiontimecodeservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * TTSUnknownException exception.
 */
public class TTSUnknownException extends TTSException {

    /**
     * This class adds no fields; the message and all other state are held by TTSException and set
     * through its builder.
     */
    private TTSUnknownException(TTSUnknownException.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof TTSUnknownException)) {
            return false;
        }

        TTSUnknownException casted = (TTSUnknownException)other;
        // Equality is entirely TTSException's. The instanceof check above means an instance
        // compares unequal to any object that is not a TTSUnknownException.
        return super.equals(other);

    }

    @Override
    public int hashCode() {
        // The super hash is wrapped through Objects.hashCode, which gives 31 + h. For example, a
        // super hash of 5 gives 36. This still matches equals, because equal objects share the
        // same super hash.
        return Objects.hashCode(
                                super.hashCode());
    }

    @Override
    public String toString() {
        // The output holds only the class name, as in "TTSUnknownException{}"; the message is not
        // printed.
        return MoreObjects.toStringHelper(this)
                          .toString();
    }

    /*
     * TTSUnknownException Builder
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends TTSException.Builder {
        /**
         * The covariant return lets callers get a TTSUnknownException without a cast, while it is
         * still usable as a TTSException.Builder.
         */
        @Override
        public TTSUnknownException build() {
            return new TTSUnknownException(this);
        }

    }

    /**
     * A TTSUnknownException exception Parser.
     */
    public static class Parser extends JacksonJsonParserBase<TTSUnknownException> {
        /**
         * Parses the JSON "message" field into the message on the inherited builder.
         */
        private final SimpleParsers.StringParser merrorMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Please use {@link #parse(JsonParser)}
         */
        @SuppressWarnings("PMD.CognitiveComplexity")
        @Nonnull
        private TTSUnknownException parseInternal(@Nonnull JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // Validate that we are currently at the beginning of the root object, and advance to the next token before
            // handing off to the field parsing loop.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Step past START_OBJECT; an empty object builds an exception with no message.
            JsonToken currentToken = parser.nextToken();

            // Loop over all fields until we reach the end of the object.
            while (JsonValidator.isInsideObject(currentToken)) {
                // Only field-name tokens begin a field; anything else is passed over.
                if (currentToken != JsonToken.FIELD_NAME) {
                    // Skip tokens that are not field names.
                    currentToken = parser.nextToken();
                    continue;
                }

                // First, calling getCurrentName to retrieve the previous token name (should be a field name).
                String fieldName = parser.getCurrentName();

                // Now advancing to the value token for this field.
                currentToken = parser.nextToken();

                try {
                    switch (fieldName) {
                        case "message":
                            // JSON null leaves message null instead of calling the string parser.
                            builder.message = (currentToken == JsonToken.VALUE_NULL) ?
                                null : this.merrorMessageParser.parse(parser);
                            break;
                        // An unknown object or array value is skipped to its closing token, so its
                        // contents are not taken as fields here.
                        default:
                            // Unexpected property, try to drop it.
                            parser.skipChildren();
                    }
                } catch (JsonContractException jce) {
                    // Move past a nested object or array value that failed its contract check.
                    parser.skipChildren();
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName
                                                           + " failed to parse when parsing TTSUnknownException"
                                                           + " so we may drop this from the response"
                                                           + " (if field was required)."
                                                           + " Will try to continue parsing.");
                }

                // This relies on the current case ending on its value's last token. If "message"
                // is repeated, the last value that parses wins.
                currentToken = parser.nextToken();
            }

            return builder.build();
        }

        /**
         * Please use {@link #parse(JsonNode)}
         */
        @Nonnull
        private TTSUnknownException parseInternal(@Nonnull JsonNode root) throws IOException, JsonContractException {
            // A root that is not an object throws here instead of yielding an exception with no
            // message.
            JsonParsingUtils.throwIfNotObject(root, "TTSUnknownException");
            Builder builder = new Builder();

            // Loop over all fields in the Json node, and update the builder with every field encountered.
            Iterator<String> fieldNameIterator = root.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                // Non-null, because the name comes from this node's own field iterator.
                JsonNode fieldValue = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "message":
                            builder.message = (fieldValue.isNull()) ?
                                null : this.merrorMessageParser.parse(fieldValue);
                            break;
                        // Unknown fields need no skipping in the tree path.
                        default:
                            // Unexpected property, ignore it.
                    }
                } catch (JsonContractException jce) {
                    // Report the failed field and keep parsing the remaining fields.
                    ServiceTypesProxy.getInstance().exception(jce, fieldName
                                                           + " failed to parse when parsing TTSUnknownException"
                                                           + " so we may drop this from the response"
                                                           + " (if field was required)."
                                                           + " Will try to continue parsing.");
                }
            }

            return builder.build();
        }

        /**
         * Parse the TTSUnknownException from the {@link JsonParser} provided.
         *
         * @param parser
         *      {@link JsonParser} to parse this TTSUnknownException from.
         * @return
         *      The instantiated {@link TTSUnknownException}
         * @throws IOException
         *      In case of a problem with the input data
         * @throws JsonParseException
         *      In case the data provided in the parser was invalid.
         * @throws JsonContractException
         *      In case the data does not match the expected contract.
         */
        @Override
        @Nonnull
        public TTSUnknownException parse(@Nonnull JsonParser parser)
            throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes even when parsing throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("TTSUnknownException:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Parse the TTSUnknownException from the {@link JsonNode} provided.
         *
         * @param root
         *      {@link JsonNode} to parse this TTSUnknownException from.
         * @return
         *      The instantiated {@link TTSUnknownException}
         * @throws IOException
         *      In case necessary API calls threw an IOException
         * @throws JsonContractException
         *      In case the json tree is not as expected.
         */
        @Override
        @Nonnull
        public TTSUnknownException parse(@Nonnull JsonNode root) throws IOException, JsonContractException {
            // The trace is closed whether or not parseInternal succeeds.
            final ServiceTypesProxy proxy = ServiceTypesProxy.getInstance();
            Object trace = proxy.beginTrace("TTSUnknownException:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                proxy.endTrace(trace);
            }
        }

    }

}
